/*
 * Generates key pairs in the native library through the CisJna singleton and returns them as JCA
 * KeyPair objects. Each branch creates empty native public and private key objects, builds any
 * domain parameter object, generates the pair, encodes both keys, and rebuilds them as Java keys.
 * RSA and ECDSA keys are rebuilt through a Bouncy Castle KeyFactory, and the others through
 * CertAndKeyUtil. The native objects are deleted before returning, including on most failure
 * paths. The second overload takes its domain parameters from an existing public key's encoded
 * info. Failures and unknown algorithm names are reported by printing to standard output and
 * returning null.
 */
package common;

import common.cis.CisJna;
import common.cis.CisParam;
import common.cis.CisPrivateKey;
import common.cis.CisPublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import util.Base64;
import util.CertAndKeyUtil;

public class PTKeyPair {
	/**
	 * Curve names that keyPairDetail is compared against in the ECDSA and ECKCDSA branches.
	 */
	private static final String secp192r1 = "secp192r1";
	private static final String secp224r1 = "secp224r1";
	private static final String secp256r1 = "secp256r1";
	private static final String secp521r1 = "secp521r1";


	/**
	 * keyPairAlgo picks the branch; keyPairDetail is parsed as an integer for RSA, RSAPSS and
	 * KCDSA1 and matched as a curve name for ECDSA and ECKCDSA.
	 */
	public KeyPair makeKeyPair(String keyPairAlgo, String keyPairDetail) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
		// The "RSA" name uses the native RSA15 key type, and "RSAPSS" below uses the plain RSA
		// type.
		if ("RSA".equals(keyPairAlgo)) {

			CisPublicKey pubKey = CisJna.getInstance().createPublicKey(CisJna.PublicKeyAlgorithm.RSA15);
			if (pubKey == null) {
				System.out.println(" - [FAILED] createPublicKey() returns NULL");
				return null;
			}

			CisPrivateKey priKey = CisJna.getInstance().createPrivateKey(CisJna.PublicKeyAlgorithm.RSA15);
			if (priKey == null) {
				System.out.println(" - [FAILED] createPrivateKey() returns NULL");
				return null;
			}

			// A non-numeric keyPairDetail throws NumberFormatException here, after both native key
			// objects have been created.
			int genKeyResult = CisJna.getInstance().generateKeyPair(priKey, pubKey, Integer.parseInt(keyPairDetail));
			if (genKeyResult  != 0) {
				System.out.println(" - [FAILED] generateRsaKeyPair() returns " + genKeyResult);
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				return null;
			}
			// The encodings are read before the native keys are deleted, because the Java keys are
			// built only from these byte arrays.
			byte[] encodedPubKeyInfo = pubKey.encodeInfo();
			byte[] encodedPriKeyInfo = priKey.encodeInfo();

			// Prints the public key in Base64 to standard output on every successful generation.
			System.out.println("PubKey : "+new String(Base64.encode(encodedPubKeyInfo, 0)));

			EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPubKeyInfo);
			EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPriKeyInfo);

			// Requires the "BC" provider; if it is missing this throws NoSuchProviderException
			// after native key objects exist.
			KeyFactory kf = KeyFactory.getInstance("RSA", "BC");

			KeyPair rsaKeyPair = null;

			// A rejected encoding is printed and leaves rsaKeyPair null, so the method frees the
			// native objects and returns null.
			try {
				rsaKeyPair = new KeyPair(kf.generatePublic(publicKeySpec), kf.generatePrivate(privateKeySpec));
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}

			CisJna.getInstance().deletePublicKey(pubKey);
			CisJna.getInstance().deletePrivateKey(priKey);

			return rsaKeyPair;

		}else if ("RSAPSS".equals(keyPairAlgo)) {

			CisPublicKey pubKey = CisJna.getInstance().createPublicKey(CisJna.PublicKeyAlgorithm.RSA);
			if (pubKey == null) {
				System.out.println(" - [FAILED] createPublicKey() returns NULL");
				return null;
			}

			CisPrivateKey priKey = CisJna.getInstance().createPrivateKey(CisJna.PublicKeyAlgorithm.RSA);
			if (priKey == null) {
				System.out.println(" - [FAILED] createPrivateKey() returns NULL");
				return null;
			}

			int genKeyResult = CisJna.getInstance().generateKeyPair(priKey, pubKey, Integer.parseInt(keyPairDetail));
			if (genKeyResult  != 0) {
				System.out.println(" - [FAILED] generateRsaKeyPair() returns " + genKeyResult);
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				return null;
			}
			byte[] encodedPubKeyInfo = pubKey.encodeInfo();
			byte[] encodedPriKeyInfo = priKey.encodeInfo();

			System.out.println("PubKey : "+new String(Base64.encode(encodedPubKeyInfo, 0)));

			// The RSAPSS encodings are converted by CertAndKeyUtil under the "RSAPSS" name rather
			// than by a KeyFactory here.
			PrivateKey privateKey = CertAndKeyUtil.BytearrayToPrivateKey(encodedPriKeyInfo, "RSAPSS");
			PublicKey publicKey = CertAndKeyUtil.BytearrayToPublicKey(encodedPubKeyInfo, "RSAPSS");

			KeyPair rsaKeyPair = new KeyPair(publicKey, privateKey);

			CisJna.getInstance().deletePublicKey(pubKey);
			CisJna.getInstance().deletePrivateKey(priKey);

			return rsaKeyPair;
		}
		else if ("KCDSA1".equals(keyPairAlgo)) {
			CisPublicKey pubKey = CisJna.getInstance().createPublicKey(CisJna.PublicKeyAlgorithm.KCDSA);
			if (pubKey == null) {
				System.out.println(" - [FAILED] createPublicKey() returns NULL");
				return null;
			}

			CisPrivateKey priKey = CisJna.getInstance().createPrivateKey(CisJna.PublicKeyAlgorithm.KCDSA);
			if (priKey == null) {
				System.out.println(" - [FAILED] createPrivateKey() returns NULL");
				return null;
			}

			// q length: 160 bits for 1024-bit p, otherwise 256 bits
			int p = Integer.parseInt(keyPairDetail);
			int q;
			// For example, keyPairDetail "2048" gives p = 2048 and q = 256; only exactly 1024
			// gives q = 160.
			if (p == 1024) {
				q = 160;
			} else {
				q = 256;
			}
			// A null parameter object means generation cannot start, so only the two keys are
			// freed.
			CisParam kcdsaParam = CisJna.getInstance().createParam(CisJna.PublicKeyAlgorithm.KCDSA, p, q);
			if (kcdsaParam == null) {
				System.out.println(" - [FAILED] createParam() returns NULL");
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				return null;
			}

			int genKeyResult = CisJna.getInstance().generateKeyPair(priKey, pubKey, kcdsaParam);
			if (genKeyResult  != 0) {
				System.out.println(" - [FAILED] generateKeyPair() returns " + genKeyResult);
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				CisJna.getInstance().deleteParam(kcdsaParam);
				return null;
			}	
			// Both encodings are produced with the parameter object, so it stays alive until after
			// these calls.
			byte[] encodedPubKeyInfo = pubKey.encodeInfo(kcdsaParam);
			byte[] encodedPriKeyInfo = priKey.encodeInfo(kcdsaParam);

			System.out.println("PubKey : "+new String(Base64.encode(encodedPubKeyInfo, 0)));

			PrivateKey privateKey = CertAndKeyUtil.BytearrayToPrivateKey(encodedPriKeyInfo, "KCDSA1");
			PublicKey publicKey = CertAndKeyUtil.BytearrayToPublicKey(encodedPubKeyInfo, "KCDSA1");

			KeyPair kcdsaKeyPair = new KeyPair(publicKey, privateKey);


			CisJna.getInstance().deletePublicKey(pubKey);
			CisJna.getInstance().deletePrivateKey(priKey);
			CisJna.getInstance().deleteParam(kcdsaParam);

			return kcdsaKeyPair;

		} else if ("ECDSA".equals(keyPairAlgo)) {

			CisPublicKey pubKey = CisJna.getInstance().createPublicKey(CisJna.PublicKeyAlgorithm.ECDSA);
			if (pubKey == null) {
				System.out.println(" - [FAILED] createPublicKey() returns NULL");
				return null;
			}

			CisPrivateKey priKey = CisJna.getInstance().createPrivateKey(CisJna.PublicKeyAlgorithm.ECDSA);
			if (priKey == null) {
				System.out.println(" - [FAILED] createPrivateKey() returns NULL");
				return null;
			}

			CisJna.EcCurve ecCurve;
			// An unlisted name such as "secp384r1" falls back to P256, and a null keyPairDetail
			// throws NullPointerException in this switch.
			switch (keyPairDetail) {
				case secp192r1:
					ecCurve = CisJna.EcCurve.P192;
					break;
				case secp224r1:
					ecCurve = CisJna.EcCurve.P224;
					break;
				case secp256r1:
					ecCurve = CisJna.EcCurve.P256;
					break;
				case secp521r1:
					ecCurve = CisJna.EcCurve.P521;
					break;
				default:
					ecCurve = CisJna.EcCurve.P256;
			}

			CisParam ecParam = CisJna.getInstance().createParam(CisJna.PublicKeyAlgorithm.ECDSA, ecCurve);
			if (ecParam == null) {
				System.out.println(" - [FAILED] createParam() returns NULL");
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				return null;
			}

			int genKeyResult = CisJna.getInstance().generateKeyPair(priKey, pubKey, ecParam);
			if (genKeyResult  != 0) {
				System.out.println(" - [FAILED] generateEcKeyPair() returns " + genKeyResult);
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				CisJna.getInstance().deleteParam(ecParam);
				return null;
			}

			byte[] encodedPubKeyInfo = pubKey.encodeInfo(ecParam);
			// The private key encoding takes the public key as well as the curve parameters.
			byte[] encodedPriKeyInfo = priKey.encodeInfo(pubKey,ecParam);

			EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPubKeyInfo);
			EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPriKeyInfo);

			// Uses the "EC" factory from Bouncy Castle; an InvalidKeySpecException below is
			// printed and results in a null return after cleanup.
			KeyFactory kf = KeyFactory.getInstance("EC", "BC");

			KeyPair ecdsaKeyPair = null;

			try {
				ecdsaKeyPair = new KeyPair(kf.generatePublic(publicKeySpec), kf.generatePrivate(privateKeySpec));
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}

			// The native objects are freed only after the Java keys exist, because the encodings
			// above were taken from them.
			CisJna.getInstance().deletePublicKey(pubKey);
			CisJna.getInstance().deletePrivateKey(priKey);
			CisJna.getInstance().deleteParam(ecParam);

			return ecdsaKeyPair;

		}else if ("ECKCDSA".equals(keyPairAlgo)) {

			CisPublicKey pubKey = CisJna.getInstance().createPublicKey(CisJna.PublicKeyAlgorithm.ECKCDSA);
			if (pubKey == null) {
				System.out.println(" - [FAILED] createPublicKey() returns NULL");
				return null;
			}

			CisPrivateKey priKey = CisJna.getInstance().createPrivateKey(CisJna.PublicKeyAlgorithm.ECKCDSA);
			if (priKey == null) {
				System.out.println(" - [FAILED] createPrivateKey() returns NULL");
				return null;
			}

			CisJna.EcCurve ecCurve;
			switch (keyPairDetail) {
				case secp192r1:
					ecCurve = CisJna.EcCurve.P192;
					break;
				case secp224r1:
					ecCurve = CisJna.EcCurve.P224;
					break;
				case secp256r1:
					ecCurve = CisJna.EcCurve.P256;
					break;
				case secp521r1:
					ecCurve = CisJna.EcCurve.P521;
					break;
				default:
					ecCurve = CisJna.EcCurve.P256;
			}

			CisParam ecParam = CisJna.getInstance().createParam(CisJna.PublicKeyAlgorithm.ECKCDSA, ecCurve);
			if (ecParam == null) {
				System.out.println(" - [FAILED] createParam() returns NULL");
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				return null;
			}

			int genKeyResult = CisJna.getInstance().generateKeyPair(priKey, pubKey, ecParam);
			if (genKeyResult  != 0) {
				System.out.println(" - [FAILED] generateEcKeyPair() returns " + genKeyResult);
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				CisJna.getInstance().deleteParam(ecParam);
				return null;
			}

			byte[] encodedPubKeyInfo = pubKey.encodeInfo(ecParam);
			byte[] encodedPriKeyInfo = priKey.encodeInfo(pubKey,ecParam);

			PrivateKey privateKey = CertAndKeyUtil.BytearrayToPrivateKey(encodedPriKeyInfo, "ECKCDSA");
			PublicKey publicKey = CertAndKeyUtil.BytearrayToPublicKey(encodedPubKeyInfo, "ECKCDSA");
			KeyPair eckcdsaKeyPair = new KeyPair(publicKey, privateKey);

			CisJna.getInstance().deletePublicKey(pubKey);
			CisJna.getInstance().deletePrivateKey(priKey);
			CisJna.getInstance().deleteParam(ecParam);

			return eckcdsaKeyPair;
		}

		// Any other algorithm name, including null, returns null without touching the native
		// library.
		return null;
	}

	/**
	 * Generates a fresh KCDSA1 or ECKCDSA pair that uses the same domain parameters as
	 * publicKeyInfo; other names return null.
	 */
	public KeyPair makeKeyPair(String keyPairAlgo, byte[] publicKeyInfo) throws NoSuchAlgorithmException, NoSuchProviderException {
		if ("KCDSA1".equals(keyPairAlgo)) {
			CisPublicKey pubKey = CisJna.getInstance().createPublicKey(CisJna.PublicKeyAlgorithm.KCDSA);
			if (pubKey == null) {
				System.out.println(" - [FAILED] createPublicKey() returns NULL");
				return null;
			}

			CisPrivateKey priKey = CisJna.getInstance().createPrivateKey(CisJna.PublicKeyAlgorithm.KCDSA);
			if (priKey == null) {
				System.out.println(" - [FAILED] createPrivateKey() returns NULL");
				return null;
			}

			// A null publicKeyInfo frees the just-created key objects and returns null.
			if(publicKeyInfo == null){
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				return null;
			}

			// The parameter object is taken from the supplied public key info, so the new pair
			// shares that key's domain parameters.
			CisParam kcdsaParam = CisJna.getInstance().getParamFromPubKeyInfo(publicKeyInfo);
			int genKeyResult = CisJna.getInstance().generateKeyPair(priKey, pubKey, kcdsaParam);
			if (genKeyResult  != 0) {
				System.out.println(" - [FAILED] generateKeyPair() returns " + genKeyResult);
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				CisJna.getInstance().deleteParam(kcdsaParam);
				return null;
			}	
			byte[] encodedPubKeyInfo = pubKey.encodeInfo(kcdsaParam);
			byte[] encodedPriKeyInfo = priKey.encodeInfo(kcdsaParam);

			System.out.println("PubKey : "+new String(Base64.encode(encodedPubKeyInfo, 0)));

			PrivateKey privateKey = CertAndKeyUtil.BytearrayToPrivateKey(encodedPriKeyInfo, "KCDSA1");
			PublicKey publicKey = CertAndKeyUtil.BytearrayToPublicKey(encodedPubKeyInfo, "KCDSA1");
			KeyPair kcdsaKeyPair = new KeyPair(publicKey, privateKey);

			CisJna.getInstance().deletePublicKey(pubKey);
			CisJna.getInstance().deletePrivateKey(priKey);
			CisJna.getInstance().deleteParam(kcdsaParam);

			return kcdsaKeyPair;
		}else if ("ECKCDSA".equals(keyPairAlgo)) {

			CisPublicKey pubKey = CisJna.getInstance().createPublicKey(CisJna.PublicKeyAlgorithm.ECKCDSA);
			if (pubKey == null) {
				System.out.println(" - [FAILED] createPublicKey() returns NULL");
				return null;
			}

			CisPrivateKey priKey = CisJna.getInstance().createPrivateKey(CisJna.PublicKeyAlgorithm.ECKCDSA);
			if (priKey == null) {
				System.out.println(" - [FAILED] createPrivateKey() returns NULL");
				return null;
			}

			if(publicKeyInfo == null){
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				return null;
			}

			// The same parameter lookup works for the elliptic-curve branch, and the result is
			// freed on both the failure and success paths.
			CisParam ecParam  = CisJna.getInstance().getParamFromPubKeyInfo(publicKeyInfo);

			int genKeyResult = CisJna.getInstance().generateKeyPair(priKey, pubKey, ecParam);
			if (genKeyResult  != 0) {
				System.out.println(" - [FAILED] generateEcKeyPair() returns " + genKeyResult);
				CisJna.getInstance().deletePublicKey(pubKey);
				CisJna.getInstance().deletePrivateKey(priKey);
				CisJna.getInstance().deleteParam(ecParam);
				return null;
			}

			byte[] encodedPubKeyInfo = pubKey.encodeInfo(ecParam);
			byte[] encodedPriKeyInfo = priKey.encodeInfo(pubKey,ecParam);

			PrivateKey privateKey = CertAndKeyUtil.BytearrayToPrivateKey(encodedPriKeyInfo, "ECKCDSA");
			PublicKey publicKey = CertAndKeyUtil.BytearrayToPublicKey(encodedPubKeyInfo, "ECKCDSA");
			KeyPair eckcdsaKeyPair = new KeyPair(publicKey, privateKey);

			CisJna.getInstance().deletePublicKey(pubKey);
			CisJna.getInstance().deletePrivateKey(priKey);
			CisJna.getInstance().deleteParam(ecParam);

			return eckcdsaKeyPair;
		}

		return null;
	}
}
