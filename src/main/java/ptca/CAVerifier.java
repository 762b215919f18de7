/*
 * Adapts a CACryptoSession to Bouncy Castle's ContentVerifier by collecting the signed content in
 * memory and deferring the check to the session's string-algorithm verify. The package-private
 * constructor limits creation to classes in ptca, and the buffer is never cleared, so each
 * instance checks one signature.
 */
package ptca;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentVerifier;

public class CAVerifier implements ContentVerifier {
	
	CACryptoSession cryptoSession = null;
	AlgorithmIdentifier algoId = null;
	ByteArrayOutputStream buffered = null;
	
	CAVerifier( CACryptoSession cryptoSession, AlgorithmIdentifier algoId ) {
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

	/**
	 * The buffered bytes are the data. The algorithm is passed as its OID string.
	 */
	public boolean verify(byte[] signature) {
		return cryptoSession.verify( algoId.getAlgorithm().getId(), buffered.toByteArray(), signature );
	}
}
