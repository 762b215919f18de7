package common.key;

import java.security.Key;

/**
 * 인코딩된 바이트(SubjectPublicKeyInfo 또는 PKCS#8 DER)를 그대로 담는 키.
 * 서명은 PTCACryptoSession 이 이 바이트를 cis 라이브러리에 넘겨서 한다.
 */
abstract class EncodedKey implements Key {
	private final String algorithm;
	private final String format;
	private final byte[] encoded;

	EncodedKey(String algorithm, String format, byte[] encoded) {
		this.algorithm = algorithm;
		this.format = format;
		this.encoded = encoded.clone();
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return format;
	}

	public byte[] getEncoded() {
		return encoded.clone();
	}
}
