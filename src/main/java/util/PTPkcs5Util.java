/*
 * Encrypts bytes into Base64 text and decrypts such text back, using AES-128 in CBC mode with
 * PKCS#5 padding from Bouncy Castle. Both methods derive the key the same way, from SHA-256 over
 * the password joined with the SALT and IV constants, and both use the UTF-8 bytes of IV as the
 * CBC initialisation vector. Ciphertext from encrypt can therefore only be read by decrypt with
 * the same password and unchanged constants.
 */
package util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class PTPkcs5Util {
    
    /**
     * Its 16 ASCII characters give the 16-byte IV that AES-CBC requires; any other byte length
     * makes cipher init fail.
     */
    private static final String IV = "AAAAAAAAAAAAAAAA";
    private static final String SALT = "SALT_PLACEHOLDER";
    private static final int KEY_LENGTH = 32;
    
    	
	public static byte[] decrypt( String base64Data , String password ) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {	
			
		String pw = password + SALT + IV;
	        
		System.out.println( pw.length() );
	        // AES-128 key is the first 16 bytes of SHA-256(password + salt + iv)
	        MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
	        messageDigest.update( pw.getBytes( "UTF-8" ) );
	        byte[] digest = messageDigest.digest();
	        byte[] aeskey = new byte[16];
	        // The first 16 of the 32 digest bytes make the key, so the cipher runs as AES-128.
	        System.arraycopy(digest, 0, aeskey, 0, aeskey.length);
	        
		// Must run before getInstance with "BC"; adding an already-registered provider returns -1
		// and changes nothing, so repeat calls are harmless.
		Security.addProvider( new BouncyCastleProvider() );
		
	    byte[] encryptData = Base64.decode ( ( base64Data ).getBytes( "UTF-8" ) );   
		SecretKeySpec skeySpec = new SecretKeySpec( aeskey , "AES" );
		Cipher decryptCipher = Cipher.getInstance( "AES/CBC/PKCS5Padding", "BC" );
		decryptCipher.init( Cipher.DECRYPT_MODE , skeySpec , new IvParameterSpec( IV.getBytes("UTF-8") ) );	
		
		// A wrong password most often fails here with BadPaddingException, though it can also
		// return unrelated bytes.
		return decryptCipher.doFinal( encryptData );
	        
	}

	
	public static String encrypt( byte[] data , String password ) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException {
			
		String pw = password + SALT + IV;
        
	        System.out.println( pw.length() );
	        // AES-128 key is the first 16 bytes of SHA-256(password + salt + iv)
	        MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
	        messageDigest.update( pw.getBytes( "UTF-8" ) );
	        byte[] digest = messageDigest.digest();
	        byte[] aeskey = new byte[16];
	        System.arraycopy(digest, 0, aeskey, 0, aeskey.length);
	        
		Security.addProvider( new BouncyCastleProvider() );

		SecretKeySpec skeySpec = new SecretKeySpec( aeskey,"AES" );
		
		System.out.println( digest.length );

		Cipher encryptCipher = Cipher.getInstance( "AES/CBC/PKCS5Padding", "BC" );
		encryptCipher.init( Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec( IV.getBytes( "UTF-8" ) ) );
		
		// Padding always adds 1 to 16 bytes, so 20 input bytes become 32 ciphertext bytes and 44
		// Base64 characters.
		return new String ( Base64.encode( encryptCipher.doFinal( data ) ) , "UTF-8" );

	}
}
