/*
 * Builds the client side of enrollment from one held key pair. generateKeyPair creates the pair
 * from the configured algorithm and curve. generateEncodedPKCS10 produces a signed DER
 * certification request for a distinguished name, carrying any queued attributes.
 * generateEncodedPFX bundles the private key with the certificate issued for it into a
 * password-protected PKCS#12 byte array. Nothing here registers the BC provider, so callers must
 * do it, as main does, before the two encoding methods look up "BC".
 */
package center;

import common.PTKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

public class PTCAClientService {
/**
 * Algorithm and curve take effect only when generateKeyPair next runs.
 */
String keyPairAlgo = "ECDSA";
	String keyPairDetail="prime192v1";
	
	String signAlgorithm = "SHA256withECDSA";
	
	/**
	 * Stays null until generateKeyPair; both encoding methods check this and throw
	 * RuntimeException.
	 */
	KeyPair generatedKeyPair;
	
	Attributes attrs = new Attributes();
	
	/**
	 * Queues OID and octet-string pairs as Object arrays, the shape that generateEncodedPKCS10
	 * casts back when copying them into the request.
	 */
	public static class Attributes {
		ArrayList<Object> list = new ArrayList<>();
		
		Attributes() {}
		
		public static Attributes create() {
			return new Attributes();
		}
		
		/**
		 * Parsing the OID here makes bad identifiers fail early; repeated OIDs are all kept, and
		 * the returned instance allows chaining.
		 */
		public Attributes add(String oid,byte[] value) {
			if(oid==null) throw new NullPointerException("oid is null");
			if(value==null) throw new NullPointerException("value is null");
			ASN1ObjectIdentifier aoid = new ASN1ObjectIdentifier(oid);
			DEROctetString avalue = new DEROctetString(value);
			
			list.add(new Object[] {aoid,avalue});
			return this;
		}
		
		List<Object> getAttributes(){
			return list;
		}
	}
	
	/**
	 * Entries accumulate for the instance's lifetime and go into every request built afterwards.
	 */
	public Attributes addAttribute(String oid,byte[] value) {
		return attrs.add(oid, value);
	}
	
	public void setKeyPairSpec(String algo,String detail) {
		this.keyPairAlgo = algo;
		this.keyPairDetail = detail;
	}
	
	public void generateKeyPair()
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException{
		PTKeyPair ptKeyPair = new PTKeyPair();
		this.generatedKeyPair = ptKeyPair.makeKeyPair(this.keyPairAlgo, this.keyPairDetail);
	}
	
	public void setSignAlgo(String algo) {
		this.signAlgorithm = algo;
	}
	
	public byte[] generateEncodedPKCS10(String dns)
		throws InvalidKeyException,NoSuchAlgorithmException,
		NoSuchProviderException,SignatureException,IOException{

		if(dns==null) throw new NullPointerException("dns is null");
		if(this.generatedKeyPair==null) throw new RuntimeException("missed generatedKeyPair()");
		
		// Expects a distinguished-name string like CN=KilDong; an unparsable one raises
		// IllegalArgumentException.
		X500Principal x500Name = new X500Principal(dns);
		JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(x500Name,this.generatedKeyPair.getPublic());
		
		for(Object obj:attrs.getAttributes()) {
			Object[] attr = (Object[])obj;
			builder.addAttribute((ASN1ObjectIdentifier)attr[0], (ASN1Encodable)attr[1]);
		}

		ContentSigner contentSigner = null; 
		try {
			contentSigner = new JcaContentSignerBuilder(this.signAlgorithm)
				.setProvider("BC")
				.build(this.generatedKeyPair.getPrivate());
		} catch (OperatorCreationException e) {
			// Keeps builder failures, such as an unsupported algorithm name, within the declared
			// exception list.
			throw new SignatureException(e);
		}
		PKCS10CertificationRequest pkcs10 = builder.build(contentSigner);		
		return pkcs10.getEncoded();
	}
	
	public byte[] generateEncodedPFX(byte[] x509cc,char[] mcPw)
											throws CertificateException,NoSuchProviderException,
											KeyStoreException,NoSuchAlgorithmException,
											IOException,InvalidKeyException{
		if(x509cc==null) throw new NullPointerException("x509cc is null");
		if(mcPw==null) throw new NullPointerException("mcPw is null");
		if(this.generatedKeyPair==null) throw new RuntimeException("missed generatedKeyPair()");
		
		CertificateFactory certFact = CertificateFactory.getInstance("X.509","BC");
		
		// Throws CertificateException when the bytes are not a certificate the BC factory accepts.
		Certificate issuedCert = certFact.generateCertificate(new ByteArrayInputStream(x509cc));
	
		PublicKey pubKey = this.generatedKeyPair.getPublic();
		PrivateKey priKey = this.generatedKeyPair.getPrivate();
		
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		SubjectKeyIdentifier pubKeyId = extUtils.createSubjectKeyIdentifier(pubKey);
		
		// Requires a key that implements PKCS12BagAttributeCarrier. The friendly name and
		// localKeyId are written onto the held key object and remain there; the localKeyId comes
		// from the public key's subject key identifier so readers can match key and certificate.
		PKCS12BagAttributeCarrier bagAttr = (PKCS12BagAttributeCarrier)priKey;
		bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString("PTCAClient"));
		bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, pubKeyId);
		
		// Uses whichever registered provider first offers PKCS12; loading with a null stream
		// creates an empty store.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null,mcPw);
		// The same password guards the key entry here and the file integrity in store; the chain
		// is the single issued certificate.
		store.setKeyEntry("PTCAClient", priKey, mcPw, new Certificate[] { issuedCert });
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		store.store(bos, mcPw);
		
		return bos.toByteArray();
	}
    
    //test code
	public static void main(String[] args)
			throws Throwable{	
		// Must precede the encoding calls, which name the "BC" provider.
		Security.addProvider(new BouncyCastleProvider());
		
		PTCAClientService client = new PTCAClientService();
		client.generateKeyPair();
		
		//Client request: make pkcs10 request
		byte[] pkcs10 = client.generateEncodedPKCS10("CN=KilDong");
		System.out.println(new String(Base64.encode(pkcs10)));
		
		//simulate CA and response pfx;
		byte[] certBytes = Files.readAllBytes(Paths.get("cakey/TestUser.der"));
		byte[] pfx = client.generateEncodedPFX(certBytes, "q1q1q1q1".toCharArray());
		System.out.println(new String(Base64.encode(pfx)));
		try (FileOutputStream out = new FileOutputStream("d:/test.pfx")) {
			out.write(pfx);
		}
	}
}
