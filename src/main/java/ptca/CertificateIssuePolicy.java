/*
 * Supplies the settings for issuing a certificate under one policy: signing algorithm, validity
 * window, subject base name and which extensions to include, with key usage as an int.
 */
package ptca;

import java.util.Date;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Define common properties of CertificateIssuePolicy.
 * 
 */
public interface CertificateIssuePolicy {
	
	public String getSignAlgo();
	
	public Date getNotBefore();
	
	public Date getNotAfter();
	
	public String getSubjectBaseName();
	
	public int ext_keyUsage();
	public KeyPurposeId[] ext_extendedKeyUsage();
	public String ext_CRLDistributionPoint();
	public boolean ext_subjectKeyIdentifier(); 
	public boolean ext_authorityKeyIdentifier();
}
