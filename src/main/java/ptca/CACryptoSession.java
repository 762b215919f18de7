/*
 * Defines the signing and verifying operations of a CA key session, each taking the algorithm as a
 * name string or an AlgorithmIdentifier, plus attaching an HSM.
 */
package ptca;

import com.penta.hsm.PentaHSM;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Define CryptoSession of CA.
 * 
 */
public interface CACryptoSession {
	
	public void setHSM(PentaHSM pentaHSM);
	
	/**
	 * Parameters SHOULDN'T BE NULL.
	 */
	public byte[] sign( String algo, byte[] data );
	public byte[] sign( AlgorithmIdentifier algo, byte[] data );
	
	public boolean verify( String algo, byte[] data, byte[] signature );
	public boolean verify( AlgorithmIdentifier algo, byte[] data, byte[] signature );
}
