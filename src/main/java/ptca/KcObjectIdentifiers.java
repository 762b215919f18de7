package ptca;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Fields in an interface are implicitly public, static and final.
 */
public interface KcObjectIdentifiers {
	static ASN1ObjectIdentifier npkiAlg = new ASN1ObjectIdentifier("1.2.410.200004.1");
	
	/** kcdsa-1 algorithmIdentifier - algorithm OID */
	static ASN1ObjectIdentifier kcdsa1 = npkiAlg.branch("21");
	
	/** kcdsa with sha-1 algorithmIdentifier - algorithm OID */
	static ASN1ObjectIdentifier kcdsa1WithSHA1 = npkiAlg.branch("23");
	
	/** kcdsa with sha-256 algorithmIdentifier - algorithm OID */
	static ASN1ObjectIdentifier kcdsa1WithSHA256 = npkiAlg.branch("38");
	
	/** kcdsa with sha-224 algorithmIdentifier - algorithm OID */
	static ASN1ObjectIdentifier kcdsa1WithSHA224 = npkiAlg.branch("41");
	

	// 1.2.410.200004.1.100.2.1
	static ASN1ObjectIdentifier eckcdsa = new ASN1ObjectIdentifier(npkiAlg + ".100.2.1");
	/**
	 * The EC-KCDSA signature OIDs branch from this arc; for example eckcdsaWithSHA256 is
	 * 1.2.410.200004.1.100.4.5.
	 */
	static ASN1ObjectIdentifier ecSigType = new ASN1ObjectIdentifier(npkiAlg + ".100.4");
	
	/** ec-kcdsa with SHA-1 algid OID */
	static ASN1ObjectIdentifier eckcdsaWithSHA1 = ecSigType.branch("3");
	
	/** ec-kcdsa with SHA-224 algid OID */
	static ASN1ObjectIdentifier eckcdsaWithSHA224 = ecSigType.branch("4");
	
	/** ec-kcdsa with SHA-256 algid OID */
	static ASN1ObjectIdentifier eckcdsaWithSHA256 = ecSigType.branch("5");
}
