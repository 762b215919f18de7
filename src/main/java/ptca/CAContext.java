package ptca;

import java.math.BigInteger;

/**
 * Define interface of CAContext. 
 *   - Certificate Inventory 
 * 	 - Encrypted Key Inventory
 */
public abstract class CAContext {

	public abstract byte[] getCACertificate();
	
	public abstract CACryptoSession getCryptoSession();
	
	/**
	 * Generate new certificate serial. 
	 */
	public abstract BigInteger issueNextCertificateSerial();
	
	/**
	 * Return current certificate serial.
	 */
	public abstract BigInteger issueCertificateSerial();
	
	/**
	 * Generate new CRL serial.
	 */
	public abstract BigInteger issueNextCRLSerial();
	
	/**
	 * Maps a policy id to its issue settings: signing algorithm, validity and extensions, as
	 * CertificateIssuePolicy defines them.
	 */
	public abstract CertificateIssuePolicy getIssuePolicy( CertificatePolicyID policyId );

}
