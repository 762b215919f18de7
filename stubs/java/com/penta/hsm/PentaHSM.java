/*
 * Stand-in for the PentaHSM hardware security module client. No device is reached: keys imported
 * under an alias are kept in memory, per HSM type, for the life of the JVM, and sign makes a real
 * signature with java.security.Signature. Any PIN is accepted.
 */
package com.penta.hsm;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.HashMap;
import java.util.Map;

public class PentaHSM {
	private static final Map<String, Map<String, Map.Entry<PrivateKey, X509Certificate>>> STORES = new HashMap<>();
	private final Map<String, Map.Entry<PrivateKey, X509Certificate>> store;

	public PentaHSM(String hsmType) {
		synchronized (STORES) {
			store = STORES.computeIfAbsent(hsmType, type -> new HashMap<>());
		}
	}

	public void login(String pin) {
	}

	public void LoadKeyStore() {
	}

	public boolean ImportCertandKey(String alias, X509Certificate certificate, PrivateKey privateKey) {
		synchronized (store) {
			store.put(alias, Map.entry(privateKey, certificate));
		}
		return true;
	}

	public PrivateKey getPrivateKey(String alias) {
		synchronized (store) {
			Map.Entry<PrivateKey, X509Certificate> entry = store.get(alias);
			return entry == null ? null : entry.getKey();
		}
	}

	public PublicKey getPublicKey(String alias) {
		synchronized (store) {
			Map.Entry<PrivateKey, X509Certificate> entry = store.get(alias);
			return entry == null ? null : entry.getValue().getPublicKey();
		}
	}

	public byte[] sign(byte[] data, PrivateKey privateKey, String signAlgorithmName) throws GeneralSecurityException {
		Signature signature;
		if (signAlgorithmName.endsWith("withRSAPSS")) {
			// SHA*withRSAPSS: PSS over that hash, MGF1 over the same hash, salt 20, trailer 1. The
			// key is read from its PKCS#8 bytes, so RSA and RSASSA-PSS keys both sign.
			String hash = signAlgorithmName.substring(0, signAlgorithmName.indexOf("with")).replace("SHA", "SHA-");
			signature = Signature.getInstance("RSASSA-PSS", "BC");
			signature.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), 20, PSSParameterSpec.TRAILER_FIELD_BC));
			privateKey = KeyFactory.getInstance("RSA", "BC").generatePrivate(new PKCS8EncodedKeySpec(privateKey.getEncoded()));
		} else {
			signature = Signature.getInstance(signAlgorithmName, "BC");
		}
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}
}
