/*
 * Builds and signs an X.509 CRL and returns its encoding. The storage type fixed at construction
 * picks the signer: type 1 decodes an issuer key passed as PKCS#8 bytes and signs with a Bouncy
 * Castle JCA signer, while type 2 logs in to an HSM once and, on each call, fetches the key pair
 * by alias and signs through a CASigner over a PTCACryptoSession. Both paths feed the same
 * CrlBuilder chain with update dates, revoked entries, issuer key and serial, CRL number and
 * distribution point.
 */
package ptca;

import com.penta.hsm.PentaHSM;

import common.CrlBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class CRLService {
	
	/**
	 * Selects the signing path in makeCRL; only 1 and 2 are handled.
	 */
	private int StorageType;
	
	private PentaHSM pentaHSM;
	
	

	public CRLService(int storageType, String pin, String hsmType) {
		// Registration makes the "BC" KeyFactory lookup in makeCRL resolvable.
		Security.addProvider( new BouncyCastleProvider() );
		
		StorageType = storageType;
		
		// Only type 2 opens, logs in to and loads the HSM key store; pentaHSM stays null for type
		// 1.
		if(StorageType == 2) {
			pentaHSM = new PentaHSM(hsmType);
			pentaHSM.login(pin);
			pentaHSM.LoadKeyStore();		
		}
	}
	
	/*
	 * CRL을 만들어 DER로 인코딩해 돌려준다. 
	 * StorageType 1 은 넘겨받은 키로, 2 는 HSM에서 alias로 찾은 키로 서명한다. 
	 */
	
	public byte[] makeCRL( String issuerDN, 			//발급대상
							String alias,				//폐지서명 별칭 
							Date thisUpdate,			//폐지대상날짜
							Date nextUpdate,			//다음폐지대상날짜
							List<RevokedInfo> revokedInfos,  //폐지된인증서목록
							byte[] issuerPrivateKey,	//폐지서명할key값
							byte[] issuerPublicKey,		//DB에서만 필요한값 ( 펜타는 null값 던지면 된다.)
							BigInteger issuerSerialNumber,
							String keyAlgorithm,		//폐지서명할key의 알고리즘 
							String signAlgorithm,		//CRL alg
							BigInteger crlNumber,		//일련번호 
							String crldp
						  ) 
	throws 	CertificateException, 
			NoSuchProviderException, 
			NoSuchAlgorithmException, 
			InvalidKeySpecException, 
			IOException, 
			CRLException, 
			OperatorCreationException
	{	
		
		// Traces the call's inputs to standard output each time a CRL is made.
		System.out.println("CRL svc signAlgorithm :: " + signAlgorithm);
		System.out.println("KeyAlgorithm :: " + keyAlgorithm);
		System.out.println("SubjectDN :: " +  issuerDN);
		System.out.println("crldp :: " + crldp);
		
		X509CRL crl = null;
		
		if(StorageType == 1) {
			PKCS8EncodedKeySpec p8spec = new PKCS8EncodedKeySpec( issuerPrivateKey );
			// keyAlgorithm must name the algorithm of the key in issuerPrivateKey, e.g. "EC" for
			// an EC key, or generatePrivate rejects the spec.
			KeyFactory keyFact = KeyFactory.getInstance( keyAlgorithm, "BC" );
			PrivateKey privateKey = keyFact.generatePrivate( p8spec );
			
			crl = new CrlBuilder( issuerDN )
					.setThisUpdate( thisUpdate ) // 폐지대상 
					.setNextUpdate( nextUpdate ) // 다음폐지대상 		
					.addRevokedCertificates( revokedInfos )
					// Sign Key is required 
					.setIssuerPublicKey( issuerPublicKey )
					.setIssuerSerialNumber( issuerSerialNumber )
					.setCrlNumber( crlNumber )
					.setDistributionPointName(crldp) 
					.build( 
						new JcaContentSignerBuilder(signAlgorithm).build( privateKey )
					);
		}
		else if(StorageType == 2) {
			// Both halves come from the HSM under the same alias, so the issuer key written into
			// the CRL is the partner of the key that signs it.
			PrivateKey caPrivateKey = pentaHSM.getPrivateKey(alias);
			PublicKey caPublicKey = pentaHSM.getPublicKey(alias);
			CACryptoSession cryptoSession = new PTCACryptoSession(caPrivateKey, caPublicKey, 2);
			cryptoSession.setHSM(pentaHSM);
			crl = new CrlBuilder( issuerDN )
					.setThisUpdate( thisUpdate ) // 폐지대상 
					.setNextUpdate( nextUpdate ) // 다음폐지대상 		
					.addRevokedCertificates( revokedInfos )
					// Sign Key is required 
					.setIssuerPublicKey(caPublicKey.getEncoded()) 		//alias 기준으로 받아온 publickey 
					.setIssuerSerialNumber( issuerSerialNumber )
					.setCrlNumber( crlNumber )
					.setDistributionPointName(crldp)
					.build( 
							//CASigner를 이용한 cryptoSession 얻어야 한다. 
							new CASigner(cryptoSession, PTAlgorithmIdentifier.getAlgorithmIdentifier(signAlgorithm))
						);
		}
	
		return crl.getEncoded();
	}
	
}
