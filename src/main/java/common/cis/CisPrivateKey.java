/*
 * Wraps a native cis private key pointer and routes every encoding or encryption request to the
 * CisJna singleton, passing the stored pointer along with pointers taken from CisPublicKey and
 * CisParam wrappers.
 */
package common.cis;

import com.sun.jna.Pointer;

/**
 * cis 개인키의 래퍼
 */

public class CisPrivateKey {

	private Pointer cisContext;

	public CisPrivateKey(Pointer cisPriKey) {
		cisContext = cisPriKey;
	}

	public Pointer getCisContext() {
		return cisContext;
	}

	public byte[] encode() {
		return CisJna.getInstance().encodePrivateKey(cisContext);
	}

	/**
	 * Passes null where a parameter pointer would go; the overload below supplies one from a
	 * CisParam.
	 */
	public byte[] encodeInfo() {
		return CisJna.getInstance().encodePrivateKeyInfo(cisContext, null);
	}
	public byte[] encodeInfo(CisParam param) {
		return CisJna.getInstance().encodePrivateKeyInfo(cisContext, param.getCisContext());
	}
	public byte[] encrypt(String passwd, Integer pbeEncAlg) {
		return CisJna.getInstance().getEncryptedPrivateKeyInfo(cisContext, passwd, pbeEncAlg);
	}

	/**
	 * EC variants call getCisContext on both the public key and parameter wrappers, so neither
	 * argument may be null.
	 */
	public byte[] encode(CisPublicKey pubKey, CisParam param) {
		return CisJna.getInstance().encodeEcPrivateKey(cisContext, pubKey.getCisContext(), param.getCisContext());
	}
	public byte[] encodeInfo(CisPublicKey pubKey, CisParam param) {
		return CisJna.getInstance().encodeEcPrivateKeyInfo(cisContext, pubKey.getCisContext(), param.getCisContext());
	}
	public byte[] encrypt(CisPublicKey pubKey, CisParam param, String passwd, Integer pbeEncAlg) {
		return CisJna.getInstance().getEncryptedEcPrivateKeyInfo(cisContext, pubKey.getCisContext(), param.getCisContext(), passwd, pbeEncAlg);
	}
}
