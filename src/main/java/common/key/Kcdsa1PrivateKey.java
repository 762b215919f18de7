package common.key;

import java.security.PrivateKey;

/**
 * KCDSA1 개인키 (PKCS#8 PrivateKeyInfo DER)
 */
public class Kcdsa1PrivateKey extends EncodedKey implements PrivateKey {

	public Kcdsa1PrivateKey(byte[] encoded) {
		super("KCDSA1", "PKCS#8", encoded);
	}
}
