package common.key;

import java.security.PrivateKey;

/**
 * ECKCDSA 개인키 (PKCS#8 PrivateKeyInfo DER)
 */
public class EckcdsaPrivateKey extends EncodedKey implements PrivateKey {

	public EckcdsaPrivateKey(byte[] encoded) {
		super("ECKCDSA", "PKCS#8", encoded);
	}
}
