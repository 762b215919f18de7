/*
 * Translates between signature algorithm names such as "SHA256withRSA" and ASN.1 algorithm
 * identifiers, in both directions. getAlgorithmIdentifier builds an AlgorithmIdentifier from a
 * name and adds RSASSA-PSS parameters for the PSS names. getSignAlgorithmName and
 * getKeyAlgorithmName turn OID strings back into names. The AlgorithmIdentifier overload of
 * getSignAlgorithmName pulls the hash OID out of PSS parameters through getHashAlgorithmName, so a
 * PSS identifier can map back to a hash-specific name. getCisNid maps signature OIDs to ordinals
 * of CisNid constants. Every method is static and they share no state.
 */
package ptca;

import common.cis.CisJna;
import common.cis.CisNid;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Holds only static lookup methods. Names are matched with equalsIgnoreCase and OIDs as dotted
 * strings, so no instance is ever needed.
 */
public class PTAlgorithmIdentifier {
	/**
	 * Matching ignores case, so "sha256withrsa" selects the same OID as "SHA256withRSA". A null
	 * name matches no branch, because equalsIgnoreCase(null) is false, and it ends in the
	 * unsupported-algorithm exception.
	 */
	public static AlgorithmIdentifier getAlgorithmIdentifier(String signature) {
		ASN1ObjectIdentifier oid = null;
		RSASSAPSSparams params = null;
		
		// The requested name is printed to standard output on every call, before it is checked, so
		// unsupported names are printed too.
		System.out.println("ca signature : " + signature);
		if ("SHA1withRSA".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.sha1WithRSAEncryption;
		} else if ("SHA224withRSA".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.sha224WithRSAEncryption;
		} else if ("SHA256withRSA".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.sha256WithRSAEncryption;
		} else if ("SHA384withRSA".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.sha384WithRSAEncryption;
		} else if ("SHA512withRSA".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.sha512WithRSAEncryption;
		} else if ("SHA1withRSAPSS".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.id_RSASSA_PSS;
			// With every field at the RSASSA-PSS defaults, the hash and the MGF1 hash are both
			// SHA-1. That is why this branch needs no explicit hash identifier.
			params = new RSASSAPSSparams(
					RSASSAPSSparams.DEFAULT_HASH_ALGORITHM, 
					RSASSAPSSparams.DEFAULT_MASK_GEN_FUNCTION,
					RSASSAPSSparams.DEFAULT_SALT_LENGTH,
					RSASSAPSSparams.DEFAULT_TRAILER_FIELD);
		} else if ("SHA224withRSAPSS".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.id_RSASSA_PSS;
			
			// The same hashAlgorithm object serves as the digest and as the MGF1 parameter, so
			// mask generation uses the same hash. The salt length and trailer field keep their
			// defaults even though the hash is not SHA-1.
			AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha224, DERNull.INSTANCE);
			params = new RSASSAPSSparams(
					hashAlgorithm, 
					new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashAlgorithm),
					RSASSAPSSparams.DEFAULT_SALT_LENGTH,
					RSASSAPSSparams.DEFAULT_TRAILER_FIELD);
		} else if ("SHA256withRSAPSS".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.id_RSASSA_PSS;
			
			// Built the same way as the SHA-224 branch, with id_sha256 as both the digest and the
			// MGF1 hash.
			AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
			params = new RSASSAPSSparams(
					hashAlgorithm, 
					new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashAlgorithm),
					RSASSAPSSparams.DEFAULT_SALT_LENGTH,
					RSASSAPSSparams.DEFAULT_TRAILER_FIELD);
		} else if ("SHA512withRSAPSS".equalsIgnoreCase(signature)) {
			// No "SHA384withRSAPSS" name is accepted here. SHA-384 PSS parameters can come only
			// from "SHA384withRSAandMGF1" in the branch below.
			oid = PKCSObjectIdentifiers.id_RSASSA_PSS;
			
			AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE);
			params = new RSASSAPSSparams(
					hashAlgorithm, 
					new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashAlgorithm),
					RSASSAPSSparams.DEFAULT_SALT_LENGTH,
					RSASSAPSSparams.DEFAULT_TRAILER_FIELD);
		} else if ("MD2withRSA".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.md2WithRSAEncryption;
		} else if ("MD5withRSA".equalsIgnoreCase(signature)) {
			oid = PKCSObjectIdentifiers.md5WithRSAEncryption;
		} else if ("RIPEMD128withRSA".equalsIgnoreCase(signature)) {
			oid = TeleTrusTObjectIdentifiers.rsaSignatureWithripemd128;
		} else if ("RIPEMD160withRSA".equalsIgnoreCase(signature)) {
			oid = TeleTrusTObjectIdentifiers.rsaSignatureWithripemd160;
		} else if ("RIPEMD256withRSA".equalsIgnoreCase(signature)) {
			oid = TeleTrusTObjectIdentifiers.rsaSignatureWithripemd256;
		} else if ("SHA1withECDSA".equalsIgnoreCase(signature) || 
				"ECDSA".equalsIgnoreCase(signature)) {
			// A bare "ECDSA" is treated as a second name for ECDSA with SHA-1.
			oid = X9ObjectIdentifiers.ecdsa_with_SHA1;
		} else if ("SHA224withECDSA".equalsIgnoreCase(signature)) {
			oid = X9ObjectIdentifiers.ecdsa_with_SHA224;
		} else if ("SHA256withECDSA".equalsIgnoreCase(signature)) {
			oid = X9ObjectIdentifiers.ecdsa_with_SHA256;
		} else if ("SHA384withECDSA".equalsIgnoreCase(signature)) {
			oid = X9ObjectIdentifiers.ecdsa_with_SHA384;
		} else if ("SHA512withECDSA".equalsIgnoreCase(signature)) {
			oid = X9ObjectIdentifiers.ecdsa_with_SHA512;
		} else if ("SHA1withRSAandMGF1".equalsIgnoreCase(signature) ||
				"SHA256withRSAandMGF1".equalsIgnoreCase(signature) ||
				"SHA384withRSAandMGF1".equalsIgnoreCase(signature) ||
				"SHA512withRSAandMGF1".equalsIgnoreCase(signature)) {
			// Each name takes the PSS parameters of its own hash, built as the SHA*withRSAPSS
			// branches build them.
			oid = PKCSObjectIdentifiers.id_RSASSA_PSS;
			// The hash name is the part before the suffix "withRSAandMGF1" (14 characters),
			// uppercased. For example, "sha384withRSAandMGF1" (20 characters) keeps its first 6,
			// giving "SHA384". Only the OID returned by the digest finder is kept, and it is
			// re-wrapped with DERNull, as the other PSS branches do.
			AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier(new DefaultDigestAlgorithmIdentifierFinder()
					.find(signature.substring(0, signature.length() - "withRSAandMGF1".length()).toUpperCase())
					.getAlgorithm(), DERNull.INSTANCE);
			params = new RSASSAPSSparams(
					hashAlgorithm, 
					new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, hashAlgorithm),
					RSASSAPSSparams.DEFAULT_SALT_LENGTH,
					RSASSAPSSparams.DEFAULT_TRAILER_FIELD);
		} else if ("SHA1withKCDSA1".equalsIgnoreCase(signature)) {
			oid = KcObjectIdentifiers.kcdsa1WithSHA1;
		} else if ("SHA1withECKCDSA".equalsIgnoreCase(signature)) {
			oid = KcObjectIdentifiers.eckcdsaWithSHA1;
		} else if ("SHA224withECKCDSA".equalsIgnoreCase(signature)) {
			oid = KcObjectIdentifiers.eckcdsaWithSHA224;
		} else if ("SHA256withECKCDSA".equalsIgnoreCase(signature)) {
			oid = KcObjectIdentifiers.eckcdsaWithSHA256;
		} else if ("SHA1withKCDSA".equalsIgnoreCase(signature)) {
			// "SHA1withKCDSA" is a second name for the same OID as "SHA1withKCDSA1".
			oid = KcObjectIdentifiers.kcdsa1WithSHA1;
		} else if ("SHA1withECKCDSA".equalsIgnoreCase(signature)) {
			oid = KcObjectIdentifiers.eckcdsaWithSHA1;
		} else if ("SHA224withKCDSA1".equalsIgnoreCase(signature)) {
			oid = KcObjectIdentifiers.kcdsa1WithSHA224;
		} else if ("SHA256withKCDSA1".equalsIgnoreCase(signature)) {
			oid = KcObjectIdentifiers.kcdsa1WithSHA256;
		}  else {
			// Any unlisted name, or null, ends here with an unchecked RuntimeException. Callers
			// that take names from input must catch it.
			throw new RuntimeException("Unsupported algorithm " + signature);
		}
		
		// Non-PSS identifiers are built with no parameters field at all, rather than with a NULL
		// parameter. Only the PSS branches set params.
		return (params == null) ?
				new AlgorithmIdentifier(oid) :
				new AlgorithmIdentifier(oid, params);
	}
	
	/**
	 * Maps a public-key algorithm OID string to a short name, ignoring case. Unknown OIDs are
	 * returned unchanged. A null argument throws NullPointerException, because equalsIgnoreCase is
	 * called on it.
	 */
	public static String getKeyAlgorithmName(String Identifier) {
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1.getId()))
			return "KCDSA1";
		else if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsa.getId()))
			return "ECKCDSA";
		else if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.rsaEncryption.getId()))
			return "RSA";
		else if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.id_RSASSA_PSS.getId()))
			return "RSAPSS";
		else if (Identifier.equalsIgnoreCase(X9ObjectIdentifiers.id_ecPublicKey.getId()))
			return "EC";
		else
			return Identifier;
	}
	
	/**
	 * Passes no hash, so the RSASSA-PSS OID always yields "SHA256withRSAPSS" through this
	 * overload.
	 */
	public static String getSignAlgorithmName(String Identifier) {
		return getSignAlgorithmName(Identifier, null);
	}
	
	/**
	 * Under the RSASSA-PSS OID, parameters that are present are read as RSASSA-PSS parameters, and
	 * their hash OID decides which PSS name is returned. Other parameters are not read.
	 */
	public static String getSignAlgorithmName(AlgorithmIdentifier algId) {
		// getId gives the dotted-decimal form, which is what the string-based lookup compares
		// against.
		String signatureOid = algId.getAlgorithm().getId();
		CisJna.HashAlgorithm hashAlgorithmName = null;
		
		// PSS without parameters leaves the hash null, which falls back to the SHA-256 name. A
		// hash OID outside getHashAlgorithmName's list also gives null. For example, id_sha384 in
		// the parameters gives SHA384 and so "SHA384withRSAPSS".
		if (algId.getAlgorithm().equals(PKCSObjectIdentifiers.id_RSASSA_PSS) && algId.getParameters() != null) {
			RSASSAPSSparams param = RSASSAPSSparams.getInstance(algId.getParameters());
			hashAlgorithmName =  
					PTAlgorithmIdentifier.getHashAlgorithmName(param.getHashAlgorithm().getAlgorithm().getId());
		}
		
		return getSignAlgorithmName(signatureOid, hashAlgorithmName);
	}
	
	/**
	 * Matches OIDs case-insensitively. An unknown OID is returned as its own string rather than
	 * raising an error. The hash argument is read only in the RSASSA-PSS branch; every other OID
	 * fixes its hash by itself.
	 */
	private static String getSignAlgorithmName(String Identifier, CisJna.HashAlgorithm hashAlgorithm) {
		if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()))
			return "SHA1withRSA";
		else if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha224WithRSAEncryption.getId()))
			return "SHA224withRSA";
		else if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
			return "SHA256withRSA";
		else if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId()))
			return "SHA384withRSA";
		else if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId()))
			return "SHA512withRSA";
		else if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.md2WithRSAEncryption.getId()))
			return "MD2withRSA";
		else if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.md5WithRSAEncryption.getId()))
			return "MD5withRSA";
		else if (Identifier.equalsIgnoreCase(TeleTrusTObjectIdentifiers.rsaSignatureWithripemd128.getId()))
			return "RIPEMD128withRSA";
		else if (Identifier.equalsIgnoreCase(TeleTrusTObjectIdentifiers.rsaSignatureWithripemd160.getId()))
			return "RIPEMD160withRSA";
		else if (Identifier.equalsIgnoreCase(TeleTrusTObjectIdentifiers.rsaSignatureWithripemd256.getId()))
			return "RIPEMD256withRSA";
		else if (Identifier.equalsIgnoreCase(X9ObjectIdentifiers.ecdsa_with_SHA1.getId()))
			return "SHA1withECDSA";
		else if (Identifier.equalsIgnoreCase(X9ObjectIdentifiers.ecdsa_with_SHA224.getId()))
			return "SHA224withECDSA";
		else if (Identifier.equalsIgnoreCase(X9ObjectIdentifiers.ecdsa_with_SHA256.getId()))
			return "SHA256withECDSA";
		else if (Identifier.equalsIgnoreCase(X9ObjectIdentifiers.ecdsa_with_SHA384.getId()))
			return "SHA384withECDSA";
		else if (Identifier.equalsIgnoreCase(X9ObjectIdentifiers.ecdsa_with_SHA512.getId()))
			return "SHA512withECDSA";
		else if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1WithSHA1.getId()))
			return "SHA1withKCDSA1";
		else if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1WithSHA224.getId()))
			return "SHA224withKCDSA1";
		else if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1WithSHA256.getId()))
			return "SHA256withKCDSA1";
		else if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsaWithSHA1.getId()))
			return "SHA1withECKCDSA";
		else if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsaWithSHA224.getId()))
			return "SHA224withECKCDSA";
		else if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsaWithSHA256.getId()))
			return "SHA256withECKCDSA";
		else if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.id_RSASSA_PSS.getId())) {
			// With no hash information, PSS is reported as SHA-256. Hashes outside the five listed
			// below fall back to the same name.
			if (hashAlgorithm == null)
				return "SHA256withRSAPSS";
			
			if (hashAlgorithm.equals(CisJna.HashAlgorithm.SHA1))
				return "SHA1withRSAPSS";
			else if (hashAlgorithm.equals(CisJna.HashAlgorithm.SHA224))
				return "SHA224withRSAPSS";
			else if (hashAlgorithm.equals(CisJna.HashAlgorithm.SHA256))
				return "SHA256withRSAPSS";
			else if (hashAlgorithm.equals(CisJna.HashAlgorithm.SHA384))
				return "SHA384withRSAPSS";
			else if (hashAlgorithm.equals(CisJna.HashAlgorithm.SHA512))
				return "SHA512withRSAPSS";
			else // default : "SHA256withRSAPSS"
				return "SHA256withRSAPSS";
		}
		else
			return Identifier;
	}
	
	/**
	 * Accepts both signature OIDs and plain digest OIDs, which lets it read the hash OID held in
	 * PSS parameters (see getSignAlgorithmName). SHA-384 is known only by its digest OID; any other
	 * OID, for example a SHA-384 signature one, gives null.
	 */
	public static CisJna.HashAlgorithm getHashAlgorithmName(String Identifier) {
		// Each group accepts the KCDSA, ECKCDSA and RSA signature OIDs for one hash plus the bare
		// digest OID. ECDSA OIDs are not listed, so ecdsa_with_SHA256, for example, gives null.
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1WithSHA1.getId()) || 
			Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsaWithSHA1.getId()) ||
			Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()) ||
			Identifier.equalsIgnoreCase(OIWObjectIdentifiers.idSHA1.getId()))
			return CisJna.HashAlgorithm.SHA1;
		// The SHA-224 group, built like the SHA-1 group, with the NIST id_sha224 digest OID in
		// place of OIW idSHA1.
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1WithSHA224.getId()) || 
			Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsaWithSHA224.getId()) ||
			Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha224WithRSAEncryption.getId()) ||
			Identifier.equalsIgnoreCase(NISTObjectIdentifiers.id_sha224.getId()))
			return CisJna.HashAlgorithm.SHA224;
		// The SHA-256 group. This digest OID is also the one the SHA256withRSAPSS branch puts into
		// PSS parameters.
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1WithSHA256.getId()) || 
			Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsaWithSHA256.getId()) ||
			Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()) ||
			Identifier.equalsIgnoreCase(NISTObjectIdentifiers.id_sha256.getId()))
			return CisJna.HashAlgorithm.SHA256;
		if (Identifier.equalsIgnoreCase(NISTObjectIdentifiers.id_sha384.getId()))
			return CisJna.HashAlgorithm.SHA384;
		// For SHA-512, only the RSA signature OID and the digest OID are recognised. Any OID that
		// reaches here unmatched gives null.
		if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId()) ||
			Identifier.equalsIgnoreCase(NISTObjectIdentifiers.id_sha512.getId()))
			return CisJna.HashAlgorithm.SHA512;
		else 
			return null;
	}
	
	/**
	 * Returns the ordinal of a CisNid constant, so the number depends on that enum's declaration
	 * order. An OID not listed gives 0, and null throws NullPointerException.
	 */
	public static int getCisNid(String Identifier) {
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1WithSHA1.getId()))
			return CisNid.NID_kcdsa1WithSHA1.ordinal();
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1WithSHA224.getId()))
			return CisNid.NID_kcdsa1WithSHA224.ordinal();
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.kcdsa1WithSHA256.getId()))
			return CisNid.NID_kcdsa1WithSHA256.ordinal();
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsaWithSHA1.getId()))
			return CisNid.NID_eckcdsa_with_SHA1.ordinal();
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsaWithSHA224.getId()))
			return CisNid.NID_eckcdsa_with_SHA224.ordinal();
		if (Identifier.equalsIgnoreCase(KcObjectIdentifiers.eckcdsaWithSHA256.getId()))
			return CisNid.NID_eckcdsa_with_SHA256.ordinal();
		if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()))
			return CisNid.NID_sha1WithRSAEncryption.ordinal();
		if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha224WithRSAEncryption.getId()))
			return CisNid.NID_sha256WithRSAEncription.ordinal();
		if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
			return CisNid.NID_sha256WithRSAEncription.ordinal();
		if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId()))
			return CisNid.NID_sha512WithRSAEncription.ordinal();
		// Every RSASSA-PSS identifier maps to a single value, whatever hash its parameters name.
		if (Identifier.equalsIgnoreCase(PKCSObjectIdentifiers.id_RSASSA_PSS.getId()))
			return CisNid.NID_id_RSASSA_PSS.ordinal();
		else
			return 0;
	}
}
