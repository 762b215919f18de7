package common.key;

import java.security.PublicKey;

/**
 * ECKCDSA 공개키 (SubjectPublicKeyInfo DER)
 */
public class EckcdsaPublicKey extends EncodedKey implements PublicKey {

	public EckcdsaPublicKey(byte[] encoded) {
		super("ECKCDSA", "X.509", encoded);
	}
}
