/*
 * Issues CA certificates in steps: the caller generates a key pair with makeKeyPair, sets the
 * signing algorithm and optionally the key usage, then calls makeCACertificate for a subordinate
 * CA or makeRootCACertificate for a self-signed root. The signing path is fixed at construction:
 * storage type 1 signs with a private key supplied as PKCS#8 bytes through a Bouncy Castle JCA
 * signer, while type 2 takes keys from a logged-in HSM and signs through a CASigner over a
 * PTCACryptoSession. After a build, the encoded certificate and the new private key stay in fields
 * for the getters, and under type 2 the certificate and key are also imported into the HSM.
 */
package ptca;

import com.penta.hsm.PentaHSM;

import common.CertificateBuilder;
import common.PTKeyPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CACertificateService {
	
	/**
	 * Default key spec for makeKeyPair until setKeyPairSpec replaces it: ECDSA on the named curve
	 * prime192v1.
	 */
	private String keyPairAlgo = "ECDSA";
	private String keyPairDetail = "prime192v1";
	/**
	 * Has no default, and both certificate methods hand it to the signer, so setSignAlgo must be
	 * called before issuing.
	 */
	private String signAlgorithm;
	/**
	 * Set only by makeKeyPair; both certificate methods throw a RuntimeException while it is null,
	 * and a new makeKeyPair call replaces the pair that later issuances use.
	 */
	private KeyPair generatedKeyPair;
	/**
	 * Both encodings stay null until a certificate method has built a certificate, then hold the
	 * latest result.
	 */
	private byte[] caCertificate;
	private byte[] caPrivateKey;
	
	/**
	 * When still null at issuance it is set to keyCertSign plus cRLSign, and that value then stays
	 * for later calls on this instance.
	 */
	private KeyUsage keyUsage = null;
	
	/**
	 * Value 1 selects the key-bytes signing path and 2 the HSM path in both certificate methods.
	 */
	private int StorageType;
	private static int STORAGE_TYPE_DB = 1;
	private static int STORAGE_TYPE_HSM = 2;
	
	/**
	 * Created, logged in and loaded only when the storage type is 2; null otherwise.
	 */
	private PentaHSM pentaHSM;
    
	
    /*
     * CACertificateService(저장옵션, 펜타 비밀번호 , 펜타 hsmtype  )
     */
    
	public CACertificateService(int type, String Pin, String hsmType) {
		
		// Registers Bouncy Castle so the "BC" provider lookups below succeed; addProvider ignores
		// a provider already installed under the same name.
		Security.addProvider(new BouncyCastleProvider());
		
		StorageType = type;
		
		// The HSM is opened, logged in with the PIN and its key store loaded once here, so every
		// later issuance can read keys from it and import into it.
		if(StorageType == STORAGE_TYPE_HSM) {
			pentaHSM = new PentaHSM(hsmType);
			pentaHSM.login(Pin);
			pentaHSM.LoadKeyStore();
			
		}
	}
	
	public void setKeyPairSpec( 
			String algo, 
			String detail ) 
	{
		keyPairAlgo = algo;
		keyPairDetail = detail;
	}
	
	public void makeKeyPair() 
		throws NoSuchAlgorithmException, 
			   NoSuchProviderException, 
			   InvalidAlgorithmParameterException 
	{
		PTKeyPair p = new PTKeyPair();
		// With the default spec this yields an ECDSA pair on prime192v1; the pair becomes the
		// subject key of the next certificate built.
		generatedKeyPair = p.makeKeyPair(keyPairAlgo, keyPairDetail);
	}
	
	public void setSignAlgo( String algo ) {
		signAlgorithm = algo;
	}
	
	public byte[] getCACertificate() {
		return caCertificate;
	}

	public PrivateKey getCAPrivateKey() {
		// Gives the private half of the pending pair whether or not a certificate has been built
		// yet.
		if ( generatedKeyPair != null ) {
			return generatedKeyPair.getPrivate();
		}
		return null;
	}
	
	public byte[] getCAPrivateKeyArray() {
		return caPrivateKey;
	}
	
	
	public void setKeyUsage(KeyUsage keyUsage) {
		this.keyUsage = keyUsage;
	}
	
	
	/*
	 * makeCACertificate( 발급대상정보 , 
	 * 					  유효기간 , 
	 * 					  일련번호 , 
	 * 					  상위인증서 , 
	 * 					  상위privateKey , 	--> db저장할때필요한 값 ( 펜타는 null값 던지면 된다) 
	 * 					  CRL url , 
	 * 				      인증서Path최대 길이 , 
	 * 					  SUBJECT KEY IDENTIFIER , 
	 * 					  authority KEY IDENTIFIER 
	 * 					 )
	 */
	
	public boolean makeCACertificate( String subjectDN, 
								   int year, 
								   BigInteger serial, 
								   byte[] issuerCertificate,
								   byte[] privateKeyFile,	  // 기업 시 사용할 상위privateKey 
								   String crldp, 
								   int certPath, 
								   boolean useSKID, 
								   boolean useAKID
								  ) 
	throws 	IOException, 
			CertificateException, 
			NoSuchProviderException, 
			NoSuchAlgorithmException, 
			InvalidKeySpecException, 
			OperatorCreationException
	{
		
		if ( generatedKeyPair == null ) 
			throw new RuntimeException( "missed generatedKeyPair()" );
		
		
		// The issuer certificate supplies the issuer name, public key and serial, and under type 2
		// also the subject DN used to find its key in the HSM.
		CertificateFactory certFact = CertificateFactory.getInstance( "X.509", "BC" );
		X509Certificate issuerCert 
			= (X509Certificate)certFact.generateCertificate( new ByteArrayInputStream(issuerCertificate ) );
		
		
		// Validity starts now and ends whole calendar years later: year 5 puts notAfter five years
		// after notBefore at the same time of day, and zero or a negative year puts notAfter at or
		// before notBefore.
		Calendar calendar = Calendar.getInstance();
		 
		Date notBefore = calendar.getTime();
		calendar.add( Calendar.YEAR, year );
		Date notAfter = calendar.getTime();

		
		// CASigner를 얻어오기 위한 시작 
		ContentSigner signer = null;
		if(StorageType == STORAGE_TYPE_DB) {
			
			// The key algorithm comes from the issuer's public key, so privateKeyFile must hold a
			// PKCS#8 key of that same algorithm, e.g. an EC private key for an EC issuer.
			KeyFactory keyFactory = KeyFactory.getInstance(issuerCert.getPublicKey().getAlgorithm(), "BC");
			PrivateKey caPrivateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyFile));
			
			signer = new JcaContentSignerBuilder (signAlgorithm).build(caPrivateKey); 
		}
		else if(StorageType == STORAGE_TYPE_HSM) {
			// The issuer key is looked up by the issuer certificate's subject DN string, which
			// matches the name under which this class imports each new CA at the end of issuance.
			PrivateKey caPrivateKey = pentaHSM.getPrivateKey(issuerCert.getSubjectDN().getName());
			CACryptoSession cryptoSession = new PTCACryptoSession(caPrivateKey, issuerCert.getPublicKey(), STORAGE_TYPE_HSM);
			cryptoSession.setHSM(pentaHSM);
			// CASigner buffers the to-be-signed bytes and passes them to the session's sign only
			// when the builder asks for the signature.
			signer = new CASigner(cryptoSession, PTAlgorithmIdentifier.getAlgorithmIdentifier(signAlgorithm)); 
		}
		
		// CASigner를 얻어오기 위한 끝 
		
		
		// limit of keyUsage 
		if ( keyUsage == null ) {
			keyUsage = new KeyUsage( KeyUsage.keyCertSign | KeyUsage.cRLSign );
		}
		// The new pair's public key becomes the subject key, the issuer's name, key and serial
		// fill the issuer fields, certPath is passed to build as the maximum path length, and the
		// two flags choose the key identifier extensions.
		X509Certificate x509 = new CertificateBuilder( subjectDN ) 
		    // Certificate param required
            .setCA(true)
			.setSerialNumber(serial)
			.setNotBefore(notBefore)
			.setNotAfter( notAfter )
			.setSubjectPublicKey( generatedKeyPair.getPublic() ) 
			// Issuer param required
			.setIssuer( issuerCert.getSubjectX500Principal().getName() )
			.setIssuerPublicKey( issuerCert.getPublicKey() )
			.setIssuerSerialNumber( issuerCert.getSerialNumber() ) 
    		// CA specification required 
            .setKeyUsage( keyUsage )
            .setCrlDp( crldp )
        .build( signer, certPath, useSKID, useAKID );
		
		
		caCertificate = x509.getEncoded();
		// This is the new CA's private key, not the issuer key used for signing.
		caPrivateKey = generatedKeyPair.getPrivate().getEncoded();
		
		// Under type 2 the result is the HSM import outcome; under type 1 the method returns true
		// once the certificate is built.
		if(StorageType == STORAGE_TYPE_HSM) {
			//Import Certificate & PrivateKey
			return pentaHSM.ImportCertandKey(x509.getSubjectDN().getName(), x509, generatedKeyPair.getPrivate());
		}
		
		return true;
	}
	
	
	/*
	 * makeRootCACertificate( 발급대상정보 , 유효기간 , 일련번호 , CRL url , SUBJECT KEY IDENTIFIER )
	 */

	public boolean makeRootCACertificate( String subjectDN, 
									   int year, 
									   BigInteger serial, 
									   String crldp, 
									   boolean useSKID 
									  ) 
	throws 	NoSuchAlgorithmException, 
			NoSuchProviderException, 
			OperatorCreationException, 
			IOException, 
			CertificateException {
		
		if ( generatedKeyPair == null ) 
			throw new RuntimeException( "missed generatedKeyPair()" );
		
		
		Calendar calendar = Calendar.getInstance();
		 
		Date notBefore = calendar.getTime();
		calendar.add( Calendar.YEAR, year );
		Date notAfter = calendar.getTime();

		// CASigner를 얻어오기 위한 시작 
		ContentSigner signer = null;
		if(StorageType == STORAGE_TYPE_DB) {
			// A root signs itself, so on both paths the signing key is the freshly generated
			// private key.
			signer = new JcaContentSignerBuilder (signAlgorithm).build( generatedKeyPair.getPrivate() );
		}
		else if(StorageType == STORAGE_TYPE_HSM) {
			CACryptoSession cryptoSession = new PTCACryptoSession(generatedKeyPair.getPrivate(), generatedKeyPair.getPublic(), STORAGE_TYPE_HSM);
			cryptoSession.setHSM(pentaHSM);
			signer = new CASigner(cryptoSession, PTAlgorithmIdentifier.getAlgorithmIdentifier(signAlgorithm));	
		}
		
		// CASigner를 얻어오기 위한 끝 		
		
		// limit of keyUsage 
		if ( keyUsage == null ) {
			keyUsage = new KeyUsage( KeyUsage.keyCertSign | KeyUsage.cRLSign );  
		}
		
		// Issuer name and issuer key equal the subject's because the root is self-signed; build
		// gets path length 0 and no authority key identifier.
		X509Certificate x509 = new CertificateBuilder(subjectDN) 
			// Certificate param required
            .setRoot(true)
			.setSerialNumber(serial)
			.setNotBefore(notBefore)
			.setNotAfter( notAfter )
			.setSubjectPublicKey( generatedKeyPair.getPublic() ) 
			// Issuer param required
			// Root CA 임으로 SubjectCert.setIssuer가 SubjectCert.setSubject 와 같다 
			.setIssuer( subjectDN )
			// ROOT CA로 Public Key와 Private Key가 쌍을 이루고 있다  
			.setIssuerPublicKey( generatedKeyPair.getPublic() )
    		// CA specification required 
            .setCrlDp( crldp ).setKeyUsage( keyUsage )
       .build( signer, 0, useSKID, false );
		
		
		caCertificate= x509.getEncoded();
		caPrivateKey = generatedKeyPair.getPrivate().getEncoded();
		
		// Under type 2 the root is stored in the HSM under its subject DN, which is the name
		// makeCACertificate later uses to find the issuer key.
		if(StorageType == STORAGE_TYPE_HSM) {
			//Import Certificate & PrivateKey
			return pentaHSM.ImportCertandKey(x509.getSubjectDN().getName(), x509, generatedKeyPair.getPrivate());	
		}
		
		return true;
	}
	

}
