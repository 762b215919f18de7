/*
 * Adapts a CACryptoSession to Bouncy Castle's ContentSigner: the builder writes the to-be-signed
 * bytes into an in-memory buffer, and getSignature passes everything buffered so far with the
 * fixed algorithm identifier to the session's sign.
 */
package ptca;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

public class CASigner implements ContentSigner {
	
	private CACryptoSession cryptoSession = null;
	private AlgorithmIdentifier algoId = null;
	/**
	 * Nothing clears this buffer, so each instance suits one signature.
	 */
	private ByteArrayOutputStream buffered = null;
	
	public CASigner(  
			CACryptoSession cryptoSession, 
			AlgorithmIdentifier algoId ) 
	{
		this.cryptoSession = cryptoSession;
		this.algoId = algoId;
		this.buffered = new ByteArrayOutputStream();
	}
	
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algoId;
	}

	public OutputStream getOutputStream() {
		return buffered;
	}
	
	public byte[] getSignature() {
		
		return cryptoSession.sign( algoId, buffered.toByteArray() );
	}

}
