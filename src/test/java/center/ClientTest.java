package center;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.PBEPrivateKeyMaker;
import common.PBEPrivateKeyMakerManager;
import common.PTEncryptedKey;
import ptca.TestCerts;

class ClientTest {
	@TempDir
	Path dir;

	private static void assertPfxHolds(byte[] pfx, PrivateKey key, X509Certificate cert) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(pfx), "q1q1q1q1".toCharArray());
		assertArrayEquals(key.getEncoded(), store.getKey("PTCAClient", "q1q1q1q1".toCharArray()).getEncoded());
		assertEquals(cert, store.getCertificate("PTCAClient"));
	}

	@Test
	void bothClientsPackTheirKeyWithTheCertificate() throws Exception {
		X509Certificate cert = TestCerts.selfSigned("CN=KilDong");
		OACService oac = new OACService();
		assertThrows(RuntimeException.class, () -> oac.makeEncodedPKCS10("CN=KilDong"));
		oac.makeKeyPair();
		assertPfxHolds(oac.getPFX(cert.getEncoded(), "q1q1q1q1".toCharArray()), oac.getPrivateKey(), cert);

		PTCAClientService client = new PTCAClientService();
		client.setKeyPairSpec("ECDSA", "secp384r1");
		client.setSignAlgo("SHA384withECDSA");
		client.generateKeyPair();
		assertTrue(client.generateEncodedPKCS10("CN=KilDong").length > 0);
		byte[] pfx = client.generateEncodedPFX(cert.getEncoded(), "q1q1q1q1".toCharArray());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(pfx), "q1q1q1q1".toCharArray());
		assertEquals("EC", store.getKey("PTCAClient", "q1q1q1q1".toCharArray()).getAlgorithm());
	}

	@Test
	void issuedCertificateFiles() throws Exception {
		X509Certificate cert = TestCerts.selfSigned("CN=Files");
		OACService.makeIssuedCertificateFile(dir.toString(), "a", cert, PBEPrivateKeyMaker.ENCODING.PEM);
		OACService.makeIssuedCertificateFile(dir.toString(), "b", cert.getEncoded(), PBEPrivateKeyMaker.ENCODING.DER);
		assertTrue(Files.readString(dir.resolve("a.PEM")).startsWith("-----BEGIN CERTIFICATE-----"));
		assertArrayEquals(cert.getEncoded(), Files.readAllBytes(dir.resolve("b.DER")));
	}

	@Test
	void encryptedKeysWrittenAndReturned() throws Exception {
		PrivateKey key = TestCerts.keyPair("EC").getPrivate();
		char[] password = "q1q1q1q1".toCharArray();
		String folder = dir.toString();
		assertEquals(0, OACService.makeIssuedCertificateKey(folder, "pem", password, key,
				PTEncryptedKey.PBEALG.id_aes128_CBC, PBEPrivateKeyMakerManager.PBESTYPE.PBES2, PBEPrivateKeyMaker.ENCODING.PEM));
		String pem = Files.readString(dir.resolve("pem_pem.key"));
		assertTrue(pem.startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"), pem);

		assertEquals(0, OACService.makeIssuedCertificateKey(folder, "der", password, key.getEncoded(),
				PTEncryptedKey.PBEALG.NID_pbeWithSHAAnd3_KeyTripleDES_CBC, "EC", PBEPrivateKeyMakerManager.PBESTYPE.PBES1,
				PBEPrivateKeyMaker.ENCODING.DER));
		assertArrayEquals(key.getEncoded(),
				new PTEncryptedKey().getDecryptedPrivateKeyByCIS(Files.readAllBytes(dir.resolve("der.key")), "q1q1q1q1"));

		byte[] der = OACService.getPBEPrivateKey(password, key, PTEncryptedKey.PBEALG.id_aes128_CBC,
				PBEPrivateKeyMakerManager.PBESTYPE.PBES2, PBEPrivateKeyMaker.ENCODING.DER);
		assertArrayEquals(key.getEncoded(), new PTEncryptedKey().getDecryptedPrivateKey(der, password));
		// A scheme that is not known makes no key and no file.
		assertNull(OACService.getPBEPrivateKey(password, key, 999, PBEPrivateKeyMakerManager.PBESTYPE.PBES1,
				PBEPrivateKeyMaker.ENCODING.DER));
		assertEquals(0, OACService.makeIssuedCertificateKey(folder, "none", password, key, 999,
				PBEPrivateKeyMakerManager.PBESTYPE.PBES1, PBEPrivateKeyMaker.ENCODING.DER));
		assertFalse(Files.exists(dir.resolve("none.key")));
	}
}
