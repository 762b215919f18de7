/*
 * Test helper that makes Bouncy Castle key pairs and self-signed certificates. keyPair picks the
 * curve or key size from the algorithm name. selfSigned uses one pair as both subject and issuer
 * key, with serial 10, one-day validity, keyCertSign and cRLSign key usage, and an LDAP CRL
 * distribution point.
 */
package ptca;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import common.CertificateBuilder;

/**
 * Key pairs and certificates for the tests, made without the native library.
 */
public class TestCerts {
	static {
		// Registering in the static initializer makes the BC provider available before any
		// getInstance call that names it.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static KeyPair keyPair(String algorithm) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "BC");
		// EC gets the secp256r1 curve, and every other name gets a 2048-bit key size.
		if (algorithm.equals("EC"))
			generator.initialize(new ECGenParameterSpec("secp256r1"));
		else
			generator.initialize(2048);
		return generator.generateKeyPair();
	}

	public static X509Certificate selfSigned(String dn) throws Exception {
		return selfSigned(dn, keyPair("EC"));
	}

	public static X509Certificate selfSigned(String dn, KeyPair pair) throws Exception {
		// The signature algorithm follows the key: SHA256withECDSA for EC keys, SHA256withRSA
		// otherwise. The same DN is set as both subject and issuer.
		return new CertificateBuilder(dn).setRoot(true).setSerialNumber(BigInteger.TEN)
				.setNotBefore(new Date()).setNotAfter(new Date(System.currentTimeMillis() + 86400000L))
				.setSubjectPublicKey(pair.getPublic()).setIssuer(dn).setIssuerPublicKey(pair.getPublic())
				.setKeyUsage(new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
				.setCrlDp("ldap://localhost/cn=crl,c=kr")
				.build(new JcaContentSignerBuilder(pair.getPublic().getAlgorithm().equals("EC")
						? "SHA256withECDSA" : "SHA256withRSA").build(pair.getPrivate()), 0, true, false);
	}
}
