package ptca;

/**
 * 인증서 정보 (CertificateService.getCertificateInfo 의 결과)
 */
public class CertificateInfo {

	private String version;
	private String serialNumber;
	private String sigAlgorithm;
	private String sigHashAlgorithm;
	private String issuer;
	private String issuedDate;
	private String expiredDate;
	private String subject;
	private String publicKey;
	private String publicKeyParam;
	private String authorityKeyIdentifier;
	private String authorityInfoAccess;
	private String subjectKeyIdentifier;
	private String crlDP;
	private String keyUsage;
	private String extKeyUsage;
	private String basicConstraints;
	private String fingerPrintAlgorithm;
	private String fingerPrint;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSigAlgorithm() {
		return sigAlgorithm;
	}

	public void setSigAlgorithm(String sigAlgorithm) {
		this.sigAlgorithm = sigAlgorithm;
	}

	public String getSigHashAlgorithm() {
		return sigHashAlgorithm;
	}

	public void setSigHashAlgorithm(String sigHashAlgorithm) {
		this.sigHashAlgorithm = sigHashAlgorithm;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getIssuedDate() {
		return issuedDate;
	}

	public void setIssuedDate(String issuedDate) {
		this.issuedDate = issuedDate;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPublicKeyParam() {
		return publicKeyParam;
	}

	public void setPublicKeyParam(String publicKeyParam) {
		this.publicKeyParam = publicKeyParam;
	}

	public String getAuthorityKeyIdentifier() {
		return authorityKeyIdentifier;
	}

	public void setAuthorityKeyIdentifier(String authorityKeyIdentifier) {
		this.authorityKeyIdentifier = authorityKeyIdentifier;
	}

	public String getAuthorityInfoAccess() {
		return authorityInfoAccess;
	}

	public void setAuthorityInfoAccess(String authorityInfoAccess) {
		this.authorityInfoAccess = authorityInfoAccess;
	}

	public String getSubjectKeyIdentifier() {
		return subjectKeyIdentifier;
	}

	public void setSubjectKeyIdentifier(String subjectKeyIdentifier) {
		this.subjectKeyIdentifier = subjectKeyIdentifier;
	}

	public String getCrlDP() {
		return crlDP;
	}

	public void setCrlDP(String crlDP) {
		this.crlDP = crlDP;
	}

	public String getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(String keyUsage) {
		this.keyUsage = keyUsage;
	}

	public String getExtKeyUsage() {
		return extKeyUsage;
	}

	public void setExtKeyUsage(String extKeyUsage) {
		this.extKeyUsage = extKeyUsage;
	}

	public String getBasicConstraints() {
		return basicConstraints;
	}

	public void setBasicConstraints(String basicConstraints) {
		this.basicConstraints = basicConstraints;
	}

	public String getFingerPrintAlgorithm() {
		return fingerPrintAlgorithm;
	}

	public void setFingerPrintAlgorithm(String fingerPrintAlgorithm) {
		this.fingerPrintAlgorithm = fingerPrintAlgorithm;
	}

	public String getFingerPrint() {
		return fingerPrint;
	}

	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}
}
