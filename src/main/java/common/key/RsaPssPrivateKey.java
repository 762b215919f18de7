package common.key;

import java.security.PrivateKey;

/**
 * RSAPSS 개인키 (PKCS#8 PrivateKeyInfo DER)
 */
public class RsaPssPrivateKey extends EncodedKey implements PrivateKey {

	public RsaPssPrivateKey(byte[] encoded) {
		super("RSAPSS", "PKCS#8", encoded);
	}
}
