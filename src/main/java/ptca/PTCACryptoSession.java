/*
 * Signs and verifies data for the CA using either an in-memory key or an HSM, chosen by the
 * storage type passed at construction. In software mode, non-RSA keys whose algorithm maps to a
 * hash go through the native CisJna signer, and everything else goes through a JCA Signature from
 * the BC provider. In HSM mode, the key and a mapped algorithm name are handed to the HSM object
 * supplied by setHSM. Verification uses only the public key and ignores the storage type. Checked
 * exceptions are wrapped in RuntimeException, so callers only ever see unchecked ones.
 */
package ptca;

import com.penta.hsm.PentaHSM;

import common.cis.CisJna;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PTCACryptoSession implements CACryptoSession {
	PrivateKey privKey = null;
	PublicKey pubKey = null;
	/**
	 * 1 means the key is in memory and 2 means it is held by the HSM; any other value makes both
	 * sign methods return null.
	 */
	private int StorageType;
	private PentaHSM pentaHSM;

	/**
	 * Leaves privKey null, so only the verify methods have a key to work with.
	 */
	public PTCACryptoSession(PublicKey pubKey , int type) {
		this.pubKey = pubKey;
		StorageType = type;
	}
	
	public PTCACryptoSession(PrivateKey privKey, PublicKey pubKey, int type)
	{
		this.privKey = privKey;
		this.pubKey = pubKey;
		StorageType = type;	
	}
	
	@Override
	public void setHSM(PentaHSM pentaHSM) {
		this.pentaHSM = pentaHSM;
	}

	@Override
	public byte[] sign(String algo, byte[] plainText) {
		try{
			if(StorageType == 1){
				CisJna.HashAlgorithm hashAlgo = PTAlgorithmIdentifier.getHashAlgorithmName(algo);
				// RSA keys always take the JCA path. For other key types, the native signer is
				// used only when the algorithm name maps to a hash; otherwise the name is passed
				// to BC as is.
				if(hashAlgo != null && !pubKey.getAlgorithm().equals("RSA")){
					return CisJna.getInstance().sign(plainText, privKey.getEncoded(), pubKey.getEncoded(), hashAlgo);
				}
				else{
					Signature signer = Signature.getInstance(algo, "BC");
					signer.initSign(privKey);
					signer.update(plainText);
					return signer.sign();
				}
			}
			else if(StorageType == 2){
				System.out.println("*** HSM Sign***");
				// Here privKey is the handle fetched from the HSM key store, and the algorithm
				// name is translated for the HSM.
				return pentaHSM.sign(plainText, privKey, PTAlgorithmIdentifier.getSignAlgorithmName(algo));
			}
			else return null;
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

	@Override
	public byte[] sign(AlgorithmIdentifier algoId, byte[] plainText) {
		try{
			if(StorageType == 1){
				CisJna.HashAlgorithm hashAlgo;
				// A PSS identifier names no hash in its OID, so the hash is read from the hash
				// field of its RSASSA-PSS parameters.
				if(algoId.getAlgorithm().getId().equalsIgnoreCase(PKCSObjectIdentifiers.id_RSASSA_PSS.getId())){
					hashAlgo = PTAlgorithmIdentifier.getHashAlgorithmName(RSASSAPSSparams.getInstance(algoId.getParameters()).getHashAlgorithm().getAlgorithm().getId());
				}
				else{
					hashAlgo = PTAlgorithmIdentifier.getHashAlgorithmName(algoId.getAlgorithm().getId());
				}
				if(hashAlgo != null && !pubKey.getAlgorithm().equals("RSA")){
					return CisJna.getInstance().sign(plainText, privKey.getEncoded(), pubKey.getEncoded(), hashAlgo);
				}
				else{
					// The OID string itself serves as the JCA algorithm name, which BC accepts for
					// its registered signature OIDs.
					Signature signer = Signature.getInstance(algoId.getAlgorithm().getId(), "BC");
					// Under RSASSA-PSS the identifier's parameters give the hash, MGF1 and salt.
					if(algoId.getAlgorithm().equals(PKCSObjectIdentifiers.id_RSASSA_PSS)){
						AlgorithmParameters pssParams = AlgorithmParameters.getInstance("PSS", "BC");
						pssParams.init(algoId.getParameters().toASN1Primitive().getEncoded());
						signer.setParameter(pssParams.getParameterSpec(PSSParameterSpec.class));
					}
					signer.initSign(privKey);
					signer.update(plainText);
					return signer.sign();
				}
				
			}
			else if(StorageType == 2){
				System.out.println("*** HSM Sign***");
				return pentaHSM.sign(plainText, privKey, PTAlgorithmIdentifier.getSignAlgorithmName(algoId));
			}
			else return null;
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean verify(AlgorithmIdentifier algoId, byte[] plainText, byte[] signed) {
		try{
			CisJna.HashAlgorithm hashAlgo;
			if(algoId.getAlgorithm().getId().equalsIgnoreCase(PKCSObjectIdentifiers.id_RSASSA_PSS.getId())){
				hashAlgo = PTAlgorithmIdentifier.getHashAlgorithmName(RSASSAPSSparams.getInstance(algoId.getParameters()).getHashAlgorithm().getAlgorithm().getId());
			}
			else{
				hashAlgo = PTAlgorithmIdentifier.getHashAlgorithmName(algoId.getAlgorithm().getId());
			}
			// The OID string is used both as the JCA name and as the key for the NID lookup. Note
			// the argument order: the helper takes the signature before the plaintext.
			return verify(hashAlgo, algoId.getAlgorithm().toString(), signed, plainText);
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

	@Override
	public boolean verify(String algo, byte[] plainText, byte[] signed) {
		try{
			CisJna.HashAlgorithm hashAlgo = PTAlgorithmIdentifier.getHashAlgorithmName(algo);
			return verify(hashAlgo, algo, signed, plainText);
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Unlike sign, this ignores the key type, so an RSA key with a mapped hash is also verified
	 * natively. Only an unmapped algorithm falls back to BC.
	 */
	private boolean verify(CisJna.HashAlgorithm hashAlgo,String algo, byte[] signed, byte[] plainText) 
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		if(hashAlgo != null){
			return CisJna.getInstance().verify(signed, plainText, pubKey.getEncoded(), hashAlgo, 
					PTAlgorithmIdentifier.getCisNid(algo));
		}
		else{
			Signature signer = Signature.getInstance(algo, "BC");
			signer.initVerify(pubKey);
			signer.update(plainText);
			return signer.verify(signed);
		}
	}

}
