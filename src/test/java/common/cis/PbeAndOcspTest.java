/*
 * Tests password-based encryption of private keys and the checking of OCSP responses.
 * PTEncryptedKey encrypts a key under one of twelve PBE schemes and decrypts it either in Java or
 * through the CisJna native library. The tests run every scheme against three key kinds, with
 * right and wrong passwords, and also check random salting. For OCSP, helpers build a signed
 * response with Bouncy Castle and, where needed, a responder certificate issued by a CA.
 * CisJna.verifyOCSP must accept a response only with the matching nonce and a signer that is the
 * trusted certificate or holds its OCSP-signing delegation.
 */
package common.cis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.junit.jupiter.api.Test;

import common.PTEncryptedKey;
import common.PTKeyPair;
import ptca.TestCerts;

class PbeAndOcspTest {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * The twelve PBE schemes the tests sweep, from the MD2 and MD5 DES and RC2 variants through
	 * the PKCS#12 triple-DES and RC2 schemes to the two SEED schemes.
	 */
	private static final int[] PBE_ALGORITHMS = { PTEncryptedKey.PBEALG.NID_pbeWithMD2AndDES_CBC,
			PTEncryptedKey.PBEALG.NID_pbeWithMD5AndDES_CBC, PTEncryptedKey.PBEALG.NID_pbeWithMD2AndRC2_CBC,
			PTEncryptedKey.PBEALG.NID_pbeWithMD5AndRC2_CBC, PTEncryptedKey.PBEALG.NID_pbeWithSHA1AndDES_CBC,
			PTEncryptedKey.PBEALG.NID_pbeWithSHA1AndRC2_CBC, PTEncryptedKey.PBEALG.NID_pbeWithSHAAnd3_KeyTripleDES_CBC,
			PTEncryptedKey.PBEALG.NID_pbeWithSHAAnd2_KeyTripleDES_CBC, PTEncryptedKey.PBEALG.NID_pbeWithSHAAnd128BitRC2_CBC,
			PTEncryptedKey.PBEALG.NID_pbewithSHAAnd40BitRC2_CBC, PTEncryptedKey.PBEALG.NID_seedCBCwithSHA1,
			PTEncryptedKey.PBEALG.NID_seedCBCWithSHA256 };

	/**
	 * Any exception counts as failure. A wrong password therefore passes the negative check
	 * whether the native call throws, returns null or returns other bytes.
	 */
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
				// Encryption takes the password as char[]; the native decryption takes it as a
				// String.
				byte[] encrypted = new PTEncryptedKey().getEncryptedPrivateKey(key, "q1w2e3".toCharArray(), pbe);
				assertTrue(givesKeyBack(encrypted, "q1w2e3", key), spec[0] + " " + pbe);
				// The wrong password differs only in its last character.
				assertFalse(givesKeyBack(encrypted, "q1w2e4", key), spec[0] + " " + pbe);
				// What BC does not read, the native library does.
				assertArrayEquals(key.getEncoded(), new PTEncryptedKey().getDecryptedPrivateKey(encrypted,
						"q1w2e3".toCharArray()), spec[0] + " " + pbe);
			}
		}
	}

	@Test
	void eachNativeEncryptionHasItsOwnSaltAndAFailureGivesNull() throws Exception {
		byte[] key = TestCerts.keyPair("EC").getPrivate().getEncoded();
		CisJna cis = CisJna.getInstance();
		// Two encryptions of the same key under the same password and scheme must differ, so each
		// call has to draw its own salt.
		byte[] first = cis.getEPKI(key, "q1w2e3", PTEncryptedKey.PBEALG.NID_pbeWithSHA1AndDES_CBC);
		byte[] second = cis.getEPKI(key, "q1w2e3", PTEncryptedKey.PBEALG.NID_pbeWithSHA1AndDES_CBC);
		assertFalse(Arrays.equals(first, second));
		// Decryption returns the exact PKCS#8 bytes that went in.
		assertArrayEquals(key, cis.getPKI(second, "q1w2e3"));
		// The native path reports a wrong password as null, not as an exception.
		assertNull(cis.getPKI(first, "q1w2e4"));
		// Bytes that are not a key give null from encryption as well.
		assertNull(cis.getEPKI(new byte[] { 1, 2, 3 }, "q1w2e3", PTEncryptedKey.PBEALG.NID_pbeWithSHA1AndDES_CBC));
		// The Java path, by contrast, throws PKCSException on the wrong password.
		assertThrows(PKCSException.class, () -> new PTEncryptedKey().getDecryptedPrivateKey(first, "q1w2e4".toCharArray()));
	}

	@Test
	void pkcs12AndPbes1EncodingsReadInBouncyCastle() throws Exception {
		PrivateKey key = TestCerts.keyPair("EC").getPrivate();
		char[] password = "q1w2e3".toCharArray();
		// One PKCS#12 scheme and one PBES1 scheme, both decrypted here through
		// getDecryptedPrivateKey.
		for (int pbe : new int[] { PTEncryptedKey.PBEALG.NID_pbeWithSHAAnd3_KeyTripleDES_CBC,
				PTEncryptedKey.PBEALG.NID_pbeWithSHA1AndDES_CBC }) {
			byte[] encrypted = new PTEncryptedKey().getEncryptedPrivateKey(key, password, pbe);
			assertArrayEquals(key.getEncoded(), new PTEncryptedKey().getDecryptedPrivateKey(encrypted, password));
		}
	}

	/**
	 * Builds a DER OCSPResponse with status SUCCESSFUL whose basic response names the responder by
	 * subject. It reports GOOD for serial 10 under a SHA-1 CertificateID whose issuer is the
	 * responder certificate, and carries the nonce as an OCTET STRING inside the extension value.
	 * The response is signed with SHA256withECDSA by keys, so those keys must be EC, and it
	 * carries the responder certificate.
	 */
	private static byte[] ocspResponse(KeyPair keys, X509Certificate responder, byte[] nonceBytes) throws Exception {
		X509CertificateHolder holder = new JcaX509CertificateHolder(responder);
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(holder.getSubject()));
		builder.addResponse(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				holder, BigInteger.TEN), CertificateStatus.GOOD);
		builder.setResponseExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
				new DEROctetString(nonceBytes).getEncoded())));
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
				new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()),
				new X509CertificateHolder[] { holder }, new Date())).getEncoded();
	}

	/**
	 * Issues a certificate for the subject's key under the CA, with serial 2 and a fixed subject
	 * name. It is valid from one minute back (60000 ms) to one day ahead (86400000 ms) and has a
	 * non-critical extended key usage holding only the given purpose.
	 */
	private static X509Certificate issued(KeyPair ca, X509Certificate caCert, KeyPair subject, KeyPurposeId purpose)
			throws Exception {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, BigInteger.TWO,
				new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 86400000L),
				new X500Name("CN=Delegated Responder,C=KR"), subject.getPublic());
		builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(ca.getPrivate())));
	}

	@Test
	void ocspResponseVerifiesWithItsNonceOnly() throws Exception {
		KeyPair keys = TestCerts.keyPair("EC");
		X509Certificate responder = TestCerts.selfSigned("CN=OCSP Responder,C=KR", keys);
		char[] nonce = "nonce-0123456789".toCharArray();
		// The nonce reaches verifyOCSP as chars and the response as their ASCII bytes, so both
		// sides hold the same 16 bytes.
		byte[] nonceBytes = new String(nonce).getBytes("US-ASCII");
		byte[] response = ocspResponse(keys, responder, nonceBytes);
		// The responder's own self-signed certificate is the trust anchor.
		byte[] trusted = responder.getEncoded();

		CisJna cis = CisJna.getInstance();
		assertTrue(cis.verifyOCSP(response, nonce, trusted));
		// A nonce that differs only in its last digit must fail.
		assertFalse(cis.verifyOCSP(response, "nonce-0123456780".toCharArray(), trusted));
		// The same nonce changed in the response: its signature no longer holds.
		byte[] changed = response.clone();
		// The loop keeps scanning after a match, so every copy of the nonce in the DER gets its
		// last byte set to '0' and now equals the second nonce.
		for (int i = 0; i + nonceBytes.length <= changed.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(changed, i, i + nonceBytes.length), nonceBytes))
				changed[i + nonceBytes.length - 1] = '0';
		}
		assertFalse(cis.verifyOCSP(changed, "nonce-0123456780".toCharArray(), trusted));
		// A response with no basic response in it.
		assertFalse(cis.verifyOCSP(new OCSPRespBuilder().build(OCSPRespBuilder.UNAUTHORIZED, null).getEncoded(), nonce,
				trusted));
	}

	@Test
	void ocspResponderMustBeTheTrustedCertificateOrItsOcspSigner() throws Exception {
		KeyPair caKeys = TestCerts.keyPair("EC"), responderKeys = TestCerts.keyPair("EC");
		X509Certificate ca = TestCerts.selfSigned("CN=OCSP CA,C=KR", caKeys);
		char[] nonce = "nonce-0123456789".toCharArray();
		byte[] nonceBytes = new String(nonce).getBytes("US-ASCII");
		byte[] trusted = ca.getEncoded();
		CisJna cis = CisJna.getInstance();
		// A response signed by a certificate it carries itself, which nobody trusts.
		X509Certificate forged = TestCerts.selfSigned("CN=OCSP CA,C=KR", responderKeys);
		// The forged certificate copies the CA's subject name but holds another key, so a name
		// match alone must not be enough.
		assertFalse(cis.verifyOCSP(ocspResponse(responderKeys, forged, nonceBytes), nonce, trusted));
		// A responder that the trusted CA made for OCSP signing, and one that it made for another use.
		X509Certificate delegated = issued(caKeys, ca, responderKeys, KeyPurposeId.id_kp_OCSPSigning);
		// The signing key is the responder's, not the CA's, so acceptance rests on the delegated
		// certificate carried in the response.
		assertTrue(cis.verifyOCSP(ocspResponse(responderKeys, delegated, nonceBytes), nonce, trusted));
		X509Certificate client = issued(caKeys, ca, responderKeys, KeyPurposeId.id_kp_clientAuth);
		// Only the extended key usage differs from the accepted case.
		assertFalse(cis.verifyOCSP(ocspResponse(responderKeys, client, nonceBytes), nonce, trusted));
	}
}
