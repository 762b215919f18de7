/*
 * Exercises CertAndKeyUtil, PentaUtil and PTPkcs5Util with round trips and fixed inputs. It covers
 * key bytes loaded back by algorithm name, the default signature algorithm for each key type,
 * subject attributes read from a TestCerts certificate, escaping and reversing of DN values, and
 * password-based encryption and decryption.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.BadPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import common.key.Kcdsa1PrivateKey;
import common.key.Kcdsa1PublicKey;
import ptca.TestCerts;

class UtilTest {

	@Test
	void keysLoadBackByAlgorithmName() throws Exception {
		// If TestCerts has already registered BC, adding it again has no effect, because
		// Security.addProvider skips a provider name that is already installed.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = generator.generateKeyPair();
		byte[] pub = pair.getPublic().getEncoded();
		byte[] pri = pair.getPrivate().getEncoded();

		// The EC keys must come back with byte-identical encodings, X.509 for the public key and
		// PKCS#8 for the private key.
		assertArrayEquals(pub, CertAndKeyUtil.BytearrayToPublicKey(pub, "EC").getEncoded());
		assertArrayEquals(pri, CertAndKeyUtil.BytearrayToPrivateKey(pri, "EC").getEncoded());
		// KCDSA1, ECKCDSA and RSAPSS keys keep their bytes and name their algorithm.
		assertInstanceOf(Kcdsa1PublicKey.class, CertAndKeyUtil.BytearrayToPublicKey(pub, "kcdsa1"));
		assertInstanceOf(Kcdsa1PrivateKey.class, CertAndKeyUtil.BytearrayToPrivateKey(pri, "KCDSA1"));
		assertEquals("RSAPSS", CertAndKeyUtil.BytearrayToPublicKey(pub, "RSAPSS").getAlgorithm());
		assertArrayEquals(pri, CertAndKeyUtil.BytearrayToPrivateKey(pri, "ECKCDSA").getEncoded());
		// A key that does not parse under the named algorithm gives null.
		assertNull(CertAndKeyUtil.BytearrayToPublicKey(pub, "RSA"));
		assertNull(CertAndKeyUtil.BytearrayToPrivateKey(pri, "RSA"));
	}

	@Test
	void defaultSignAlgorithmFollowsTheKey() {
		assertEquals("SHA256withRSA", CertAndKeyUtil.getDefaultSignAlgo("RSA"));
		assertEquals("SHA256withECDSA", CertAndKeyUtil.getDefaultSignAlgo("EC"));
		// EC and ECDSA share one default.
		assertEquals("SHA256withECDSA", CertAndKeyUtil.getDefaultSignAlgo("ECDSA"));
		assertEquals("SHA1withKCDSA1", CertAndKeyUtil.getDefaultSignAlgo("KCDSA1"));
		assertEquals("SHA256withRSAPSS", CertAndKeyUtil.getDefaultSignAlgo("RSAPSS"));
		assertEquals("SHA256withECKCDSA", CertAndKeyUtil.getDefaultSignAlgo("ECKCDSA"));
		// A key algorithm with no mapping yields an empty string rather than null or an exception.
		assertEquals("", CertAndKeyUtil.getDefaultSignAlgo("DSA"));
	}

	@Test
	void subjectPartsAreReadFromTheCertificate() throws Exception {
		// Parsing the DER bytes back through an input stream makes the test cover
		// BytearrayToX509Certificate as well.
		X509Certificate cert = CertAndKeyUtil.BytearrayToX509Certificate(new ByteArrayInputStream(
				TestCerts.selfSigned("CN=Hong,OU=dev,OU=pki,O=Example,L=Seoul,C=KR").getEncoded()));
		assertEquals("Hong", CertAndKeyUtil.getCertCN(cert));
		// The two OU values come out in the reverse of their order in the DN string, joined by a
		// comma.
		assertEquals("pki,dev", CertAndKeyUtil.getCertOU(cert));
		assertEquals("Example", CertAndKeyUtil.getCertO(cert));
		assertEquals("Seoul", CertAndKeyUtil.getCertL(cert));
		assertEquals("KR", CertAndKeyUtil.getCertC(cert));
		// The name has no DC attribute, so the getter returns null rather than an empty string.
		assertNull(CertAndKeyUtil.getCertDC(cert));
		// getDN keeps the attribute order of the DN but lowercases the attribute names.
		assertEquals("cn=Hong,ou=dev,ou=pki,o=Example,l=Seoul,c=KR", CertAndKeyUtil.getDN(cert.getSubjectX500Principal()));
		// Bytes that do not form a certificate yield null rather than a thrown exception.
		assertNull(CertAndKeyUtil.BytearrayToX509Certificate(new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
	}

	@Test
	void pentaUtilEscapesAndReversesValues() {
		// Comma, equals sign and backslash are each escaped with a backslash.
		assertEquals("a\\,b\\=c\\\\", PentaUtil.checkSpecialCharacter("a,b=c\\"));
		assertNull(PentaUtil.checkSpecialCharacter(null));
		// Values are split on commas, trimmed, listed last to first, and each given the prefix.
		assertEquals("ou=third,ou=second,ou=first", PentaUtil.getTokenizer("first, second ,third", "ou="));
		// Values are escaped as they are prefixed, so a plus sign also gains a backslash.
		assertEquals("o=a\\+b", PentaUtil.getTokenizer("a+b", "o="));
		// Empty input gives empty output, not a lone prefix.
		assertEquals("", PentaUtil.getTokenizer("", "o="));
	}

	@Test
	void pkcs5UtilDecryptsWhatItEncrypts() throws Exception {
		// The non-ASCII text checks that bytes outside the ASCII range survive the round trip.
		byte[] data = "비밀 데이터".getBytes("UTF-8");
		// encrypt returns a String, and decrypt takes that String back together with the password.
		String encrypted = PTPkcs5Util.encrypt(data, "password");
		assertArrayEquals(data, PTPkcs5Util.decrypt(encrypted, "password"));
		// A wrong password derives a different key, so the padding check during decryption fails
		// with BadPaddingException.
		assertThrows(BadPaddingException.class, () -> PTPkcs5Util.decrypt(encrypted, "wrong"));
	}
}
