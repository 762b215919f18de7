package common;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;

/**
 * CA 인증서(v3) 생성기. DN 은 X500Principal 이 읽고 쓰는 RFC 2253 문자열이다.
 */
public class CertificateBuilder {
	private final String subjectDN;
	private boolean ca;
	private boolean root;
	private BigInteger serialNumber;
	private Date notBefore;
	private Date notAfter;
	private PublicKey subjectPublicKey;
	private String issuer;
	private PublicKey issuerPublicKey;
	private KeyUsage keyUsage;
	private String crlDp;

	public CertificateBuilder(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public CertificateBuilder setCA(boolean ca) {
		this.ca = ca;
		return this;
	}

	public CertificateBuilder setRoot(boolean root) {
		this.root = root;
		return this;
	}

	public CertificateBuilder setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
		return this;
	}

	public CertificateBuilder setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
		return this;
	}

	public CertificateBuilder setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
		return this;
	}

	public CertificateBuilder setSubjectPublicKey(PublicKey subjectPublicKey) {
		this.subjectPublicKey = subjectPublicKey;
		return this;
	}

	public CertificateBuilder setIssuer(String issuer) {
		this.issuer = issuer;
		return this;
	}

	public CertificateBuilder setIssuerPublicKey(PublicKey issuerPublicKey) {
		this.issuerPublicKey = issuerPublicKey;
		return this;
	}

	/**
	 * 발급자 인증서의 일련번호는 그 인증서의 발급자 이름과 짝을 이뤄야 하는데 그 이름을 받지 않으므로,
	 * 권한 키 식별자에는 쓰지 않는다.
	 */
	public CertificateBuilder setIssuerSerialNumber(BigInteger issuerSerialNumber) {
		return this;
	}

	public CertificateBuilder setKeyUsage(KeyUsage keyUsage) {
		this.keyUsage = keyUsage;
		return this;
	}

	public CertificateBuilder setCrlDp(String crlDp) {
		this.crlDp = crlDp;
		return this;
	}

	/**
	 * @param certPath CA 인증서 경로 최대 길이, 0 이면 제한 없음
	 * @param useSKID 주체 키 식별자를 넣는다
	 * @param useAKID 발급자 공개키의 키 식별자만으로 권한 키 식별자를 넣는다
	 */
	public X509Certificate build(ContentSigner signer, int certPath, boolean useSKID, boolean useAKID)
			throws IOException, CertificateException, NoSuchAlgorithmException {
		X500Principal issuerName = new X500Principal(issuer);
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, serialNumber,
				notBefore, notAfter, new X500Principal(subjectDN), subjectPublicKey);
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

		if (ca || root) {
			builder.addExtension(Extension.basicConstraints, true,
					certPath > 0 ? new BasicConstraints(certPath) : new BasicConstraints(true));
		}
		if (keyUsage != null) {
			builder.addExtension(Extension.keyUsage, true, keyUsage);
		}
		if (crlDp != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlDp));
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		if (useSKID) {
			builder.addExtension(Extension.subjectKeyIdentifier, false,
					extUtils.createSubjectKeyIdentifier(subjectPublicKey));
		}
		if (useAKID) {
			builder.addExtension(Extension.authorityKeyIdentifier, false,
					extUtils.createAuthorityKeyIdentifier(issuerPublicKey));
		}
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer));
	}
}
