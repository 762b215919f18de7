/*
 * Holds a native cis parameter pointer so CisPrivateKey can hand it to native calls.
 */
package common.cis;

import com.sun.jna.Pointer;

/**
 * cis 알고리즘 파라미터에 대한 래퍼
 */

public class CisParam {

	private Pointer cisContext;

	public CisParam(Pointer cisParam) {
		cisContext = cisParam;
	}

	public Pointer getCisContext() {
		return cisContext;
	}

	public byte[] getEncode() {
		return null;
	}

}
