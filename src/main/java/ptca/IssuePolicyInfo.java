/*
 * A mutable holder for the policy values used when a certificate is issued: the subject name parts
 * (LDAP DN, organizational unit, organization, country code), the validity, the key usage as an
 * int, the extended key usage purposes, the signing algorithm name, and two flags for the key
 * identifier extensions. The class only stores and returns values, with no validation or
 * derivation. A fresh instance has validity and keyUsage at 0, both identifier flags at true, and
 * every other field null. The setters store the given array reference directly.
 */
package ptca;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * 인증서 발급시 정책 정보
 */
public class IssuePolicyInfo {
	
	private
		String ldapDN;
	
	private
		String organizationalUnit;
	
	private
		String organization;
	
	private
		String countryCode;
	
	private 
		int validity = 0;
	
	private 
		int keyUsage = 0;
	
	private
		KeyPurposeId[] extendedKeyUsage;
	
	/**
	 * This flag and the authority flag below start as true, while the other fields start at zero
	 * or null.
	 */
	private
		boolean subjectKeyIdentifier = true;
	
	private 
		boolean authorityKeyIdentifier = true;
	
	private
		String signAlgo;
	
	public
		String getSignAlgo() {
			return signAlgo;
		}

	public void
		setSignAlgo(String signAlgo) {
			this.signAlgo = signAlgo;
		}
		
	public String
		getLdapDN() {
			return ldapDN;
		}

	public void
		setLdapDN(String ldapDN) {
			this.ldapDN = ldapDN;
		}

	public String
		getOrganizationalUnit() {
			return organizationalUnit;
		}

	public void
		setOrganizationalUnit(String organizationalUnit) {
			this.organizationalUnit = organizationalUnit;
		}

	public String
		getOrganization() {
			return organization;
		}

	public void
		setOrganization(String organization) {
			this.organization = organization;
		}

	public String
		getCountryCode() {
			return countryCode;
		}

	public void
		setCountryCode(String countryCode) {
			this.countryCode = countryCode;
		}

	public int
		getValidity() {
			return validity;
		}

	public void
		setValidity(int validity) {
			this.validity = validity;
		}
	
	public void
		setKeyUsage(int keyUsage) {
			this.keyUsage = keyUsage;
		}

	public int
		getKeyUsage() {
			return keyUsage;
		}

	public KeyPurposeId[]
		getExtendedKeyUsage() {
			// Returns the stored array itself, so a change made by the caller is seen by this
			// object.
			return extendedKeyUsage;
		}

	public void
		setExtendedKeyUsage(KeyPurposeId[] extendedKeyUsage) {
			this.extendedKeyUsage = extendedKeyUsage;
		}

	public boolean
		getSubjectKeyIdentifier() {
			return subjectKeyIdentifier;
		}

	public void
		setSubjectKeyIdentifier(boolean subjectKeyIdentifier) {
			this.subjectKeyIdentifier = subjectKeyIdentifier;
		}

	public boolean
		getAuthorityKeyIdentifier() {
			return authorityKeyIdentifier;
		}

	public void
		setAuthorityKeyIdentifier(boolean authorityKeyIdentifier) {
			this.authorityKeyIdentifier = authorityKeyIdentifier;
		}
	
}
