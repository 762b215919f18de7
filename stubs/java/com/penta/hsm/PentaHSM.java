/*
 * Stand-in for the PentaHSM hardware security module client. No device is reached: keys imported
 * under an alias are kept in memory, per HSM type, for the life of the JVM, and sign makes a real
 * signature with java.security.Signature. Any PIN is accepted.
 */
package com.penta.hsm;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class PentaHSM {
	private static final Map<String, Map<String, KeyStore.PrivateKeyEntry>> STORES = new HashMap<>();
	private final Map<String, KeyStore.PrivateKeyEntry> store;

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
			store.put(alias, new KeyStore.PrivateKeyEntry(privateKey, new Certificate[] { certificate }));
		}
		return true;
	}

	public PrivateKey getPrivateKey(String alias) {
		synchronized (store) {
			KeyStore.PrivateKeyEntry entry = store.get(alias);
			return entry == null ? null : entry.getPrivateKey();
		}
	}

	public PublicKey getPublicKey(String alias) {
		synchronized (store) {
			KeyStore.PrivateKeyEntry entry = store.get(alias);
			return entry == null ? null : entry.getCertificate().getPublicKey();
		}
	}

	public byte[] sign(byte[] data, PrivateKey privateKey, String signAlgorithmName) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(signAlgorithmName, "BC");
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}
}
