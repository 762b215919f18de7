package common.key;

import java.security.PublicKey;

/**
 * KCDSA1 공개키 (SubjectPublicKeyInfo DER)
 */
public class Kcdsa1PublicKey extends EncodedKey implements PublicKey {

	public Kcdsa1PublicKey(byte[] encoded) {
		super("KCDSA1", "X.509", encoded);
	}
}
