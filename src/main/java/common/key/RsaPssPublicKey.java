package common.key;

import java.security.PublicKey;

/**
 * RSAPSS 공개키 (SubjectPublicKeyInfo DER)
 */
public class RsaPssPublicKey extends EncodedKey implements PublicKey {

	public RsaPssPublicKey(byte[] encoded) {
		super("RSAPSS", "X.509", encoded);
	}
}
