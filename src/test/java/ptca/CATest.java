/*
 * Drives the CA classes end to end: root and subordinate CA certificates, end-entity certificates
 * issued from PKCS#10 requests, and CRLs. Each runs in storage type 1, where CA private keys move
 * as encoded byte arrays, and in type 2, where callers pass an HSM label and no key bytes. Every
 * output is parsed with Bouncy Castle's certificate factory and checked through the JCA:
 * signatures verify under the issuer key, names, serials and extensions match the policy, and a
 * three-level chain validates under PKIX. The root and policy helpers fix the common setup, and
 * the last test runs CAExample and reads its printed summary.
 */
package ptca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.junit.jupiter.api.Test;

import center.OACService;
import center.PTCAClientService;

class CATest {
	/**
	 * LDAP distribution point shared by the root and policy helpers and most CA and CRL calls.
	 */
	private static final String CRLDP = "ldap://localhost:389/cn=dp1,c=kr";
	/**
	 * Fixed once when the class loads, so every CRL is made with the same pair of dates; TOMORROW
	 * adds 86400000 ms, one day.
	 */
	private static final Date NOW = new Date();
	private static final Date TOMORROW = new Date(NOW.getTime() + 86400000L);

	/**
	 * Both parsers ask for the "BC" provider by name, so Bouncy Castle must already be registered
	 * when they run.
	 */
	static X509Certificate parse(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(der));
	}

	static X509CRL parseCrl(byte[] der) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509", "BC").generateCRL(new ByteArrayInputStream(der));
	}

	/**
	 * Builds a root CA of the given storage type in the required order: key algorithm and detail
	 * (size or curve), signing algorithm, key pair, then the self-signed certificate with serial 1
	 * and CRLDP. Success is asserted, so a failed root stops the test at once. Skipping
	 * makeKeyPair makes the certificate step throw, as the keyless case in the first test shows.
	 */
	static CACertificateService root(int type, String hsmType, String dn, String algo, String detail, String signAlgo)
			throws Exception {
		CACertificateService ca = new CACertificateService(type, "0000", hsmType);
		ca.setKeyPairSpec(algo, detail);
		ca.setSignAlgo(signAlgo);
		ca.makeKeyPair();
		assertTrue(ca.makeRootCACertificate(dn, 10, BigInteger.ONE, CRLDP, true));
		return ca;
	}

	/**
	 * Issue policy shared by the issuing and CRL tests. The unit string holds two units separated
	 * by a comma, which appear as two OU entries in issued subjects. Tests pass an empty signAlgo
	 * where signing follows the CA key's own algorithm.
	 */
	static IssuePolicyInfo policy(String signAlgo) {
		IssuePolicyInfo policy = new IssuePolicyInfo();
		policy.setSignAlgo(signAlgo);
		policy.setOrganizationalUnit("users, people");
		policy.setOrganization("Example");
		policy.setCountryCode("KR");
		policy.setValidity(30);
		policy.setKeyUsage(KeyUsage.digitalSignature);
		policy.setExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth });
		policy.setLdapDN(CRLDP);
		return policy;
	}

	@Test
	void rootAndSubCaInBothStorageTypes() throws Exception {
		// Runs once per storage type, with a distinct HSM label for each pass.
		for (int type = 1; type <= 2; type++) {
			String hsm = "hsm-ca-" + type;
			CACertificateService root = root(type, hsm, "CN=Root " + type + ",O=Example,C=KR", "ECDSA", "secp256r1", "SHA256withECDSA");
			X509Certificate rootCert = parse(root.getCACertificate());
			// The root verifies under its own public key, so it is self-signed.
			rootCert.verify(rootCert.getPublicKey());
			// getBasicConstraints returns Integer.MAX_VALUE for a CA with no path length limit.
			assertEquals(Integer.MAX_VALUE, rootCert.getBasicConstraints());
			assertTrue(rootCert.getCriticalExtensionOIDs().contains(Extension.keyUsage.getId()));

			// The sub CA makes its key pair without a setKeyPairSpec call, unlike the root.
			CACertificateService sub = new CACertificateService(type, "0000", hsm);
			sub.setSignAlgo("SHA256withECDSA");
			sub.makeKeyPair();
			// Type 1 hands over the root's private key bytes; type 2 passes null and shares the
			// root's HSM label.
			assertTrue(sub.makeCACertificate("CN=Sub " + type + ",O=Example,C=KR", 5, BigInteger.TWO, root.getCACertificate(),
					type == 1 ? root.getCAPrivateKeyArray() : null, CRLDP, 1, true, true));
			X509Certificate subCert = parse(sub.getCACertificate());
			subCert.verify(rootCert.getPublicKey());
			assertEquals(rootCert.getSubjectX500Principal(), subCert.getIssuerX500Principal());
			// The path length argument 1 appears as basic constraints 1.
			assertEquals(1, subCert.getBasicConstraints());
			assertNotNull(subCert.getExtensionValue(Extension.authorityKeyIdentifier.getId()));
			assertNotNull(subCert.getExtensionValue(Extension.cRLDistributionPoints.getId()));
			// The private key object and its byte-array form encode identically.
			assertArrayEquals(sub.getCAPrivateKey().getEncoded(), sub.getCAPrivateKeyArray());
		}
		// Making a root certificate before any key pair throws a RuntimeException.
		assertThrows(RuntimeException.class, () -> new CACertificateService(1, null, null)
				.makeRootCACertificate("CN=No Key", 1, BigInteger.ONE, null, false));
	}

	@Test
	void issuesFromRequestsWithASoftwareKeyAndWithTheHsm() throws Exception {
		CACertificateService root = root(1, null, "CN=Issuing Root,O=Example,C=KR", "ECDSA", "secp256r1", "SHA256withECDSA");
		// Software issuance uses the CA certificate and key bytes, serial 500 and the ECDSA
		// policy.
		CertificateService service = new CertificateService(root.getCACertificate(), root.getCAPrivateKeyArray(),
				BigInteger.valueOf(500), policy("SHA256withECDSA"));
		OACService client = new OACService();
		client.addAttribute("1.2.410.200004.10.1.1.3", new byte[] { 1, 2, 3 });
		client.makeKeyPair();
		// The request carries O=Ignored, which the policy's organization replaces.
		byte[] request = client.makeEncodedPKCS10("CN=KilDong,O=Ignored");
		X509Certificate issued = parse(service.issueCertificate(request));
		issued.verify(parse(root.getCACertificate()).getPublicKey());
		// CN comes from the request; both OU values, O and C come from the policy.
		assertEquals("CN=KilDong,OU=people,OU=users,O=Example,C=KR", issued.getSubjectX500Principal().getName());
		assertEquals(BigInteger.valueOf(500), issued.getSerialNumber());
		assertEquals(client.getPublicKey(), issued.getPublicKey());
		// Index 0 of the key usage array is digitalSignature, the one usage the policy sets.
		assertTrue(issued.getKeyUsage()[0]);
		assertEquals(Arrays.asList(KeyPurposeId.id_kp_clientAuth.getId()), issued.getExtendedKeyUsage());
		for (String oid : new String[] { Extension.authorityKeyIdentifier.getId(), Extension.subjectKeyIdentifier.getId(),
				Extension.cRLDistributionPoints.getId() })
			assertNotNull(issued.getExtensionValue(oid), oid);

		// An empty organizational unit leaves no separator behind.
		IssuePolicyInfo noUnit = policy("SHA256withECDSA");
		// Only the unit changes, and the same request is issued again under serial 1.
		noUnit.setOrganizationalUnit("");
		assertEquals("CN=KilDong,O=Example,C=KR", parse(new CertificateService(root.getCACertificate(),
				root.getCAPrivateKeyArray(), BigInteger.ONE, noUnit).issueCertificate(request)).getSubjectX500Principal().getName());

		// A request whose signature does not verify is refused.
		byte[] forged = request.clone();
		// A PKCS#10 request ends with its signature, so flipping a bit five bytes from the end
		// breaks the signature while the DER still parses, giving SignatureException.
		forged[forged.length - 5] ^= 1;
		assertThrows(SignatureException.class, () -> service.issueCertificate(forged));

		CACertificateService hsmRoot = root(2, "hsm-issue", "CN=HSM Root,O=Example,C=KR", "ECDSA", "secp256r1", "SHA256withECDSA");
		// HSM issuance takes the "0000" argument and the HSM label in place of key bytes, with an
		// empty policy algorithm.
		CertificateService hsmService = new CertificateService(hsmRoot.getCACertificate(), "0000", BigInteger.ONE,
				policy(""), "hsm-issue");
		PTCAClientService other = new PTCAClientService();
		other.generateKeyPair();
		// The request here comes from PTCAClientService instead of OACService.
		X509Certificate fromHsm = parse(hsmService.issueCertificate(other.generateEncodedPKCS10("CN=Other")));
		fromHsm.verify(parse(hsmRoot.getCACertificate()).getPublicKey());
		// With no algorithm in the policy, the certificate is still signed with SHA-256 and ECDSA;
		// Bouncy Castle reports the name in upper case.
		assertEquals("SHA256WITHECDSA", fromHsm.getSigAlgName());
	}

	@Test
	void rsaCaIssuesUnderPssAndMgf1NamesInBothTypes() throws Exception {
		// Each case pairs a storage type with the policy's signing name. The root itself is signed
		// with plain SHA256withRSA, so PSS appears only in the issued certificates.
		String[][] cases = { { "1", "SHA256withRSAPSS" }, { "1", "SHA1withRSAPSS" }, { "1", "SHA256withRSAandMGF1" },
				{ "2", "SHA256withRSAPSS" }, { "2", "SHA1withRSAPSS" }, { "2", "SHA384withRSAandMGF1" } };
		for (String[] c : cases) {
			int type = Integer.parseInt(c[0]);
			// Every case makes a fresh 1024-bit RSA root, and the type 2 cases all use the label
			// "hsm-pss".
			CACertificateService root = root(type, "hsm-pss", "CN=PSS Root " + c[1] + ",C=KR", "RSA", "1024", "SHA256withRSA");
			CertificateService service = type == 1
					? new CertificateService(root.getCACertificate(), root.getCAPrivateKeyArray(), BigInteger.TEN, policy(c[1]))
					: new CertificateService(root.getCACertificate(), "0000", BigInteger.TEN, policy(c[1]), "hsm-pss");
			OACService client = new OACService();
			client.makeKeyPair();
			X509Certificate issued = parse(service.issueCertificate(client.makeEncodedPKCS10("CN=PSS")));
			// The JCA, not the code that signed, must accept the PSS or MGF1 signature under the
			// RSA root key.
			issued.verify(parse(root.getCACertificate()).getPublicKey());
		}
	}

	@Test
	void crlsFromTheServiceAndFromCrlServiceInBothTypes() throws Exception {
		// The two entries use the two RevokedInfo constructors: a BigInteger, Date and named
		// reason, and a long, Timestamp and reason code given as a string. Code "6" is
		// certificateHold in the X.509 CRLReason list, which assertReasons expects for serial 88.
		ArrayList<RevokedInfo> revoked = new ArrayList<>();
		revoked.add(new RevokedInfo(BigInteger.valueOf(77), NOW, RevokedInfo.keyCompromise));
		revoked.add(new RevokedInfo(88L, new java.sql.Timestamp(NOW.getTime()), "6"));

		// The RSA root issues its CRL through CertificateService with an empty policy algorithm.
		CACertificateService rsaRoot = root(1, null, "CN=RSA Root,C=KR", "RSA", "1024", "SHA256withRSA");
		X509Certificate rsaCert = parse(rsaRoot.getCACertificate());
		X509CRL crl = parseCrl(new CertificateService(rsaRoot.getCACertificate(), rsaRoot.getCAPrivateKeyArray(),
				BigInteger.ONE, policy("")).generateCRL(NOW, TOMORROW, revoked));
		crl.verify(rsaCert.getPublicKey());
		assertEquals(rsaCert.getSubjectX500Principal(), crl.getIssuerX500Principal());
		assertReasons(crl);

		CACertificateService ecRoot = root(1, null, "CN=EC Root,C=KR", "ECDSA", "secp256r1", "SHA256withECDSA");
		X509Certificate ecCert = parse(ecRoot.getCACertificate());
		// The service signs its CRL under the CA key's own algorithm.
		parseCrl(new CertificateService(ecRoot.getCACertificate(), ecRoot.getCAPrivateKeyArray(), BigInteger.ONE,
				policy("")).generateCRL(NOW, TOMORROW, revoked)).verify(ecCert.getPublicKey());
		// CRLService in type 1 takes the key bytes and the CA public key's encoding; its CRL must
		// also carry CRL number and issuing distribution point extensions.
		X509CRL soft = parseCrl(new CRLService(1, null, null).makeCRL(ecCert.getSubjectX500Principal().getName(), null,
				NOW, TOMORROW, revoked, ecRoot.getCAPrivateKeyArray(), ecCert.getPublicKey().getEncoded(), BigInteger.ONE,
				"EC", "SHA256withECDSA", BigInteger.valueOf(9), CRLDP));
		soft.verify(ecCert.getPublicKey());
		assertReasons(soft);
		assertNotNull(soft.getExtensionValue(Extension.cRLNumber.getId()));
		assertNotNull(soft.getExtensionValue(Extension.issuingDistributionPoint.getId()));

		CACertificateService hsmRoot = root(2, "hsm-crl", "CN=CRL HSM Root,C=KR", "ECDSA", "secp256r1", "SHA256withECDSA");
		X509Certificate hsmCert = parse(hsmRoot.getCACertificate());
		// Type 2 passes null for all key material and uses the HSM label. The issuer name is given
		// twice, once as a literal and once from getSubjectDN.
		X509CRL fromHsm = parseCrl(new CRLService(2, "0000", "hsm-crl").makeCRL("CN=CRL HSM Root,C=KR",
				hsmCert.getSubjectDN().getName(), NOW, TOMORROW, revoked, null, null, null, null, "SHA256withECDSA",
				null, null));
		fromHsm.verify(hsmCert.getPublicKey());
		assertReasons(fromHsm);
	}

	@Test
	void authorityKeyIdentifiersBelowTheRootCarryTheIssuersKeyAlone() throws Exception {
		// A root plus two levels below it. Each level is signed with the previous level's key
		// bytes, with no distribution point and path length 0.
		CACertificateService[] cas = { root(1, null, "CN=AKI Root,C=KR", "ECDSA", "secp256r1", "SHA256withECDSA"), null, null };
		for (int level = 1; level < cas.length; level++) {
			cas[level] = new CACertificateService(1, null, null);
			cas[level].setKeyPairSpec("ECDSA", "secp256r1");
			cas[level].setSignAlgo("SHA256withECDSA");
			cas[level].makeKeyPair();
			assertTrue(cas[level].makeCACertificate("CN=AKI Level " + level + ",C=KR", 5, BigInteger.valueOf(10 + level),
					cas[level - 1].getCACertificate(), cas[level - 1].getCAPrivateKeyArray(), null, 0, true, true));
		}
		X509Certificate rootCert = parse(cas[0].getCACertificate());
		X509Certificate sub = parse(cas[1].getCACertificate());
		X509Certificate third = parse(cas[2].getCACertificate());
		// The root is the only anchor; revocation checking is off, so validation rests on
		// signatures, names and constraints alone.
		PKIXParameters params = new PKIXParameters(Set.of(new TrustAnchor(rootCert, null)));
		params.setRevocationEnabled(false);
		CertPathValidator.getInstance("PKIX").validate(
				CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(third, sub)), params);
		byte[] subKeyId = SubjectKeyIdentifier.fromExtensions(new JcaX509CertificateHolder(sub).getExtensions()).getKeyIdentifier();
		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(new JcaX509CertificateHolder(third).getExtensions());
		assertArrayEquals(subKeyId, aki.getKeyIdentifier());
		// The identifier holds only the key ID, with no issuer name or serial.
		assertNull(aki.getAuthorityCertIssuer());

		// A CRL signed with the sub CA's key must carry the same key-only identifier.
		X509CRL crl = parseCrl(new CRLService(1, null, null).makeCRL(sub.getSubjectX500Principal().getName(), null, NOW,
				TOMORROW, new ArrayList<>(), cas[1].getCAPrivateKeyArray(), sub.getPublicKey().getEncoded(),
				sub.getSerialNumber(), "EC", "SHA256withECDSA", BigInteger.ONE, null));
		AuthorityKeyIdentifier crlAki = AuthorityKeyIdentifier.fromExtensions(new X509CRLHolder(crl.getEncoded()).getExtensions());
		assertArrayEquals(subKeyId, crlAki.getKeyIdentifier());
		assertNull(crlAki.getAuthorityCertIssuer());
	}

	/**
	 * Both CRL tests revoke serials 77 and 88; getRevocationReason maps each reason code to its
	 * CRLReason constant.
	 */
	private static void assertReasons(X509CRL crl) {
		X509CRLEntry first = crl.getRevokedCertificate(BigInteger.valueOf(77));
		X509CRLEntry second = crl.getRevokedCertificate(BigInteger.valueOf(88));
		assertEquals("KEY_COMPROMISE", first.getRevocationReason().name());
		assertEquals("CERTIFICATE_HOLD", second.getRevocationReason().name());
	}

	@Test
	void exampleRunsTheCaFlow() throws Exception {
		// Saves System.out so that the finally block restores it even if main throws; output is
		// captured through an autoflushing stream.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			CAExample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString();
		// The example's subject has only OU=users, unlike the two-unit policy in this class.
		assertTrue(printed.contains("Subject       : CN=KilDong,OU=users,O=Example,C=KR"), printed);
		assertTrue(printed.contains("Serial        : 64"), printed);
		assertTrue(printed.contains("CRL revoked   : 100"), printed);
	}
}
