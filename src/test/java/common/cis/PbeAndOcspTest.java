package common.cis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import common.PTEncryptedKey;
import common.PTKeyPair;
import ptca.TestCerts;

class PbeAndOcspTest {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private static final int[] PBE_ALGORITHMS = { PTEncryptedKey.PBEALG.NID_pbeWithMD2AndDES_CBC,
			PTEncryptedKey.PBEALG.NID_pbeWithMD5AndDES_CBC, PTEncryptedKey.PBEALG.NID_pbeWithMD2AndRC2_CBC,
			PTEncryptedKey.PBEALG.NID_pbeWithMD5AndRC2_CBC, PTEncryptedKey.PBEALG.NID_pbeWithSHA1AndDES_CBC,
			PTEncryptedKey.PBEALG.NID_pbeWithSHA1AndRC2_CBC, PTEncryptedKey.PBEALG.NID_pbeWithSHAAnd3_KeyTripleDES_CBC,
			PTEncryptedKey.PBEALG.NID_pbeWithSHAAnd2_KeyTripleDES_CBC, PTEncryptedKey.PBEALG.NID_pbeWithSHAAnd128BitRC2_CBC,
			PTEncryptedKey.PBEALG.NID_pbewithSHAAnd40BitRC2_CBC, PTEncryptedKey.PBEALG.NID_seedCBCwithSHA1,
			PTEncryptedKey.PBEALG.NID_seedCBCWithSHA256 };

	private static boolean givesKeyBack(byte[] encrypted, String password, PrivateKey key) {
		try {
			return Arrays.equals(key.getEncoded(), new PTEncryptedKey().getDecryptedPrivateKeyByCIS(encrypted, password));
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void everySchemeEncryptsAndDecryptsEachKeyKind() throws Exception {
		String[][] specs = { { "RSA", "1024" }, { "ECDSA", "secp256r1" }, { "KCDSA1", "1024" } };
		for (String[] spec : specs) {
			PrivateKey key = new PTKeyPair().makeKeyPair(spec[0], spec[1]).getPrivate();
			for (int pbe : PBE_ALGORITHMS) {
				byte[] encrypted = new PTEncryptedKey().getEncryptedPrivateKey(key, "q1w2e3".toCharArray(), pbe);
				assertTrue(givesKeyBack(encrypted, "q1w2e3", key), spec[0] + " " + pbe);
				assertFalse(givesKeyBack(encrypted, "q1w2e4", key), spec[0] + " " + pbe);
			}
		}
	}

	@Test
	void pkcs12AndPbes1EncodingsReadInBouncyCastle() throws Exception {
		PrivateKey key = TestCerts.keyPair("EC").getPrivate();
		char[] password = "q1w2e3".toCharArray();
		for (int pbe : new int[] { PTEncryptedKey.PBEALG.NID_pbeWithSHAAnd3_KeyTripleDES_CBC,
				PTEncryptedKey.PBEALG.NID_pbeWithSHA1AndDES_CBC }) {
			byte[] encrypted = new PTEncryptedKey().getEncryptedPrivateKey(key, password, pbe);
			assertArrayEquals(key.getEncoded(), new PTEncryptedKey().getDecryptedPrivateKey(encrypted, password));
		}
	}

	@Test
	void ocspResponseVerifiesWithItsNonceOnly() throws Exception {
		KeyPair keys = TestCerts.keyPair("EC");
		X509Certificate responder = TestCerts.selfSigned("CN=OCSP Responder,C=KR", keys);
		X509CertificateHolder holder = new JcaX509CertificateHolder(responder);
		char[] nonce = "nonce-0123456789".toCharArray();
		byte[] nonceBytes = new String(nonce).getBytes("US-ASCII");

		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=OCSP Responder,C=KR")));
		builder.addResponse(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				holder, BigInteger.TEN), CertificateStatus.GOOD);
		builder.setResponseExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
				new DEROctetString(nonceBytes).getEncoded())));
		byte[] response = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
				new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()),
				new X509CertificateHolder[] { holder }, new Date())).getEncoded();

		CisJna cis = CisJna.getInstance();
		assertTrue(cis.verifyOCSP(response, nonce));
		assertFalse(cis.verifyOCSP(response, "nonce-0123456780".toCharArray()));
		// The same nonce changed in the response: its signature no longer holds.
		byte[] changed = response.clone();
		for (int i = 0; i + nonceBytes.length <= changed.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(changed, i, i + nonceBytes.length), nonceBytes))
				changed[i + nonceBytes.length - 1] = '0';
		}
		assertFalse(cis.verifyOCSP(changed, "nonce-0123456780".toCharArray()));
		// A response with no basic response in it.
		assertFalse(cis.verifyOCSP(new OCSPRespBuilder().build(OCSPRespBuilder.UNAUTHORIZED, null).getEncoded(), nonce));
	}
}
