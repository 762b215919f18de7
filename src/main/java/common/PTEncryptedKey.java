/*
 * Turns a private key into password-encrypted PKCS#8 bytes and decrypts such bytes back to the
 * plain encoded key. Encryption with code id_aes128_CBC runs in Bouncy Castle, while the other
 * PBEALG codes go to the native library through the CisJna singleton. Decryption tries Bouncy
 * Castle first and falls back to the native library when Bouncy Castle cannot read the data or the
 * key. Both Bouncy Castle paths name the "BC" provider, so it must already be registered with the
 * JCA.
 */
package common;

import common.cis.CisJna;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PTEncryptedKey {
	/**
	 * Integer codes accepted by getEncryptedPrivateKey; 208 and 399 each appear under two names,
	 * so either name of a pair selects the same algorithm.
	 */
	public interface PBEALG { 
		public static final int id_aes128_CBC = 1;
		public static final int NID_pbeWithMD2AndDES_CBC = 59;
		public static final int NID_pbeWithMD2AndRC2_CBC = 61;
		public static final int NID_pbeWithMD5AndDES_CBC = 60;
		public static final int NID_pbeWithMD5AndRC2_CBC = 62;
		public static final int NID_pbeWithSHA1AndDES_CBC = 63;
		public static final int NID_pbeWithSHA1AndRC2_CBC = 64;
		public static final int NID_seedCBCwithSHA1 = 208;
		public static final int NID_seedCBCWithSHA256 = 399;
		public static final int NID_pbeWithSHAAnd3_KeyTripleDES_CBC = 86;
		public static final int NID_pbeWithSHAAnd2_KeyTripleDES_CBC = 87;
		public static final int NID_pbeWithSHAAnd128BitRC2_CBC = 88;
		public static final int NID_pbewithSHAAnd40BitRC2_CBC = 89;
		public static final int NID_pbeWithSHA1AndSEED_CBC = 208;
		public static final int NID_pbeWithSHA256AndSEED_CBC = 399;
	}
	
	/**
	 * Returns the encoded encrypted key for a recognised pbeAlg, or null for any other code; the
	 * password is read but never cleared.
	 */
	public byte[] getEncryptedPrivateKey(PrivateKey privateKey, char[] password, int pbeAlg) throws OperatorCreationException, IOException
	{
		PKCS8EncryptedPrivateKeyInfoBuilder endEntityKeyBuilder = null;
		PKCS8EncryptedPrivateKeyInfo endEntityEncryptedKey = null;
		
		
		// Only code 1 is encrypted here in Java; every other recognised code is handed to the
		// native library with the key's own getEncoded() bytes.
		if( pbeAlg == PBEALG.id_aes128_CBC )
		{
			ASN1ObjectIdentifier objId = NISTObjectIdentifiers.id_aes128_CBC;
			
			endEntityKeyBuilder = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(privateKey);
			JcePKCSPBEOutputEncryptorBuilder endEntityEncryptorBuilder = new JcePKCSPBEOutputEncryptorBuilder(objId);						
			// 2000 key-derivation iterations; a reader of the output takes the count from the
			// encoded parameters.
			endEntityEncryptorBuilder.setIterationCount(2000);
			// Fails with OperatorCreationException if the "BC" provider is not registered.
			endEntityEncryptedKey = endEntityKeyBuilder.build(endEntityEncryptorBuilder.setProvider("BC").build(password));
			return endEntityEncryptedKey.getEncoded();
		}else if( pbeAlg == PBEALG.NID_pbeWithMD2AndDES_CBC || pbeAlg == PBEALG.NID_pbeWithMD2AndRC2_CBC ||
				  pbeAlg == PBEALG.NID_pbeWithMD5AndDES_CBC || pbeAlg == PBEALG.NID_pbeWithMD5AndRC2_CBC ||
				  pbeAlg == PBEALG.NID_pbeWithSHA1AndDES_CBC || pbeAlg == PBEALG.NID_pbeWithSHA1AndRC2_CBC ||
				  pbeAlg == PBEALG.NID_seedCBCwithSHA1 || pbeAlg == PBEALG.NID_seedCBCWithSHA256 ||
				  pbeAlg == PBEALG.NID_pbeWithSHAAnd3_KeyTripleDES_CBC || 
				  pbeAlg == PBEALG.NID_pbeWithSHAAnd2_KeyTripleDES_CBC ||
				  pbeAlg == PBEALG.NID_pbeWithSHAAnd128BitRC2_CBC || pbeAlg == PBEALG.NID_pbewithSHAAnd40BitRC2_CBC ||
				  pbeAlg == PBEALG.NID_pbeWithSHA1AndSEED_CBC || pbeAlg == PBEALG.NID_pbeWithSHA256AndSEED_CBC	)
		{
			// The native call takes the password as a String rather than a char array.
			String strPassword = new String(password, 0, password.length);
			return CisJna.getInstance().getEPKI(privateKey.getEncoded(), strPassword, pbeAlg);
			
		}else{
			// An unrecognised code gives null rather than an exception, so callers must check the
			// result.
			return null;
		}
	}
	
	
	/**
	 * Returns the PKCS#8 encoding of the decrypted key; a wrong password ends in Bouncy Castle's
	 * exception unless the native library succeeds.
	 */
	public byte[] getDecryptedPrivateKey(byte[] encryptedPrivateKey, char[] password) throws IOException, PKCSException  
	{
		PrivateKey 					privateKey   = null;
		PrivateKeyInfo 				privateKeyInfo 		 = null;
		PKCS8EncryptedPrivateKeyInfo endEntityEncryptedKey = null;
		JcePKCSPBEInputDecryptorProviderBuilder endEntityDecryptorBuilder    = null;
 
		// Throws IOException when the bytes do not parse as EncryptedPrivateKeyInfo, before any
		// fallback is tried.
		endEntityEncryptedKey = new PKCS8EncryptedPrivateKeyInfo(encryptedPrivateKey);
		endEntityDecryptorBuilder = new JcePKCSPBEInputDecryptorProviderBuilder();	 
		try {
			privateKeyInfo = endEntityEncryptedKey.decryptPrivateKeyInfo(endEntityDecryptorBuilder.setProvider("BC").build(password));
			privateKey = new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(privateKeyInfo);
		} catch (PKCSException | PEMException e) {
			// BC reads neither the MD2 and RC2 PBES1 schemes nor KCDSA and EC-KCDSA keys, which the
			// native library does; a wrong password fails in both, with BC's exception.
			byte[] decrypted = getDecryptedPrivateKeyByCIS(encryptedPrivateKey, new String(password, 0, password.length));
			if (decrypted == null)
				throw e;
			return decrypted;
		}

		// A null key from the converter also goes to the native path, and that result is returned
		// as is, even when it is null.
		if(privateKey == null){
			String strPassword = new String(password, 0, password.length);
			return getDecryptedPrivateKeyByCIS( encryptedPrivateKey, strPassword);
		}else{
			return privateKey.getEncoded();
		}

	}
	
	/**
	 * Only delegates to the native getPKI; the password is passed as a String.
	 */
	public byte[] getDecryptedPrivateKeyByCIS(byte[] encryptedPrivateKey, String password) throws IOException, PKCSException  
	{
 
		return CisJna.getInstance().getPKI(encryptedPrivateKey, password );
	}
	
}
