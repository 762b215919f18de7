package common;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.operator.ContentSigner;

import ptca.RevokedInfo;

/**
 * CRL(v2) 생성기. 주어진 값마다 확장(권한 키 식별자, CRL 번호, 발급 배포 지점)이 붙는다.
 */
public class CrlBuilder {
	private final X500Name issuer;
	private Date thisUpdate;
	private Date nextUpdate;
	private List<RevokedInfo> revokedInfos;
	private byte[] issuerPublicKey;
	private BigInteger crlNumber;
	private String distributionPointName;

	public CrlBuilder(String issuerDN) {
		this(X500Name.getInstance(new X500Principal(issuerDN).getEncoded()));
	}

	public CrlBuilder(X500Name issuer) {
		this.issuer = issuer;
	}

	public CrlBuilder setThisUpdate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;
		return this;
	}

	public CrlBuilder setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
		return this;
	}

	public CrlBuilder addRevokedCertificates(List<RevokedInfo> revokedInfos) {
		this.revokedInfos = revokedInfos;
		return this;
	}

	/**
	 * @param issuerPublicKey 발급자 SubjectPublicKeyInfo (DER), null 이면 키 식별자를 넣지 않는다
	 */
	public CrlBuilder setIssuerPublicKey(byte[] issuerPublicKey) {
		this.issuerPublicKey = issuerPublicKey;
		return this;
	}

	/**
	 * 발급자 인증서의 일련번호는 그 인증서의 발급자 이름과 짝을 이뤄야 하는데 그 이름을 받지 않으므로,
	 * 권한 키 식별자에는 쓰지 않는다.
	 */
	public CrlBuilder setIssuerSerialNumber(BigInteger issuerSerialNumber) {
		return this;
	}

	public CrlBuilder setCrlNumber(BigInteger crlNumber) {
		this.crlNumber = crlNumber;
		return this;
	}

	public CrlBuilder setDistributionPointName(String distributionPointName) {
		this.distributionPointName = distributionPointName;
		return this;
	}

	public X509CRL build(ContentSigner signer) throws IOException, CRLException {
		X509v2CRLBuilder builder = new X509v2CRLBuilder(issuer, thisUpdate);
		if (nextUpdate != null) {
			builder.setNextUpdate(nextUpdate);
		}
		if (revokedInfos != null) {
			for (RevokedInfo info : revokedInfos) {
				builder.addCRLEntry(info.getSerial(), info.getRevocationTime(), info.getReason());
			}
		}
		if (issuerPublicKey != null) {
			builder.addExtension(Extension.authorityKeyIdentifier, false, new BcX509ExtensionUtils()
					.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(issuerPublicKey)));
		}
		if (crlNumber != null) {
			builder.addExtension(Extension.cRLNumber, false, new CRLNumber(crlNumber));
		}
		if (distributionPointName != null) {
			builder.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(
					new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, distributionPointName))),
					false, false));
		}
		return new JcaX509CRLConverter().setProvider("BC").getCRL(builder.build(signer));
	}
}
