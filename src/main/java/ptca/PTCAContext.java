/*
 * Holds the CA's certificate, signing key, certificate serial counter and issuance policy. The key
 * comes either from PKCS#8 bytes or from an HSM, where it is looked up by the certificate's
 * subject name. Each constructor parses the certificate with the BC provider and wraps the key in
 * a crypto session: storage type 1 for a key held in memory, 2 for an HSM key. It then builds a
 * single policy object, which reads the shared issuance info again on every call. That policy
 * derives validity dates from the current clock and a subject-name suffix from the organizational
 * fields, and passes the extension switches straight through from the info.
 */
package ptca;

import com.penta.hsm.PentaHSM;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyPurposeId;

import util.PentaUtil;

public class PTCAContext extends CAContext {

	/**
	 * DER encoding of the parsed certificate, so later readers get the parser's encoding rather
	 * than the raw input bytes.
	 */
	private byte[] caCertificate;
	private PrivateKey privateKey;
	private CACryptoSession cryptoSession;
	/**
	 * Current serial: issueCertificateSerial only reads it, while issueNextCertificateSerial
	 * advances it first and then returns it.
	 */
	private BigInteger certSerial;
	private CertificateIssuePolicy certificatePolicy;
	private IssuePolicyInfo issuePolicyInfo;
	/**
	 * Set only by the HSM constructor; it stays null when the key comes from PKCS#8 bytes.
	 */
	private PentaHSM pentaHSM;

	public PTCAContext(byte[] certificateFile, byte[] privateKeyFile,
			BigInteger serial, IssuePolicyInfo issuePolicyInfo)
			throws CertificateException, NoSuchProviderException,
			NoSuchAlgorithmException, InvalidKeySpecException {
		// 인증서
		CertificateFactory certFact = CertificateFactory.getInstance("X.509",
				"BC");
		InputStream inputStream = new ByteArrayInputStream(certificateFile);
		X509Certificate caCert = (X509Certificate) certFact
				.generateCertificate(inputStream);
		caCertificate = caCert.getEncoded();

		// 개인키
		PKCS8EncodedKeySpec p8spec = new PKCS8EncodedKeySpec(privateKeyFile);
		// The key factory algorithm is taken from the certificate's public key, for example "RSA"
		// or "EC". The PKCS#8 bytes must hold a key of that type, or generatePrivate throws
		// InvalidKeySpecException.
		String keyAlgorithm = caCert.getPublicKey().getAlgorithm();
		System.out.println("sign alg : " + keyAlgorithm);

		KeyFactory keyFact = KeyFactory.getInstance(keyAlgorithm, "BC");
		privateKey = keyFact.generatePrivate(p8spec);
		cryptoSession = new PTCACryptoSession(privateKey, caCert.getPublicKey(), 1);

		// 시작 일련번호
		certSerial = serial;
		this.issuePolicyInfo = issuePolicyInfo;
		certificatePolicy = createPolicy();
	}

	public PTCAContext(byte[] certificateFile, String HSMPin,
			BigInteger serial, IssuePolicyInfo issuePolicyInfo, String HSMType)
			throws CertificateException, NoSuchProviderException,
			NoSuchAlgorithmException, InvalidKeySpecException {
		// 인증서
		CertificateFactory certFact = CertificateFactory.getInstance("X.509",
				"BC");
		InputStream inputStream = new ByteArrayInputStream(certificateFile);
		X509Certificate caCert = (X509Certificate) certFact
				.generateCertificate(inputStream);
		caCertificate = caCert.getEncoded();

		// 개인키
		String keyAlgorithm = caCert.getPublicKey().getAlgorithm();
		System.out.println("sign alg : " + keyAlgorithm);

		// HSM Open And Login
		pentaHSM = new PentaHSM(HSMType);
		// The HSM is logged in and its key store loaded before the key lookup below.
		pentaHSM.login(HSMPin);
		
		// HSM Keystore Load
		pentaHSM.LoadKeyStore();
		
		//HSM Key name 은 인증서의 subjectName 으로 한다.
		privateKey = pentaHSM.getPrivateKey(caCert.getSubjectDN().getName());
		// Type 2 routes signing through the HSM object, so setHSM has to follow; otherwise signing
		// has no HSM to call.
		cryptoSession = new PTCACryptoSession(privateKey, caCert.getPublicKey(), 2);
		cryptoSession.setHSM(pentaHSM);

		// 시작 일련번호
		certSerial = serial;
		this.issuePolicyInfo = issuePolicyInfo;
		certificatePolicy = createPolicy();
	}
	
	@Override
	public byte[] getCACertificate() {
		return caCertificate;
	}

	@Override
	public CACryptoSession getCryptoSession() {
		return cryptoSession;
	}

	/**
	 * Pre-increment: with a starting serial of 100, the first call returns 101, and
	 * issueCertificateSerial then also returns 101.
	 */
	@Override
	public BigInteger issueNextCertificateSerial() {
		certSerial = certSerial.add(BigInteger.ONE);
		return certSerial;
	}

	@Override
	public BigInteger issueNextCRLSerial() {
		return null;
	}

	/**
	 * The id is not consulted, so every policy id gets the same policy object built in the
	 * constructor.
	 */
	@Override
	public CertificateIssuePolicy getIssuePolicy(CertificatePolicyID id) {
		return certificatePolicy;
	}

	private CertificateIssuePolicy createPolicy() {
		return new CertificateIssuePolicy() {

			public String getSignAlgo() {
				if (issuePolicyInfo != null) {
					return issuePolicyInfo.getSignAlgo();
				}
				return null;
			}
			

			// Same calendar day in the default time zone, with hour, minute and second set to
			// zero.
			public Date getNotBefore() {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				return cal.getTime();
			}

			// A validity of 30 issued on day D ends on D+30 at 23:59:59. If there is no info, or
			// the validity is zero or negative, the end is one year after now, at 23:59:59.
			public Date getNotAfter() {
				Calendar cal = Calendar.getInstance();
				if (issuePolicyInfo != null && issuePolicyInfo.getValidity() > 0) {
					cal.add(Calendar.DATE, issuePolicyInfo.getValidity());
				} else {
					cal.add(Calendar.YEAR, 1);
				}
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
				return cal.getTime();
			}

			// Each getter must return non-null, since isEmpty is called on it. An empty value
			// skips that part and its separator, and no info gives an empty string.
			public String getSubjectBaseName() {
				String subjectBaseName = "";
				if (issuePolicyInfo != null) {
					if (!issuePolicyInfo.getOrganizationalUnit().isEmpty()) {
						subjectBaseName = PentaUtil.getTokenizer(
								issuePolicyInfo.getOrganizationalUnit(), "ou=");
					}

					if (!issuePolicyInfo.getOrganization().isEmpty()) {
						subjectBaseName = subjectBaseName
								+ (subjectBaseName.isEmpty() ? "" : ",")
								+ PentaUtil.getTokenizer(issuePolicyInfo.getOrganization(), "o=");
					}

					if (!issuePolicyInfo.getCountryCode().isEmpty()) {
						// The country code is not tokenized; "KR" becomes "c=KR", appended after
						// ", " when earlier parts exist.
						subjectBaseName += (subjectBaseName.isEmpty() ? "" : ", ") + "c=" + issuePolicyInfo.getCountryCode();
					}
				}
				
				return subjectBaseName;
			}

			public int ext_keyUsage() {
				return issuePolicyInfo.getKeyUsage();
			}

			// Returns an empty string when there is no info; otherwise whatever the info holds,
			// unchanged.
			public String ext_CRLDistributionPoint() {
				String ldapDN = "";
				if (issuePolicyInfo != null) {
					ldapDN = issuePolicyInfo.getLdapDN();
				}
				return ldapDN;
			}

			public boolean ext_subjectKeyIdentifier() {
				return issuePolicyInfo.getSubjectKeyIdentifier();
			}

			public boolean ext_authorityKeyIdentifier() {
				return issuePolicyInfo.getAuthorityKeyIdentifier();
			}

			public KeyPurposeId[] ext_extendedKeyUsage() {
				return issuePolicyInfo.getExtendedKeyUsage();
			}

		};
	}

	@Override
	public BigInteger issueCertificateSerial() {
		return certSerial;
	}
}
