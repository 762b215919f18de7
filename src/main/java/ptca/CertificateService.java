/*
 * Parses a DER X.509 certificate through the BouncyCastle provider and turns its fields and
 * extensions into display strings on a CertificateInfo, alongside instances that hold a
 * PTCAContext for the CA. The static getCertificateInfo drives the work: it reads the basic fields
 * itself, then hands each raw extension value to a private helper. Each helper unwraps the OCTET
 * STRING that getExtensionValue returns before decoding the extension, and returns null when the
 * extension is absent. Both constructors and getCertificateInfo register the provider first,
 * because the "BC" lookups fail without it.
 */
package ptca;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

/**
 * 인증서 관련 서비스를 제공한다.
 */
public class CertificateService extends PTCAServerSpec {

    /**
     * Built once by a constructor and returned unchanged by getContext; nothing else in this class
     * reads it.
     */
    private PTCAContext context;

    /**
     * 생성자
     * 
     * @param certificateFile
     * @param privateKeyFile
     */
    public CertificateService(byte[] certificateFile, byte[] privateKeyFile, BigInteger serial, IssuePolicyInfo issuePolicyInfo) throws CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed, so repeated construction does not stack providers.
        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        context = new PTCAContext(certificateFile, privateKeyFile, serial, issuePolicyInfo);
    }

	/**
	 * Same as the file-based constructor, but the context gets an HSM PIN and an HSM type instead
	 * of private key bytes.
	 */
	public CertificateService(byte[] certificateFile, String HSMPin, BigInteger serial, IssuePolicyInfo issuePolicyInfo, String hsmType) throws CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		 context = new PTCAContext(certificateFile, HSMPin, serial, issuePolicyInfo, hsmType);
	}

	@Override
    public CAContext getContext() {
        return context;
    }

    
    /**
	 * 인증서 정보 조회
	 * @param certificateFile
	 * @return
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 */
	public static CertificateInfo getCertificateInfo(byte[] certificateFile) throws CertificateException, NoSuchProviderException{
		// Registered here as well, because this static method can run before any instance exists
		// and the "BC" factory below needs the provider.
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		InputStream certInputStream = new ByteArrayInputStream(certificateFile);
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
		X509Certificate cert = (X509Certificate) certFactory.generateCertificate(certInputStream);
		CertificateInfo certInfo = new CertificateInfo();
		certInfo.setVersion(String.valueOf(cert.getVersion()));
		// BigInteger.toByteArray gives two's complement bytes, so a serial whose top bit is set
		// gains a leading zero byte in the hex.
		certInfo.setSerialNumber(ByteUtils.toHexString(cert.getSerialNumber().toByteArray(),""," "));
		certInfo.setSigAlgorithm(cert.getSigAlgName());
		// 서명해시알고리즘 추출
		certInfo.setSigHashAlgorithm(getSignHashAlgorithm(cert.getSigAlgName()));
		certInfo.setIssuer(cert.getIssuerX500Principal().getName());
		
		// SimpleDateFormat uses the JVM's default time zone, so a notBefore near midnight UTC can
		// print as the neighbouring day.
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		String issuedDate = format.format(cert.getNotBefore());
		certInfo.setIssuedDate(issuedDate);
		
		String expiredDate = format.format(cert.getNotAfter());
		certInfo.setExpiredDate(expiredDate);
		certInfo.setSubject(cert.getSubjectX500Principal().getName());
		
		//publicKey
		if ( cert.getPublicKey() instanceof RSAPublicKey) 
		{
			RSAPublicKey rsaKey = (RSAPublicKey)cert.getPublicKey();
			int bitLength = rsaKey.getModulus().bitLength();
			// Reports the nominal key size when the modulus is one bit short; for example, a
			// 2047-bit modulus prints as "RSA (2048 Bits)".
			if ( bitLength == 2047 ) bitLength = 2048;
			else if ( bitLength == 1023 ) bitLength = 1024;
			String publicKeyInfo = rsaKey.getAlgorithm() + " (" + bitLength + " Bits)";
			certInfo.setPublicKey(publicKeyInfo);
			certInfo.setPublicKeyParam(null);
		}
		else if ( cert.getPublicKey() instanceof ECPublicKey ) {
			ECPublicKey ecKey = (ECPublicKey) cert.getPublicKey();
			String ecKeyAlgorithm = ecKey.getAlgorithm();
			// The provider names the algorithm "EC"; it is shown as "ECC".
			if ( ecKeyAlgorithm.equalsIgnoreCase("EC") ) ecKeyAlgorithm = "ECC";
			// The cast holds only when the provider describes the key with a named curve. For
			// P-256 the output is "ECC (256 Bits)", and the curve name goes into publicKeyParam.
			ECNamedCurveSpec spec = (ECNamedCurveSpec)ecKey.getParams();
			
			certInfo.setPublicKey(ecKeyAlgorithm + " (" + spec.getCurve().getField().getFieldSize() + " Bits)");
			certInfo.setPublicKeyParam(spec.getName());
			
		}
		
		//권한키 식별자 Authority Key Identifier
		String authorityKeyIdentifier = getAuthorityKeyIdentifierInfo(cert.getExtensionValue(org.bouncycastle.asn1.x509.Extension.authorityKeyIdentifier.getId()));
		certInfo.setAuthorityKeyIdentifier(authorityKeyIdentifier);
		
		//Authority Info Access
		String authorityInfoAccess = getAuthorityInfoAccess(cert.getExtensionValue(org.bouncycastle.asn1.x509.Extension.authorityInfoAccess.getId()));
		certInfo.setAuthorityInfoAccess(authorityInfoAccess);
		
		//주체 키 식별자 Subject Key Identifier
		byte[] subjectKeyIdentifierData = cert.getExtensionValue(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier.getId());
		// The raw extension value is hex-encoded as it stands, including the outer OCTET STRING
		// tag and length bytes. The field stays unset when the extension is missing.
		if(subjectKeyIdentifierData != null)
			certInfo.setSubjectKeyIdentifier(ByteUtils.toHexString(subjectKeyIdentifierData,""," "));
		
		//인증서효력 중단 목록 배포 지점
		String crldpInfo = getCrldpInfo(cert.getExtensionValue(org.bouncycastle.asn1.x509.Extension.cRLDistributionPoints.getId()));
		certInfo.setCrlDP(crldpInfo);
		
		//key Usage
		certInfo.setKeyUsage(getKeyUsageInfo(cert));
		//extKeyUsage
		byte[] certExtendedKeyUsage = cert.getExtensionValue(org.bouncycastle.asn1.x509.Extension.extendedKeyUsage.getId());
		// The field is set only when the extension is present, so it keeps its default otherwise.
		if(certExtendedKeyUsage != null)
			certInfo.setExtKeyUsage(getExtendedKeyUsageInfo(certExtendedKeyUsage));
		
		//기본제약사항
		byte [] certBasicConstraints = cert.getExtensionValue(org.bouncycastle.asn1.x509.Extension.basicConstraints.getId());
		if(certBasicConstraints != null)
			certInfo.setBasicConstraints(getBasicConstraintsInfo(certBasicConstraints));
	
		//지문
		MessageDigest md;
		try {
			// The fingerprint is SHA-1 over the full DER encoding. If the digest is unavailable,
			// both fingerprint fields stay unset and the rest of the info is still returned.
			md = MessageDigest.getInstance("SHA-1");
			md.update(cert.getEncoded());
			certInfo.setFingerPrintAlgorithm("SHA-1");
			certInfo.setFingerPrint(ByteUtils.toHexString(md.digest(),""," "));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return certInfo;
	}

	private static String getExtendedKeyUsageInfo(byte[] extensionValue) {
		ASN1OctetString asn1ExtendedKeyUsage = ASN1OctetString.getInstance(extensionValue);
		// The decoder unwraps the outer OCTET STRING first, then parses the inner SEQUENCE of
		// purpose OIDs.
		ExtendedKeyUsage  extendedKeyUsage = ExtendedKeyUsage.getInstance(asn1ExtendedKeyUsage.getOctets());
		KeyPurposeId[] val = extendedKeyUsage.getUsages();		
		String rtval ="";
		for(KeyPurposeId id : val){
			// Each KeyPurposeId prints as its dotted OID, and the loop appends a comma after each
			// one. The substring below drops the final comma, so two purposes give "oid1,oid2".
			rtval += id + ",";
		}
		return rtval.substring(0, rtval.length()-1);
		
	}

	private static String getBasicConstraintsInfo(byte[] extensionValue) {
		ASN1OctetString asn1BasicConstraints = ASN1OctetString.getInstance(extensionValue);
		BasicConstraints basicConstraints  = BasicConstraints.getInstance(asn1BasicConstraints.getOctets());
		String val = basicConstraints.toString();		
		// Depends on BouncyCastle's toString starting with "BasicConstraints: "; the text after
		// that prefix is returned.
		return val.substring("BasicConstraints: ".length());
	}

	private static String getAuthorityKeyIdentifierInfo(byte[] extensionValue) {
		String info = null;
		if (extensionValue != null) {
			ASN1OctetString akiOc = ASN1OctetString.getInstance(extensionValue);
			AuthorityKeyIdentifier authorityKeyIdentifier =  AuthorityKeyIdentifier.getInstance(akiOc.getOctets());
			// Starts empty rather than null, so the length checks below can tell whether a ", "
			// separator is needed before the next part.
			info = new String();
			if(authorityKeyIdentifier.getKeyIdentifier() != null){
				byte [] keyIdentifier = authorityKeyIdentifier.getKeyIdentifier();
				// Produces hex with a "KeyID=" prefix and space separators.
				info = ByteUtils.toHexString(keyIdentifier, "KeyID=", " ");
			}
			
			if(authorityKeyIdentifier.getAuthorityCertIssuer() != null){				
				if(info.length()>0)
					info += ", ";				
				GeneralName[] names = authorityKeyIdentifier.getAuthorityCertIssuer().getNames();
				if(names != null && names.length > 0){
					info += "Certificate Issuer: Directory Address:";
					for(GeneralName name : names){
						// The names are appended one after another with no separator between them.
						info += name.toString();
					}
				}
			}
			
			if(authorityKeyIdentifier.getAuthorityCertSerialNumber() != null){
				if(info.length()>0)
					info += ", ";
				info += ByteUtils.toHexString(authorityKeyIdentifier.getAuthorityCertSerialNumber().toByteArray(),"Certificate SerialNumber="," ");
				
				
			}
		}


		return info;
	}

	private static String getAuthorityInfoAccess(byte[] extensionValue) {
		String info = null;
		if(extensionValue != null){
			ASN1OctetString aiaOc = ASN1OctetString.getInstance(extensionValue);
			AuthorityInformationAccess authorityInformationAccess =  AuthorityInformationAccess.getInstance(aiaOc.getOctets());
			for(AccessDescription accessDescription  : authorityInformationAccess.getAccessDescriptions()){
				GeneralName name  = accessDescription.getAccessLocation();				
				System.out.println(getGeneralName(name));
				// The first location replaces the initial null; each later location string is
				// appended directly after the previous one.
				info = (info == null ? "" : info) + getGeneralName(name);
			}
		}
		return info;
	}

	private static String getCrldpInfo(byte[] extensionValue) {
		
		String crldpInfo = null;
		if(extensionValue != null){
			ASN1OctetString crldpOc = ASN1OctetString.getInstance(extensionValue);
			CRLDistPoint crldp =  CRLDistPoint.getInstance(crldpOc.getOctets());
			for(DistributionPoint dp : crldp.getDistributionPoints()){
				DistributionPointName dpn = dp.getDistributionPoint();
				if (dpn != null ){					
					// Only FULL_NAME distribution points are read; relative names are skipped.
					if ( dpn.getType() == DistributionPointName.FULL_NAME ){
						GeneralName[] names = GeneralNames.getInstance(dpn.getName()).getNames();
						for (GeneralName name: names) {							
										
							if (name.getTagNo() == GeneralName.uniformResourceIdentifier){
								// Each URI overwrites the previous one, so the result holds only
								// the last URI found across all distribution points.
								crldpInfo = "[1]CRL Distribution Point:Distribution Point Name:Full Name:URL=" + DERIA5String.getInstance(name.getName()).getString();
							}
						}
					}
				}
			}			
		}
		return crldpInfo;
	}
	
	/**
	 * Indexes into the boolean array from X509Certificate.getKeyUsage, which follows the KeyUsage
	 * bit order from digitalSignature (0) to decipherOnly (8).
	 */
	private static int digitalSignature = 0;
	private static int nonRepudiation = 1;
	private static int keyEncipherment = 2;
	private static int dataEncipherment = 3;
	private static int keyAgreement = 4;
	private static int keyCertSign = 5;
	private static int cRLSign = 6;
	private static int encipherOnly = 7;
	private static int decipherOnly = 8;
	private static String getKeyUsageInfo(X509Certificate certificate){
		int bit = 0;
		String keyUsageInfo = null;
		byte[] data = certificate.getExtensionValue(org.bouncycastle.asn1.x509.Extension.keyUsage.getId());
		if(data != null){
			keyUsageInfo = "";
			// Hex of the whole DER-wrapped extension value; only its final byte is used below.
			String hexKeyUsage = ByteUtils.toHexString(data);
			// Appends the last encoded byte in hex in parentheses. That byte carries the low-order
			// usage bits; for example, digitalSignature plus nonRepudiation ends in "c0" and
			// prints "DigitalSignature, Non-Repudiation (c0)".
			String tailKeyUsageInfo = " (" + hexKeyUsage.subSequence(hexKeyUsage.length()-2, hexKeyUsage.length()) + ")";
			
			for(boolean use : certificate.getKeyUsage()){
				if(use){
					if(keyUsageInfo.length()>0)
						keyUsageInfo += ", ";
					
					if(bit == digitalSignature){
						// Plain assignment is enough here: bit 0 is the first bit checked, so
						// nothing has been written to the string yet.
						keyUsageInfo = "DigitalSignature";
					}
					else if(bit == nonRepudiation){
						keyUsageInfo += "Non-Repudiation";
					}
					else if(bit == keyEncipherment){
						keyUsageInfo += "Key-Encipherment";
					}
					else if(bit == dataEncipherment){
						keyUsageInfo += "dataEncipherment";
					}
					else if(bit == keyAgreement){
						keyUsageInfo += "keyAgreement";
					}
					else if(bit == keyCertSign){
						keyUsageInfo += "keyCertSign";
					}
					else if(bit == cRLSign){
						keyUsageInfo += "cRLSign";
					}
					else if(bit == encipherOnly){
						keyUsageInfo += "encipherOnly";
					}
					else if(bit == decipherOnly){
						keyUsageInfo += "decipherOnly";
					}
				}
				// Advanced for every bit, set or not, so the index stays aligned with the
				// constants.
				bit++;
			}
			
			keyUsageInfo += tailKeyUsageInfo;
		}
		
		return keyUsageInfo;
		
	}

	private static String getSignHashAlgorithm(String signAlgorithm) {
		
		int index = -1;
		// A bare "ECDSA" name is treated as ECDSA with SHA-1.
		if(signAlgorithm.equalsIgnoreCase("ECDSA")){
			return "SHA1";
		}
		else if(signAlgorithm.contains("ECDSA")){
			// Returns the text before "WITHECDSA"; for example, "SHA256WITHECDSA" gives "SHA256".
			// Names that use "ECDSA" without "WITH" fall through to the next search.
			index = signAlgorithm.indexOf("WITHECDSA");
			if(index > -1)
				return signAlgorithm.substring(0, index);
			
			index = signAlgorithm.indexOf("ECDSA");
			return signAlgorithm.substring(0, index);
		}
		else if(signAlgorithm.contains("RSA")){
			
			// For example, "SHA256WITHRSA" gives "SHA256". The contains checks are case-sensitive,
			// so lowercase names are returned unchanged by the final else.
			index = signAlgorithm.indexOf("WITHRSA");
			if(index > -1)
				return signAlgorithm.substring(0, index);
			
			index = signAlgorithm.indexOf("RSA");
			return signAlgorithm.substring(0, index);
		}
		else
			return signAlgorithm;		
	}

	private static String getGeneralName(GeneralName generalName){
		// IA5String forms return their text, a directory name returns its X500 string, and a
		// registered ID returns its dotted OID. The remaining known tags use the library toString,
		// and any other tag yields null.
		switch (generalName.getTagNo()) {
		case GeneralName.rfc822Name:
		case GeneralName.dNSName:
		case GeneralName.uniformResourceIdentifier:
			return DERIA5String.getInstance(generalName.getName()).getString();
		case GeneralName.directoryName:
			return X500Name.getInstance(generalName.getName()).toString();
		case GeneralName.registeredID:
			return ASN1ObjectIdentifier.getInstance(generalName.getName()).getId();
		case GeneralName.x400Address:
		case GeneralName.ediPartyName:
		case GeneralName.otherName:
			return  generalName.toString();
		case GeneralName.iPAddress:
			return  DEROctetString.getInstance(generalName.getName()).toString();
			
		}
		return null;
	}

}
