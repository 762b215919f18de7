/*
 * Runs the client side of certificate enrollment. makeKeyPair creates a key pair from the
 * configured algorithm and curve and holds it. makeEncodedPKCS10 signs a DER certification request
 * with that pair, including any queued attributes. getPFX packs the held private key with the
 * certificate issued for it into a password-protected PKCS#12 blob. The key pair and attribute
 * queue belong to the instance, so these calls must share one object, with makeKeyPair first. The
 * static helpers ignore that state and password-encrypt private keys or write keys and
 * certificates to files through the common package's makers.
 */
package center;

import common.PBEPrivateKeyMaker;
import common.PBEPrivateKeyMakerManager;
import common.PTKeyPair;
import common.X509FileMaker;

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
import java.security.cert.X509Certificate;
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

import util.CertAndKeyUtil;

public class OACService {
	
	//key generation spec
	String keyPairAlgo = "ECDSA";
	/**
	 * Read only when makeKeyPair runs, together with keyPairAlgo, so setKeyPairSpec has an effect
	 * only if it is called before that.
	 */
	String keyPairDetail="prime192v1";
	
	/**
	 * JCA signature name for the request; it must suit the key algorithm, e.g. SHA256withECDSA
	 * needs an EC key.
	 */
	String signAlgorithm = "SHA256withECDSA";
	
	/**
	 * Null until makeKeyPair runs; the request and PFX methods then throw RuntimeException, and
	 * the key getters throw NullPointerException.
	 */
	KeyPair generatedKeyPair;
	
	Attributes attrs = new Attributes();
	
	/**
	 * Holds request attributes as two-element Object arrays of OID and octet-string value, a
	 * layout that makeEncodedPKCS10 depends on when it casts entries back.
	 */
	public static class Attributes {
		ArrayList<Object> list = new ArrayList<>();
		
		Attributes() {}
		
		public static Attributes create() {
			return new Attributes();
		}
		
		/**
		 * The OID string is parsed here, so a malformed identifier fails at add time instead of
		 * during request building. Duplicates are kept, and returning this lets calls chain, as in
		 * add(a, x).add(b, y).
		 */
		public Attributes add(String oid,byte[] value) {
			if(oid==null) throw new NullPointerException("oid is null");
			if(value==null) throw new NullPointerException("value is null");
			ASN1ObjectIdentifier aoid = new ASN1ObjectIdentifier(oid);
			DEROctetString avalue = new DEROctetString(value);
			
			list.add(new Object[] {aoid,avalue});
			return this;
		}
		
		/**
		 * Hands out the live list, not a copy.
		 */
		List<Object> getAttributes(){
			return list;
		}
	}

	public OACService() {
		// Registers the BC provider that the "BC" lookups below require; addProvider leaves an
		// already installed provider alone, so building several instances adds nothing twice.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * The queue is never cleared, so every later request carries all attributes added so far.
	 */
	public Attributes addAttribute(String oid,byte[] value) {
		return attrs.add(oid, value);
	}
	
	public void setKeyPairSpec(String algo,String detail) {
		this.keyPairAlgo = algo;
		this.keyPairDetail = detail;
	}
	
	public void makeKeyPair()
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException{
		PTKeyPair ptKeyPair = new PTKeyPair();
		// Replaces any earlier pair; later requests and PFX output use the new key.
		this.generatedKeyPair = ptKeyPair.makeKeyPair(this.keyPairAlgo, this.keyPairDetail);
	}
	
	public void setSignAlgo(String algo) {
		this.signAlgorithm = algo;
	}
	
	public byte[] makeEncodedPKCS10(String dns)
		throws InvalidKeyException,NoSuchAlgorithmException,
		NoSuchProviderException,SignatureException,IOException{

		if(dns==null) throw new NullPointerException("dns is null");
		if(this.generatedKeyPair==null) throw new RuntimeException("missed generatedKeyPair()");
		
		// dns is a distinguished-name string such as CN=KilDong; X500Principal throws
		// IllegalArgumentException on one it cannot parse.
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
				.build(generatedKeyPair.getPrivate());
		} catch (OperatorCreationException e) {
			// Wrapping keeps to the declared exceptions; an unknown signAlgorithm name, for
			// instance, surfaces this way.
			throw new SignatureException(e);
		}	
	
		PKCS10CertificationRequest pkcs10 = builder.build(contentSigner);
	
		return pkcs10.getEncoded();
	}
	
	
	public byte[] getPFX(byte[] x509cc,char[] mcPw)
											throws CertificateException,NoSuchProviderException,
											KeyStoreException,NoSuchAlgorithmException,
											IOException,InvalidKeyException{
		if(x509cc==null) throw new NullPointerException("x509cc is null");
		if(mcPw==null) throw new NullPointerException("mcPw is null");
		if(this.generatedKeyPair==null) throw new RuntimeException("missed generatedKeyPair()");
		
		CertificateFactory certFact = CertificateFactory.getInstance("X.509","BC");
		
		// Fails with CertificateException if the bytes are not a certificate the BC factory can
		// read.
		Certificate issuedCert = certFact.generateCertificate(new ByteArrayInputStream(x509cc));
	
		PublicKey pubKey = this.generatedKeyPair.getPublic();
		PrivateKey priKey = this.generatedKeyPair.getPrivate();
		
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		SubjectKeyIdentifier pubKeyId = extUtils.createSubjectKeyIdentifier(pubKey);
		
		// The cast needs a private key implementing PKCS12BagAttributeCarrier, else
		// ClassCastException. The attributes are set on the held key object itself, so they
		// persist across calls; the localKeyId, taken from the public key's subject key
		// identifier, lets PKCS#12 readers pair the key with its certificate.
		PKCS12BagAttributeCarrier bagAttr = (PKCS12BagAttributeCarrier)priKey;
		bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString("PTCAClient"));
		bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, pubKeyId);
		
		// No provider is named, so the first registered one offering PKCS12 is used; load(null,
		// ...) starts an empty store.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null,mcPw);
		// One password protects the key entry and, in store, the whole file; the chain holds only
		// the issued certificate.
		store.setKeyEntry("PTCAClient", priKey, mcPw, new Certificate[] { issuedCert });
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		store.store(bos, mcPw);
		
		return bos.toByteArray();
	}
	
	public static void makeIssuedCertificateFile(
			String folder, String name, byte[] certificateBytes, PBEPrivateKeyMaker.ENCODING type) {
		X509FileMaker fileMaker = new X509FileMaker();
		fileMaker.writeCertificateToFile(folder, name, certificateBytes, type);
	}
	
	public static void makeIssuedCertificateFile(
			String folder, String name, X509Certificate certificate, PBEPrivateKeyMaker.ENCODING type) {
		X509FileMaker fileMaker = new X509FileMaker();
		fileMaker.writeCertificateToFile(folder, name, certificate, type);
	}

	/**
	 * Decodes the key bytes with keypairAlg, encrypts them with the maker chosen by pbeType, and
	 * writes a file only when encryption returned bytes; the result is 0 if it did not, else the
	 * write call's value.
	 */
	public static int makeIssuedCertificateKey(String folder, String name, 
										char[] password, byte[] privateKeyBytes, 
										int pbeAlg, String keypairAlg,
										PBEPrivateKeyMakerManager.PBESTYPE pbeType, PBEPrivateKeyMaker.ENCODING encodingType) {
		
		int retValue = 0;

		PrivateKey privateKey = CertAndKeyUtil.BytearrayToPrivateKey(privateKeyBytes, keypairAlg);

		PBEPrivateKeyMaker priKeyMaker = PBEPrivateKeyMakerManager.getPBEPrivateKeyMaker(pbeType);
		byte[] pbePrivateKeyBytes = priKeyMaker.makePbePrivateKeyBytes(privateKey, pbeAlg, password, encodingType);
		if(pbePrivateKeyBytes != null) {
			retValue = priKeyMaker.writePbePrivateKeytoFile(folder, name, pbePrivateKeyBytes, encodingType);
		}

		return retValue;
	}
		
	public static int makeIssuedCertificateKey(String folder, String name, 
									char[] password, PrivateKey privateKey, 
									int pbeAlg, PBEPrivateKeyMakerManager.PBESTYPE pbeType, PBEPrivateKeyMaker.ENCODING encodingType) {
		int retValue = 0;
		PBEPrivateKeyMaker priKeyMaker = PBEPrivateKeyMakerManager.getPBEPrivateKeyMaker(pbeType);
		byte[] pbePrivateKeyBytes = priKeyMaker.makePbePrivateKeyBytes(privateKey, pbeAlg, password, encodingType);
		if(pbePrivateKeyBytes != null) {
			retValue = priKeyMaker.writePbePrivateKeytoFile(folder, name, pbePrivateKeyBytes, encodingType);
		}
		return retValue;
	}
	
	public static PrivateKey BytearrayToPrivateKey(byte[] priKeyBytes, String keyPairAlg) {
		return CertAndKeyUtil.BytearrayToPrivateKey(priKeyBytes, keyPairAlg);
	}

	public PrivateKey getPrivateKey() {
		return generatedKeyPair.getPrivate();
	}
	public byte[] getPrivateKeyByteArray() {
		return generatedKeyPair.getPrivate().getEncoded();
	}
	
	public PublicKey getPublicKey() {
		return generatedKeyPair.getPublic();
	}
	public byte[] getPublicKeyByteArray() {
		return generatedKeyPair.getPublic().getEncoded();
	}
	
	/**
	 * Returns the encrypted bytes without writing; a null result passes through, which the
	 * file-writing overloads treat as nothing to write.
	 */
	public static byte[] getPBEPrivateKey(char[] password,PrivateKey privateKey, 
			int pbeAlg, PBEPrivateKeyMakerManager.PBESTYPE pbeType, PBEPrivateKeyMaker.ENCODING encodingType) {
	
		PBEPrivateKeyMaker priKeyMaker = PBEPrivateKeyMakerManager.getPBEPrivateKeyMaker(pbeType);
		return priKeyMaker.makePbePrivateKeyBytes(privateKey, pbeAlg, password, encodingType);
	}
	
    
    //test code
	public static void main(String[] args)
			throws Throwable{	
		Security.addProvider(new BouncyCastleProvider());
		
		OACService client = new OACService();
		// Runs the whole flow: new key pair, request printed in Base64, then a PFX built from a
		// certificate read from disk and saved.
		client.makeKeyPair();
		
		//Client request: make pkcs10 request
		byte[] pkcs10 = client.makeEncodedPKCS10("CN=KilDong");
		System.out.println(new String(Base64.encode(pkcs10)));
		
		//simulate CA and response pfx;
		byte[] certBytes = Files.readAllBytes(Paths.get("C:/signCert.der"));
		byte[] pfx = client.getPFX(certBytes, "q1q1q1q1".toCharArray());
		System.out.println(new String(Base64.encode(pfx)));
		try (FileOutputStream out = new FileOutputStream("C:/test.pfx")) {
			out.write(pfx);
		}
	}
}
