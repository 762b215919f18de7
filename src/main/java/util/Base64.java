package util;

/**
 * Base64 인코더. 줄바꿈 없이 한 줄로 인코딩한다 (flags 는 0 만 쓰인다).
 */
public class Base64 {

	public static byte[] encode(byte[] input, int flags) {
		return java.util.Base64.getEncoder().encode(input);
	}
}
