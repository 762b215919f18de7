/*
 * Checks the text fields that CertificateService.getCertificateInfo builds from DER certificate
 * bytes, for two certificates made in the test: a self-signed EC CA certificate from TestCerts and
 * an RSA end-entity certificate put together with Bouncy Castle builders. Each test parses the
 * bytes once and compares the getters of the returned CertificateInfo with expected strings. Null
 * is expected wherever the certificate has no such extension.
 */
package ptca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CertificateInfoTest {

	@Test
	void detailsOfAnEcCaCertificate() throws Exception {
		X509Certificate cert = TestCerts.selfSigned("CN=Info CA,O=Example,C=KR");
		CertificateInfo info = CertificateService.getCertificateInfo(cert.getEncoded());

		assertEquals("3", info.getVersion());
		// The serial from TestCerts is BigInteger.TEN, which is one byte, so it formats as the two
		// hex digits 0a.
		assertEquals("0a", info.getSerialNumber());
		assertEquals("SHA256WITHECDSA", info.getSigAlgorithm());
		assertEquals("SHA256", info.getSigHashAlgorithm());
		assertEquals("CN=Info CA,O=Example,C=KR", info.getIssuer());
		assertEquals(info.getIssuer(), info.getSubject());
		assertEquals("ECC (256 Bits)", info.getPublicKey());
		assertEquals("prime256v1", info.getPublicKeyParam());
		// In the Bouncy Castle constants keyCertSign is 0x04 and cRLSign is 0x02, so their union
		// prints as 06.
		assertEquals("keyCertSign, cRLSign (06)", info.getKeyUsage());
		assertEquals("[1]CRL Distribution Point:Distribution Point Name:Full Name:URL=ldap://localhost/cn=crl,c=kr",
				info.getCrlDP());
		assertTrue(info.getBasicConstraints().startsWith("isCa(true)"), info.getBasicConstraints());
		// Only the prefix is checked because the identifier bytes come from a freshly generated
		// key and differ on every run.
		assertTrue(info.getSubjectKeyIdentifier().startsWith("04 16 04 14 "), info.getSubjectKeyIdentifier());
		assertNull(info.getAuthorityKeyIdentifier());
		assertNull(info.getAuthorityInfoAccess());
		assertNull(info.getExtKeyUsage());
		assertEquals("SHA-1", info.getFingerPrintAlgorithm());
		// The expected value is the SHA-1 digest of the same DER bytes. Spaces are stripped
		// because the formatted fingerprint can hold them between bytes.
		assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())),
				info.getFingerPrint().replace(" ", ""));
	}

	@Test
	void detailsOfAnRsaUserCertificate() throws Exception {
		// One RSA pair serves as both the subject key and the signing key. keyPair gives a
		// 2048-bit key for any name other than EC.
		KeyPair ca = TestCerts.keyPair("RSA");
		// Serial 0x80 is 128, and its top bit is set, so the two's-complement encoding needs a
		// leading zero byte, giving 00 80 below. The certificate is valid for one day (86,400,000
		// ms).
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Issuer"),
				BigInteger.valueOf(0x80), new Date(), new Date(System.currentTimeMillis() + 86400000L),
				new X500Name("CN=User"), ca.getPublic());
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca.getPublic()));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
				new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));
		// Signing with SHA384withRSA is what the SHA384 hash name is checked against below.
		byte[] der = builder.build(new JcaContentSignerBuilder("SHA384withRSA").build(ca.getPrivate())).getEncoded();

		CertificateInfo info = CertificateService.getCertificateInfo(der);
		assertEquals("00 80", info.getSerialNumber());
		assertEquals("SHA384", info.getSigHashAlgorithm());
		assertEquals("RSA (2048 Bits)", info.getPublicKey());
		assertNull(info.getPublicKeyParam());
		// digitalSignature is 0x80 and keyEncipherment is 0x20, so the combined bits print as a0.
		assertEquals("DigitalSignature, Key-Encipherment (a0)", info.getKeyUsage());
		// Extended key usages come back as dotted OIDs joined by commas, in the order they were
		// added: serverAuth, then clientAuth.
		assertEquals("1.3.6.1.5.5.7.3.1,1.3.6.1.5.5.7.3.2", info.getExtKeyUsage());
		assertTrue(info.getAuthorityKeyIdentifier().startsWith("KeyID="), info.getAuthorityKeyIdentifier());
		// Neither a basic constraints extension nor a CRL distribution point was added, so both
		// getters return null.
		assertNull(info.getBasicConstraints());
		assertNull(info.getCrlDP());
	}
}
