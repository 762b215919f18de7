package common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ptca.RevokedInfo;
import ptca.TestCerts;

class X509FileMakerTest {
	@TempDir
	Path dir;

	private final X509FileMaker maker = new X509FileMaker();

	@Test
	void certificateFilesInPemAndDer() throws Exception {
		X509Certificate cert = TestCerts.selfSigned("CN=File,C=KR");
		String folder = dir.resolve("new/certs").toString();
		assertEquals(0, maker.writeCertificateToFile(folder, "ca", cert, PBEPrivateKeyMaker.ENCODING.PEM));
		assertEquals(0, maker.writeCertificateToFile(folder, "ca", cert.getEncoded(), PBEPrivateKeyMaker.ENCODING.DER));
		assertTrue(Files.readString(Path.of(folder, "ca.PEM")).startsWith("-----BEGIN CERTIFICATE-----"));
		assertArrayEquals(cert.getEncoded(), Files.readAllBytes(Path.of(folder, "ca.DER")));
		assertEquals(cert, CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(folder + "/ca.PEM")));
		// Bytes that are no certificate leave no file, and a file that cannot be written is no success.
		assertEquals(-2, maker.writeCertificateToFile(folder, "bad", new byte[] { 1, 2 }, PBEPrivateKeyMaker.ENCODING.DER));
		assertFalse(Files.exists(Path.of(folder, "bad.DER")));
		Files.createDirectory(Path.of(folder, "taken.DER"));
		assertEquals(-2, maker.writeCertificateToFile(folder, "taken", cert, PBEPrivateKeyMaker.ENCODING.DER));
		assertEquals(-2, maker.writeCertificateToFile(folder, "taken", cert.getEncoded(), PBEPrivateKeyMaker.ENCODING.DER));
	}

	private static X509CRL crl(KeyPair pair, long crlNumber) throws Exception {
		return new CrlBuilder("CN=File CA,C=KR").setThisUpdate(new Date())
				.addRevokedCertificates(Arrays.asList(new RevokedInfo(BigInteger.valueOf(7), new Date(), RevokedInfo.superseded)))
				.setIssuerPublicKey(pair.getPublic().getEncoded()).setIssuerSerialNumber(BigInteger.ONE)
				.setCrlNumber(BigInteger.valueOf(crlNumber)).setDistributionPointName("ldap://localhost/cn=crl,c=kr")
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate()));
	}

	@Test
	void crlFilesInPemAndDer() throws Exception {
		KeyPair pair = TestCerts.keyPair("EC");
		X509CRL crl = crl(pair, 3);
		crl.verify(pair.getPublic());
		for (String oid : new String[] { Extension.authorityKeyIdentifier.getId(), Extension.cRLNumber.getId(),
				Extension.issuingDistributionPoint.getId() })
			assertTrue(crl.getExtensionValue(oid) != null, oid);

		String folder = dir.toString();
		assertEquals(0, maker.writeCrlFile(folder, "crl", crl, PBEPrivateKeyMaker.ENCODING.PEM));
		assertEquals(0, maker.writeCrlFile(folder, "crl", crl, PBEPrivateKeyMaker.ENCODING.DER));
		String pem = Files.readString(dir.resolve("crl.PEM"));
		String[] lines = pem.split("\n");
		assertEquals("-----BEGIN X509 CRL-----", lines[0]);
		assertEquals(64, lines[1].length());
		assertEquals(crl, CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(pem.getBytes())));
		assertArrayEquals(crl.getEncoded(), Files.readAllBytes(dir.resolve("crl.DER")));
		Files.createDirectory(dir.resolve("taken.PEM"));
		assertEquals(-2, maker.writeCrlFile(folder, "taken", crl, PBEPrivateKeyMaker.ENCODING.PEM));

		// A DER length that is a multiple of 48 bytes fills the last Base64 line exactly.
		X509CRL whole = crl;
		for (long number = 4; whole.getEncoded().length % 48 != 0 && number < 2000; number++)
			whole = crl(pair, number);
		assertEquals(0, whole.getEncoded().length % 48);
		assertEquals(0, maker.writeCrlFile(folder, "whole", whole, PBEPrivateKeyMaker.ENCODING.PEM));
		String wholePem = Files.readString(dir.resolve("whole.PEM"));
		assertFalse(wholePem.contains("\n\n"), wholePem);
	}

	@Test
	void encryptedKeyFilesAndTheirAesRoundTrip() throws Exception {
		KeyPair pair = TestCerts.keyPair("EC");
		char[] password = "q1q1q1q1".toCharArray();
		PTEncryptedKey encryptedKey = new PTEncryptedKey();
		byte[] der = encryptedKey.getEncryptedPrivateKey(pair.getPrivate(), password, PTEncryptedKey.PBEALG.id_aes128_CBC);
		assertArrayEquals(pair.getPrivate().getEncoded(), encryptedKey.getDecryptedPrivateKey(der, password));
		assertThrows(PKCSException.class, () -> encryptedKey.getDecryptedPrivateKey(der, "wrong".toCharArray()));

		String folder = dir.resolve("keys").toString();
		assertEquals(0, maker.writePbePrivateKeytoFile(folder, "user", der, PBEPrivateKeyMaker.ENCODING.DER));
		assertEquals(0, maker.writePbePrivateKeytoFile(folder, "user", "PEM".getBytes(), PBEPrivateKeyMaker.ENCODING.PEM));
		assertArrayEquals(der, Files.readAllBytes(Path.of(folder, "user.key")));
		assertEquals("PEM", Files.readString(Path.of(folder, "user_pem.key")));
		Files.createDirectory(Path.of(folder, "taken.key"));
		assertEquals(-2, maker.writePbePrivateKeytoFile(folder, "taken", der, PBEPrivateKeyMaker.ENCODING.DER));
		// No bytes, no file and no folder.
		assertEquals(0, maker.writePbePrivateKeytoFile(dir.resolve("none").toString(), "x", null, PBEPrivateKeyMaker.ENCODING.DER));
		assertFalse(Files.exists(dir.resolve("none")));
	}
}
