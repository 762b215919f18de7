package ptca;

import center.OACService;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * 라이브러리 사용 예: 루트 CA 생성, PKCS#10 요청으로 인증서 발급, PFX, CRL, 인증서 정보 조회.
 */
public class CAExample {

	public static void main(String[] args) throws Exception {
		// 루트 CA (storage type 1: 키를 직접 넘긴다)
		CACertificateService ca = new CACertificateService(1, null, null);
		ca.setKeyPairSpec("RSA", "2048");
		ca.setSignAlgo("SHA256withRSA");
		ca.makeKeyPair();
		ca.makeRootCACertificate("CN=Example Root CA,O=Example,C=KR", 10, BigInteger.ONE, null, true);

		// 사용자: 키 쌍과 PKCS#10 요청 (기본값)
		OACService client = new OACService();
		client.makeKeyPair();
		byte[] request = client.makeEncodedPKCS10("CN=KilDong");

		// CA: 정책에 따라 발급
		IssuePolicyInfo policy = new IssuePolicyInfo();
		policy.setSignAlgo("SHA256withRSA");
		policy.setOrganizationalUnit("users");
		policy.setOrganization("Example");
		policy.setCountryCode("KR");
		policy.setValidity(365);
		policy.setKeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		CertificateService service = new CertificateService(ca.getCACertificate(), ca.getCAPrivateKeyArray(),
				BigInteger.valueOf(100), policy);
		byte[] certificate = service.issueCertificate(request);
		byte[] pfx = client.getPFX(certificate, "q1q1q1q1".toCharArray());

		// 발급한 인증서를 폐지한 CRL
		ArrayList<RevokedInfo> revoked = new ArrayList<>();
		revoked.add(new RevokedInfo(service.getContext().issueCertificateSerial(), new Date(), RevokedInfo.keyCompromise));
		byte[] crlBytes = service.generateCRL(new Date(), new Date(System.currentTimeMillis() + 86400000L), revoked);
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
				.generateCRL(new ByteArrayInputStream(crlBytes));

		CertificateInfo info = CertificateService.getCertificateInfo(certificate);
		System.out.println("Subject       : " + info.getSubject());
		System.out.println("Serial        : " + info.getSerialNumber());
		System.out.println("Issuer        : " + info.getIssuer());
		System.out.println("Key usage     : " + info.getKeyUsage());
		System.out.println("PFX           : " + pfx.length + " bytes");
		for (X509CRLEntry entry : crl.getRevokedCertificates()) {
			System.out.println("CRL revoked   : " + entry.getSerialNumber());
		}
	}
}
