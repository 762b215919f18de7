/*
 * Checks key generation, key loading, signing and verifying for RSA, RSA-PSS, KCDSA1, ECDSA and
 * ECKCDSA, first through PTKeyPair, PTCACryptoSession, PTAlgorithmIdentifier and CertAndKeyUtil,
 * then directly on the CisJna native wrapper. Keys come from PTKeyPair.makeKeyPair by algorithm
 * and a size or curve name. Signatures are made and checked by a PTCACryptoSession built on the
 * pair. Algorithm names travel as AlgorithmIdentifier objects or OID strings. The static block
 * registers Bouncy Castle when the class loads, because several calls ask for the "BC" provider by
 * name.
 */
package common.cis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.junit.jupiter.api.Test;

import common.PTKeyPair;
import ptca.KcObjectIdentifiers;
import ptca.PTAlgorithmIdentifier;
import ptca.PTCACryptoSession;
import ptca.TestCerts;
import util.CertAndKeyUtil;

class CisJnaTest {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Fixed input for the signing tests; the negative checks compare it against copies with one
	 * letter or one bit changed.
	 */
	private static final byte[] MESSAGE = "to be signed".getBytes();

	/**
	 * Reads the algorithm OID from the public key's SubjectPublicKeyInfo encoding and maps it back
	 * to a name, so the test sees what the DER says rather than what the key object reports.
	 */
	private static String keyAlgorithm(KeyPair pair) throws Exception {
		return PTAlgorithmIdentifier.getKeyAlgorithmName(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded())
				.getAlgorithm().getAlgorithm().getId());
	}

	@Test
	void everyAlgorithmMakesAKeyPairThatLoadsBack() throws Exception {
		// Each row holds the algorithm passed to makeKeyPair, its key size or curve name, and the
		// key algorithm name expected back. That last name is also what CertAndKeyUtil takes to
		// rebuild keys, which is why ECDSA rows expect "EC".
		String[][] specs = { { "RSA", "1024", "RSA" }, { "RSAPSS", "1024", "RSAPSS" }, { "KCDSA1", "1024", "KCDSA1" },
				{ "ECDSA", "secp224r1", "EC" }, { "ECKCDSA", "secp256r1", "ECKCDSA" } };
		for (String[] spec : specs) {
			KeyPair pair = new PTKeyPair().makeKeyPair(spec[0], spec[1]);
			assertEquals(spec[2], keyAlgorithm(pair), spec[0]);
			// Rebuilding each half of the pair from its own encoding must give byte-identical DER.
			assertArrayEquals(pair.getPublic().getEncoded(),
					CertAndKeyUtil.BytearrayToPublicKey(pair.getPublic().getEncoded(), spec[2]).getEncoded(), spec[0]);
			assertArrayEquals(pair.getPrivate().getEncoded(),
					CertAndKeyUtil.BytearrayToPrivateKey(pair.getPrivate().getEncoded(), spec[2]).getEncoded(), spec[0]);
			// The private key object must report the same name as the OID read from the public
			// key.
			assertEquals(spec[2], pair.getPrivate().getAlgorithm());
		}
	}

	@Test
	void curvesAndParameterSizes() throws Exception {
		// A curve name the switch does not know gives P-256.
		ECPublicKey unknown = (ECPublicKey) new PTKeyPair().makeKeyPair("ECDSA", "prime192v1").getPublic();
		// The cast holds because the key's parameters come back as a Bouncy Castle named-curve
		// spec, which keeps the curve name.
		assertEquals("prime256v1", ((ECNamedCurveSpec) unknown.getParams()).getName());
		ECPublicKey p521 = (ECPublicKey) new PTKeyPair().makeKeyPair("ECDSA", "secp521r1").getPublic();
		// A 521-bit field shows that the largest curve is honoured rather than replaced by the
		// fallback.
		assertEquals(521, p521.getParams().getCurve().getField().getFieldSize());
		// KCDSA's q is 160 bits for a 1024-bit p, else 256.
		ASN1Sequence pqg = ASN1Sequence.getInstance(SubjectPublicKeyInfo.getInstance(
				new PTKeyPair().makeKeyPair("KCDSA1", "2048").getPublic().getEncoded()).getAlgorithm().getParameters());
		// Element 0 of the parameter sequence is p and element 1 is q; a 2048-bit request gives a
		// 2048-bit p and a 256-bit q.
		assertEquals(2048, ((org.bouncycastle.asn1.ASN1Integer) pqg.getObjectAt(0)).getValue().bitLength());
		assertEquals(256, ((org.bouncycastle.asn1.ASN1Integer) pqg.getObjectAt(1)).getValue().bitLength());
	}

	@Test
	void newPairsOnTheParametersOfAPublicKey() throws Exception {
		for (String algorithm : new String[] { "KCDSA1", "ECKCDSA" }) {
			// The first pair fixes the domain parameters: a 1024-bit KCDSA1 group or the secp224r1
			// curve.
			KeyPair first = new PTKeyPair().makeKeyPair(algorithm, algorithm.equals("KCDSA1") ? "1024" : "secp224r1");
			// Passing an encoded public key instead of a size makes the new pair reuse that key's
			// parameters.
			KeyPair second = new PTKeyPair().makeKeyPair(algorithm, first.getPublic().getEncoded());
			AlgorithmIdentifier a = SubjectPublicKeyInfo.getInstance(first.getPublic().getEncoded()).getAlgorithm();
			AlgorithmIdentifier b = SubjectPublicKeyInfo.getInstance(second.getPublic().getEncoded()).getAlgorithm();
			// Equal AlgorithmIdentifiers show the parameters carried over unchanged, and the
			// differing encodings show that a fresh key was drawn on them.
			assertEquals(a, b, algorithm);
			assertFalse(java.util.Arrays.equals(first.getPublic().getEncoded(), second.getPublic().getEncoded()));
			PTCACryptoSession session = new PTCACryptoSession(second.getPrivate(), second.getPublic(), 1);
			// The key algorithm's default signature name becomes an identifier. sign takes the
			// identifier and verify here takes its OID string, so both overloads must agree on one
			// signature.
			AlgorithmIdentifier signAlgo = PTAlgorithmIdentifier.getAlgorithmIdentifier(CertAndKeyUtil.getDefaultSignAlgo(algorithm));
			assertTrue(session.verify(signAlgo.getAlgorithm().getId(), MESSAGE, session.sign(signAlgo, MESSAGE)));
		}
	}

	@Test
	void nativeSignaturesVerifyAndRefuseAChangedMessage() throws Exception {
		String[][] specs = { { "KCDSA1", "1024", "SHA1withKCDSA1" }, { "ECKCDSA", "secp256r1", "SHA256withECKCDSA" },
				{ "ECKCDSA", "secp224r1", "SHA224withECKCDSA" }, { "RSAPSS", "1024", "SHA256withRSAPSS" },
				{ "RSAPSS", "1024", "SHA1withRSAPSS" }, { "KCDSA1", "1024", "SHA256withKCDSA1" } };
		// Checked before the loop, so a wrong name-to-OID mapping for the SHA-256 KCDSA1 row fails
		// on its own.
		assertEquals(KcObjectIdentifiers.kcdsa1WithSHA256,
				PTAlgorithmIdentifier.getAlgorithmIdentifier("SHA256withKCDSA1").getAlgorithm());
		for (String[] spec : specs) {
			KeyPair pair = new PTKeyPair().makeKeyPair(spec[0], spec[1]);
			PTCACryptoSession session = new PTCACryptoSession(pair.getPrivate(), pair.getPublic(), 1);
			AlgorithmIdentifier algorithm = PTAlgorithmIdentifier.getAlgorithmIdentifier(spec[2]);
			byte[] signature = session.sign(algorithm, MESSAGE);
			assertNotNull(signature, spec[2]);
			assertTrue(session.verify(algorithm, MESSAGE, signature), spec[2]);
			// The altered message differs only in the case of its last letter.
			assertFalse(session.verify(algorithm, "to be signeD".getBytes(), signature), spec[2]);
			byte[] changed = signature.clone();
			// Flipping the lowest bit of the last byte changes the signature value while keeping
			// its length.
			changed[changed.length - 1] ^= 1;
			assertFalse(session.verify(algorithm, MESSAGE, changed), spec[2]);
		}
	}

	@Test
	void kcdsaSignaturesStandAsRBitStringAndSInteger() throws Exception {
		KeyPair pair = new PTKeyPair().makeKeyPair("KCDSA1", "1024");
		// The identifier is built bare from the OID, with no parameters.
		byte[] signature = new PTCACryptoSession(pair.getPrivate(), pair.getPublic(), 1)
				.sign(new AlgorithmIdentifier(KcObjectIdentifiers.kcdsa1WithSHA1), MESSAGE);
		ASN1Sequence sequence = ASN1Sequence.getInstance(signature);
		// With SHA-1, r is a BIT STRING of 20 bytes, the length of one SHA-1 digest, and s must be
		// a positive INTEGER.
		assertEquals(20, DERBitString.getInstance(sequence.getObjectAt(0)).getBytes().length);
		assertTrue(((org.bouncycastle.asn1.ASN1Integer) sequence.getObjectAt(1)).getValue().signum() > 0);
	}

	@Test
	void bouncyCastleRsaSignatureVerifiesInTheInterfaceOrder() throws Exception {
		// The signature comes from Bouncy Castle's own Signature engine and the session holds only
		// the public key, so only verify is under test here.
		KeyPair pair = TestCerts.keyPair("RSA");
		for (String name : new String[] { "SHA256withRSA", "SHA1withRSA", "SHA512withRSA" }) {
			Signature signer = Signature.getInstance(name, "BC");
			signer.initSign(pair.getPrivate());
			signer.update(MESSAGE);
			byte[] signature = signer.sign();
			PTCACryptoSession session = new PTCACryptoSession(pair.getPublic(), 1);
			String oid = PTAlgorithmIdentifier.getAlgorithmIdentifier(name).getAlgorithm().getId();
			assertTrue(session.verify(oid, MESSAGE, signature), name);
			// Swapping message and signature must fail; this pins verify's argument order as
			// message first, signature second.
			assertFalse(session.verify(oid, signature, MESSAGE), name);
		}
		// An RSA key verifies PSS where the algorithm says so.
		Signature signer = Signature.getInstance("SHA256withRSAandMGF1", "BC");
		signer.initSign(pair.getPrivate());
		signer.update(MESSAGE);
		AlgorithmIdentifier pss = PTAlgorithmIdentifier.getAlgorithmIdentifier("SHA256withRSAPSS");
		// The key is an ordinary RSA key; the PSS identifier alone selects PSS verification of the
		// MGF1 signature.
		assertTrue(new PTCACryptoSession(pair.getPublic(), 1).verify(pss, MESSAGE, signer.sign()));
		// PSS over SHA-384 signs and checks under its own hash.
		AlgorithmIdentifier pss384 = PTAlgorithmIdentifier.getAlgorithmIdentifier("SHA384withRSAandMGF1");
		PTCACryptoSession session = new PTCACryptoSession(pair.getPrivate(), pair.getPublic(), 1);
		byte[] signature = session.sign(pss384, MESSAGE);
		assertTrue(session.verify(pss384, MESSAGE, signature));
		assertFalse(session.verify(pss384, signature, MESSAGE));
	}

	@Test
	void signAlgorithmNamesReadPssParametersOnlyUnderThePssOid() {
		// A plain PKCS#1 identifier with NULL parameters maps to the bare RSA name. A PSS
		// identifier built from a name maps back to that same name, hash included.
		assertEquals("SHA256withRSA", PTAlgorithmIdentifier.getSignAlgorithmName(
				new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)));
		assertEquals("SHA512withRSAPSS", PTAlgorithmIdentifier.getSignAlgorithmName(
				PTAlgorithmIdentifier.getAlgorithmIdentifier("SHA512withRSAPSS")));
	}

	@Test
	void cisKeysEncodeBareAndAsInfo() throws Exception {
		CisJna cis = CisJna.getInstance();
		CisParam param = cis.createParam(CisJna.PublicKeyAlgorithm.ECDSA, CisJna.EcCurve.BPP256R1);
		CisPublicKey pub = cis.createPublicKey(CisJna.PublicKeyAlgorithm.ECDSA);
		CisPrivateKey pri = cis.createPrivateKey(CisJna.PublicKeyAlgorithm.ECDSA);
		// generateKeyPair reports success as 0.
		assertEquals(0, cis.generateKeyPair(pri, pub, param));
		SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(pub.encodeInfo(param));
		// The bare public encoding must equal the BIT STRING content of the SubjectPublicKeyInfo
		// form.
		assertArrayEquals(info.getPublicKeyData().getBytes(), pub.encode());
		// 65 bytes fits an uncompressed point with 32-byte coordinates: 1 + 32 + 32.
		assertEquals(65, pub.encode().length);
		PrivateKeyInfo priInfo = PrivateKeyInfo.getInstance(pri.encodeInfo(pub, param));
		// Likewise, the bare private encoding equals the OCTET STRING inside PrivateKeyInfo; the
		// EC forms need the public key and parameters passed in.
		assertArrayEquals(priInfo.getPrivateKey().getOctets(), pri.encode(pub, param));
		cis.deleteParam(param);

		CisPublicKey rsaPub = cis.createPublicKey(CisJna.PublicKeyAlgorithm.RSA15);
		CisPrivateKey rsaPri = cis.createPrivateKey(CisJna.PublicKeyAlgorithm.RSA15);
		// RSA takes its modulus size directly instead of a parameter object.
		assertEquals(0, cis.generateKeyPair(rsaPri, rsaPub, 1024));
		assertArrayEquals(SubjectPublicKeyInfo.getInstance(rsaPub.encodeInfo()).getPublicKeyData().getBytes(), rsaPub.encode());
		// The RSA encoders need no extra arguments in either form.
		assertArrayEquals(PrivateKeyInfo.getInstance(rsaPri.encodeInfo()).getPrivateKey().getOctets(), rsaPri.encode());
		cis.deletePublicKey(rsaPub);
		cis.deletePrivateKey(rsaPri);
		// Parameter sizes that cannot be made are refused.
		assertEquals(null, cis.createParam(CisJna.PublicKeyAlgorithm.KCDSA, 100, 7));
	}
}
