/*
 * Reads and writes certificate and revocation-list entries, plus their parent organization
 * entries, in an LDAP directory through JNDI. Each instance holds a base URL and an environment
 * table. Every operation builds a fresh InitialDirContext from that table, makes one directory
 * call and closes the context, so a setter call takes effect on the next operation. Write paths
 * turn a DN and raw byte arrays into a BasicAttributes set and pass it to createEntry or
 * updateEntry, and the update variants fall back to creation when replacing fails. Static of
 * methods hand out connectors cached by address, and the static getters read through the one
 * without credentials.
 */
package common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.bouncycastle.util.encoders.Base64;

/**
 *  LDAP developer API
 *  
 *  특징 1 : InitialDirContext 를 기본값으로 사용하나
 *  		동적으로 변경 가능한 구조
 *  		
 *  특징 2 : Simple 과 Anonymous 두가지 타입을 지원
 *  		객체생성을 제어하기 위해 of method 를 통해
 *  		생성자 호출을 delegation.
 *  		아래의 함수중 뭘 호출할지 고민이 된다면 of method 의
 *  		return value 를 보는것이 올바른 방법일 것이다.
 */

public class LDAPConnector {
	// Common Property
	private String url;
	/**
	 * JNDI environment passed to every InitialDirContext this instance opens; it starts with the
	 * LDAP context factory and the provider URL, and the setters below add to it.
	 */
	private Hashtable<String, String> properties;
	
	// Constant Parameter
	private static final String AttributeArl = "authorityRevocationList;binary";
	/**
	 * The ";binary" suffix asks the LDAP provider to transfer these attributes as raw bytes, which
	 * is why getByteArrayFrom can cast the value to byte[].
	 */
	private static final String AttributeCrl = "certificateRevocationList;binary";
	private static final String AttributeCaCertificate = "cACertificate;binary";
	private static final String AttributeUserCertificate = "userCertificate;binary";
	
	public LDAPConnector(String url) {
		this.url = url;
		if(!this.url.endsWith("/"))
			this.url = this.url.concat("/");
		properties = new Hashtable<String, String>();
		properties.put(Context.INITIAL_CONTEXT_FACTORY,	"com.sun.jndi.ldap.LdapCtxFactory");
		properties.put(Context.PROVIDER_URL, this.url);
	}
	
	/**
	 * Copies every entry over the current table, so it can replace the factory or PROVIDER_URL;
	 * the url field is left as it was and still prefixes DNs in createEntry, updateEntry and
	 * removeEntry. Hashtable rejects null keys and values, so a null throws NullPointerException.
	 */
	public LDAPConnector putProperties(Hashtable<String, String> properties) {
		this.properties.putAll(properties);
		return this;
	}
	
	/**
	 * Returns this so calls can be chained; a null key or value throws NullPointerException from
	 * the Hashtable.
	 */
	public LDAPConnector setProperty(String key, String value) {
		properties.put(key, value);
		return this;
	}
	
	/**
	 * Switches the connector to simple bind with the given DN as principal; without setPassword
	 * the bind has no credentials. A null id throws NullPointerException.
	 */
	public LDAPConnector setID(String id) {
		properties.put(Context.SECURITY_AUTHENTICATION, "simple");
		properties.put(Context.SECURITY_PRINCIPAL, id);
		return this;
	}
	
	/**
	 * Only the credentials are stored here; the bind type comes from setID.
	 */
	public LDAPConnector setPassword(String password) {
		properties.put(Context.SECURITY_CREDENTIALS, password);
		return this;
	}
	
	/**
	 * Builds the object classes for the entry type and, for the organization types only, adds the
	 * o or ou naming value. The other types get object classes alone, so their entries need the
	 * richer builders used by the publish methods.
	 */
	public void createEntry(String dn, String firstRelativeName, EntryType propertyType) throws NamingException {
		BasicAttributes attrs = this.getAttributesWithObjectClasses(propertyType);
		if(propertyType == EntryType.Organization)
			attrs.put("o", firstRelativeName);
		else if(propertyType == EntryType.OrganizationalUnit)
			attrs.put("ou", firstRelativeName);
		createEntry(dn, attrs);
	}
	
	/**
	 * The name passed is url + dn, a full LDAP URL, rather than a DN relative to the provider URL.
	 * The returned subcontext is closed at once, and the outer context is closed in finally even
	 * when creation fails.
	 */
	public void createEntry(String dn, BasicAttributes attrs) throws NamingException {
		DirContext context = new InitialDirContext(properties);
		try {
			context.createSubcontext(url + dn, attrs).close();
		} finally {
			context.close();
		}
	}
	
	/**
	 * REPLACE_ATTRIBUTE swaps every attribute in attrs, objectClass included, for the given values
	 * and leaves the entry's other attributes alone. It fails with NamingException when the entry
	 * does not exist, which the update* methods rely on.
	 */
	public void updateEntry(String dn, BasicAttributes attrs) throws NamingException {
		DirContext context = new InitialDirContext(properties);
		try {
			context.modifyAttributes(url + dn, DirContext.REPLACE_ATTRIBUTE, attrs);
		} finally {
			context.close();
		}
	}
	
	/**
	 * destroySubcontext removes a single entry.
	 */
	public void removeEntry(String dn) throws NamingException {
		DirContext context = new InitialDirContext(properties);
		try {
			context.destroySubcontext(url + dn);
		} finally {
			context.close();
		}
	}
	
	/**
	 * The cn comes from the DN's first component, e.g. "cn=Root CA,ou=crypto,o=exampleorg,c=kr"
	 * gives "Root CA".
	 */
	public void publishCaCertificate(String dn, List<byte[]> certificates, byte[] arl) throws NamingException {
		this.createEntry(dn, this.getAttributesForCaCertificate(
				this.getFirstRelativeNameFromDN(dn), certificates, arl));
	}
	
	public void publishUserCertificate(String dn, List<byte[]> certificates) throws NamingException {
		this.createEntry(dn, this.getAttributesForUserCertificate(
				this.getFirstRelativeNameFromDN(dn), certificates));
	}
	
	public void publishCRL(String dn, byte[] crl) throws NamingException {
		this.createEntry(dn, this.getAttributesForCrl(
				this.getFirstRelativeNameFromDN(dn), crl));
	}
	
	/**
	 * Tries a replace first and, on any NamingException, rebuilds the same attributes and creates
	 * the entry; if creation also fails, that second exception is what the caller sees.
	 */
	public void updateCaCertificate(String dn, List<byte[]> certificates, byte[] arl) throws NamingException {
		try {
			this.updateEntry(dn, this.getAttributesForCaCertificate(
					this.getFirstRelativeNameFromDN(dn), certificates, arl));
		} catch (NamingException e) {
			// entry could not be modified, so create it instead
			this.createEntry(dn, this.getAttributesForCaCertificate(
					this.getFirstRelativeNameFromDN(dn), certificates, arl));
		}
	}
	
	public void updateUserCertificate(String dn, List<byte[]> certificates) throws NamingException {
		try {
			this.updateEntry(dn, this.getAttributesForUserCertificate(
					this.getFirstRelativeNameFromDN(dn), certificates));
		} catch (NamingException e) {
			this.createEntry(dn, this.getAttributesForUserCertificate(
					this.getFirstRelativeNameFromDN(dn), certificates));
		}
	}
	
	public void updateCRL(String dn, byte[] crl) throws NamingException {
		try {
			this.updateEntry(dn, this.getAttributesForCrl(
					this.getFirstRelativeNameFromDN(dn), crl));
		} catch (NamingException e) {
			this.createEntry(dn, this.getAttributesForCrl(
					this.getFirstRelativeNameFromDN(dn), crl));
		}
	}
	
	/**
	 * The DN is passed as is, so it is resolved relative to PROVIDER_URL rather than prefixed with
	 * url as the write methods do. Returns null when the entry lacks the attribute.
	 */
	public byte[] getByteArrayFrom(String dn, String attributeName) throws NamingException {
 		byte[] bArray = null;
 		DirContext context = new InitialDirContext(properties);
		try {
			// Asking for only attributeName keeps the result to zero or one attribute, so size()
			// == 1 means it was found.
			Attributes attrs = context.getAttributes(dn, new String[]{attributeName});
			// Attribute.get() returns only the first value, so for a multi-valued attribute such
			// as a list of user certificates just one array comes back.
			if(attrs.size() == 1)
				bArray = (byte[])attrs.get(attributeName).get();
		} finally {
			context.close();
		}
 		return bArray;
	}
	
	public byte[] getCaCertificate(String dn) throws NamingException {
		return this.getByteArrayFrom(dn, LDAPConnector.AttributeCaCertificate);
	}
	
	public byte[] getUserCertificate(String dn) throws NamingException {
		return this.getByteArrayFrom(dn, LDAPConnector.AttributeUserCertificate);
	}
	
	public byte[] getARL(String dn) throws NamingException {
		return this.getByteArrayFrom(dn, LDAPConnector.AttributeArl);
	}
	
	public byte[] getCRL(String dn) throws NamingException {
		return this.getByteArrayFrom(dn, LDAPConnector.AttributeCrl);
	}
	
	/**
	 * Subtree search from dn; each matching entry's attributes are printed one per line, with a
	 * blank line after each entry.
	 */
	public void printAttributes(String dn, String filter) throws NamingException {
		SearchControls searcher = new SearchControls();
		searcher.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		DirContext context = new InitialDirContext(properties);
		NamingEnumeration<SearchResult> results = null;
		try {
			results = context.search(dn, filter, searcher);
			
			while(results.hasMore()) {
				SearchResult result = results.next();
				Attributes attrs = result.getAttributes();
				NamingEnumeration<String> ids = attrs.getIDs();
				while(ids.hasMore())
					System.out.println(attrs.get(ids.next()));
				System.out.println();
			}
		} finally {
			// results stays null if search itself throws, hence the check before closing it.
			if(results != null)
				results.close();
			context.close();
		}
	}
	
	/**
	 * Reports whether dn or any entry below it matches the filter. Any NamingException, including
	 * a base DN that does not exist yet, turns into false, and main relies on this to decide
	 * between create and update.
	 */
	public boolean search(String dn, String filter) {
		boolean result = false;
		
		SearchControls searcher = new SearchControls();
		searcher.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		try {
			DirContext context = new InitialDirContext(properties);
			try {
				NamingEnumeration<SearchResult> results = context.search(dn, filter, searcher);
				// Only the first result is checked.
				if(results.hasMore())
					result = true;
				results.close();
			} finally {
				context.close();
			}
		} catch (NamingException e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Collects every given name as a value of one multi-valued objectClass attribute.
	 */
	private BasicAttributes getAttributesWithObjectClasses(String[] objectClasses) {
		BasicAttributes attrs = new BasicAttributes();
		
		Attribute classes = new BasicAttribute("objectClass");
		for(String objectClass : objectClasses)
			classes.add(objectClass);
		
		attrs.put(classes);
		return attrs;
	}
	
	/**
	 * Maps each entry type to the object-class list its entries need; the certificate types
	 * include person, so their builders must also supply cn and sn.
	 */
	private BasicAttributes getAttributesWithObjectClasses(EntryType entryType) {
		switch(entryType) {
		case CaCertificate:
			return this.getAttributesWithObjectClasses(new String[] {
					"top", "person", "organizationalPerson", "inetOrgPerson", "certificationAuthority"});
		case UserCertificate:
			return this.getAttributesWithObjectClasses(new String[] {
					"top", "person", "organizationalPerson", "inetOrgPerson" });
		case Crl:
			return this.getAttributesWithObjectClasses(new String[] {
					"top", "cRLDistributionPoint" });
		case Organization:
			return this.getAttributesWithObjectClasses(new String[] {
					"top", "organization"});
		case OrganizationalUnit:
			return this.getAttributesWithObjectClasses(new String[] {
					"top", "organizationalUnit" });
		// Reached only by a constant added to EntryType without a case here.
		default:
			return null;
		}
	}
	
	/**
	 * Each byte array in the list becomes one value of userCertificate;binary, in list order; an
	 * empty list yields the attribute with no values.
	 */
	private BasicAttributes getAttributesForUserCertificate(String cn, List<byte[]> certificates) {
		BasicAttributes attrs = this.getAttributesWithObjectClasses(EntryType.UserCertificate);
		attrs.put("cn", cn);
		// The person class requires sn, so the cn value is reused for it.
		attrs.put("sn", cn);
		
		Attribute attribute = new BasicAttribute(LDAPConnector.AttributeUserCertificate);
		for(byte[] certificate : certificates)
			attribute.add(certificate);
		attrs.put(attribute);
		return attrs;
	}
	
	/**
	 * The certificates become values of cACertificate;binary. When arl is given, the same bytes
	 * are written to both the authority and certificate revocation list attributes.
	 */
	private BasicAttributes getAttributesForCaCertificate(String cn, List<byte[]> certificates, byte[] arl) {
		BasicAttributes attrs = this.getAttributesWithObjectClasses(EntryType.CaCertificate);
		attrs.put("cn", cn);
		attrs.put("sn", cn);
		Attribute attribute = new BasicAttribute(LDAPConnector.AttributeCaCertificate);
		for(byte[] certificate : certificates)
			attribute.add(certificate);
		attrs.put(attribute);
		// A null arl takes the else branch.
		if(arl != null) {
			attrs.put(new BasicAttribute(LDAPConnector.AttributeArl, arl));
			attrs.put(new BasicAttribute(LDAPConnector.AttributeCrl, arl));
		} else {
			// without an ARL the ASCII bytes "NULL" are stored as placeholder
			attrs.put(new BasicAttribute(LDAPConnector.AttributeArl, new byte[]{0x4E,0x55,0x4C,0x4C}));
			attrs.put(new BasicAttribute(LDAPConnector.AttributeCrl, new byte[]{0x4E,0x55,0x4C,0x4C}));
		}
		return attrs;
	}
	
	/**
	 * A CRL entry gets only cn and the certificateRevocationList;binary value; no sn, since
	 * cRLDistributionPoint does not include person.
	 */
	private BasicAttributes getAttributesForCrl(String cn, byte[] crl) {
		BasicAttributes attrs = this.getAttributesWithObjectClasses(EntryType.Crl);
		attrs.put("cn", cn);
		attrs.put(new BasicAttribute(LDAPConnector.AttributeCrl, crl));
		return attrs;
	}
	
	/**
	 * Returns the value of the first "name=value," component, or null when no component is
	 * followed by a comma. For "cn=user,ou=crypto" it gives "user"; for a single-component DN such
	 * as "c=kr" it gives null.
	 */
	private String getFirstRelativeNameFromDN(String dn) {
		// The attribute name must be letters only and the value may not contain a comma, so an
		// escaped comma inside a value ends the match early.
		Pattern pattern = Pattern.compile("[a-zA-Z]+=([^,]+),");
		Matcher match = pattern.matcher(dn);
		if(match.find())
			return match.group(1);
		return null;
	}
	
	/**
	 * Reads through the cached connector without credentials for that address.
	 */
	public static byte[] getCaCertificate(String url, String dn) throws NamingException, URISyntaxException {
		return LDAPConnector.of(url).getCaCertificate(dn);
	}
	
	public static byte[] getUserCertificate(String url, String dn) throws NamingException, URISyntaxException {
		return LDAPConnector.of(url).getUserCertificate(dn);
	}
	
	/**
	 * The DN is taken from the URI path, which must be valid URI syntax; a DN containing a space,
	 * such as "cn=Root CA,...", makes new URI throw URISyntaxException.
	 */
	public static byte[] getCrlFromCrldp(String crldp) throws NamingException, URISyntaxException {
		URI crldpUri = new URI(crldp);
		String url = String.format("%s://%s", crldpUri.getScheme(), crldpUri.getAuthority());
		String dn = crldpUri.getPath().substring(1);
		return LDAPConnector.of(url).getCRL(dn);
	}
	
	/**
	 * Cache of connectors without credentials, keyed by the address string exactly as passed in
	 * and created on first use.
	 */
	private static Hashtable<String, LDAPConnector> anonymousInstances;
	public static LDAPConnector of(String address) {
		if(LDAPConnector.anonymousInstances == null)
			LDAPConnector.anonymousInstances = new Hashtable<String, LDAPConnector>();
		if(!LDAPConnector.anonymousInstances.containsKey(address))
			LDAPConnector.anonymousInstances.put(address, new LDAPConnector(address));
		return LDAPConnector.anonymousInstances.get(address);
	}
	
	private static Hashtable<String, LDAPConnector> simpleInstances;
	/**
	 * Returns a connector with simple bind for the given id and password.
	 */
	public static LDAPConnector of(String address, String id, String password) {
		if(LDAPConnector.simpleInstances == null)
			LDAPConnector.simpleInstances = new Hashtable<String, LDAPConnector>();
		// authenticated connectors are never reused; a new one is created on every call
		LDAPConnector.simpleInstances.clear();
		if(!LDAPConnector.simpleInstances.containsKey(address))
			LDAPConnector.simpleInstances.put(address, new LDAPConnector(address)
					.setID(id).setPassword(password));
		return LDAPConnector.simpleInstances.get(address);
	}

	/**
	 * Selects the object classes and naming attributes used when building entries.
	 */
	public enum EntryType {
		CaCertificate,
		UserCertificate,
		Crl,
		Organization,
		OrganizationalUnit,
	}
	
	/**
	 * Builds the sample tree and round-trips each object, printing OK or FAIL for each one. The
	 * directory URL comes from the ldap.url system property, defaulting to a local server.
	 */
	public static void main(String[] args) {
		String address = System.getProperty("ldap.url", "ldap://localhost:389/");
		String o_pentacore = "o=exampleorg,c=kr";
		String ou_crypto = "ou=crypto,"+o_pentacore;
		
		String rootCaDn = "cn=Root CA,"+ou_crypto;
		String generalCaDn = "cn=general CA,ou=crypto,o=exampleorg,c=kr";
		String userCertificateDn = "cn=user,ou=crypto,o=exampleorg,c=kr";
		String crlDn = "cn=dp6p22928,ou=crypto,o=exampleorg,c=kr";
		
		byte[] rootCa = Base64.decode("MIIDgjCCAmqgAwIBAgIBATANBgkqhkiG9w0BAQsFADBSMQswCQYDVQQGEwJrcjEOMAwGA1UECgwFcGVudGExDzANBgNVBAsMBmNyeXB0bzEQMA4GA1UECwwHcGtpdGVhbTEQMA4GA1UEAwwHUm9vdCBDQTAeFw0xNjA0MjUwOTQ4MThaFw0zMTA0MjUwOTQ4MThaMFIxCzAJBgNVBAYTAmtyMQ4wDAYDVQQKDAVwZW50YTEPMA0GA1UECwwGY3J5cHRvMRAwDgYDVQQLDAdwa2l0ZWFtMRAwDgYDVQQDDAdSb290IENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt35QcDcR9msxyuTgSS1FL9ihBJOuidiUELZzJFP4l2IL6e9Hf1GvKP/HU2LoAe3wTu9LWcVH9mfJDZtk/SVb9cLhsatUZ13ii5ZEbnAplULci56arMcjl1RhKJ11Gm3xD0GYJBpmKDJEDegpTJrJGKVRFV1inu8b6Xbojvxd5KY7pmtjk0fcpKGhFuPuSihw6b4bpWXlXyg+tyOCuhMZUuuxTHwwFXiXvWzWnZkEq4LyUmXNcBypxenHJZV5mjFhmtIJMB6YU4PIbVzRwC+ikKytz6vdMY5pJpeMdKKPObpvmEODBFFZErAXu7pyf6dN95myiFaEXYVoOsLWEFIQiwIDAQABo2MwYTAdBgNVHQ4EFgQUdGLzHHbw0B7FhOHXlpvH2gJtifAwHwYDVR0jBBgwFoAUdGLzHHbw0B7FhOHXlpvH2gJtifAwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBACfqf1StdgSUOhf3fPphIoGRGmevkAIHTZe/4I6XhrTgv1okrxOY++TeIxu81qgQa7y31sXd721NVu12r6fUX6TOryb39P5yS49RHziYzmU6Ml0m0BOKLqVR0Ibdxr18EIB5dlhIs2cBDrEJLk/547K+v3iSaiVJiv2gWrkzf+Rm4kNPzrChP6L7oBcVdR3mKYqgTYBWkQT8ApwOlWZV62J6wkTLOFiXbvCE3Fk/LNw55L7nDWF637pWS3+SNGZUXo5I6CtzLGvQZtchv5r1se2UNBywCzlP+6uOdDFKf7Ws2nXcRZsuy3lWd9S0W3RUXyMoohg/Vo4RVFxESzHPRy8=");
		byte[] arl1 = Base64.decode("MIIBmzCBhAIBATANBgkqhkiG9w0BAQsFADBSMQswCQYDVQQGEwJrcjEOMAwGA1UECgwFcGVudGExDzANBgNVBAsMBmNyeXB0bzEQMA4GA1UECwwHcGtpdGVhbTEQMA4GA1UEAwwHUm9vdCBDQRcNMTYwNDI1MDk0ODE4WhcNMTYwNDI2MDk0ODIwWjANBgkqhkiG9w0BAQsFAAOCAQEAjW9l+W32cozjMo5kbQN3S85TUuFOUmEO1U0QtffVSoV1XDoPtcOe8TJLQUph9vi+uITNK9bL8XRzTtktjMMvYnTix23IDoCWBE/HJF3ZwzWIBPEEXSUE207G6vSsMQKi1owjjYlncTVv/v//wNDQOrpmN4muVpvEUdX3cuc5GPMjmH5+hE13ZeVunVHIZKSwaWauQFq4euRvNCM1boD3bqDs+iWkeNB2eD7Kz2/eDNZoNLTTaG9USoRFiW/1PqAbv0CB9SKspW0/HIVL0IUzuSl6xRehygvK+VEkXMlVzry2CSmII+LEBUz5VksQ+MgdadEPmgFAqmYmr/9zoUbQFQ==");
		byte[] ca1 = Base64.decode("MIIDhTCCAm2gAwIBAgIBATANBgkqhkiG9w0BAQsFADBSMRAwDgYDVQQDDAdSb290IENBMRAwDgYDVQQLDAdwa2l0ZWFtMQ8wDQYDVQQLDAZjcnlwdG8xDjAMBgNVBAoMBXBlbnRhMQswCQYDVQQGEwJrcjAeFw0xNjA0MjUwOTQ4MThaFw0yNjA0MjUwOTQ4MjBaMFUxCzAJBgNVBAYTAmtyMQ4wDAYDVQQKDAVwZW50YTEPMA0GA1UECwwGY3J5cHRvMRAwDgYDVQQLDAdwa2l0ZWFtMRMwEQYDVQQDDApnZW5lcmFsIENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhXJB2VKOwgJE+0y4jzy4RCz0BPzFdviOrHdW5rSXghhGfKPA34EulMmcVLIsGcUu3ouW+JtI24rTqRJiKihBR2pbMEV9YAt8bkSa4XTFhyTcunZocCqbDA/nvtr5HHqu2VOx7X0rYZ3m/wWB7crwWqfa8NhoHmzmjJy4+9s1IfSqwNhifjfQguPZ9/m0a4hy+PdHuMgVAGysO1V/pe/BsoR0JydCGiVXck2WrQk9rm0QnAOzlC4vKjT1sLjhrlbhsrytnJyHs1BFCh7KB2HxljnoIyw1rSQ0IqC1JFZ1XgO7hD8QzHsSpZEIN8Pij5O8vVQhUDqp1t6x2zd7ym1yKQIDAQABo2MwYTAdBgNVHQ4EFgQUSSPYkVchEp8AYCaET1vuoi/4kPMwHwYDVR0jBBgwFoAUdGLzHHbw0B7FhOHXlpvH2gJtifAwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBAGc+njqijc06oSCtq10ph9dGpYuYBeLuLKws6sqdCJHUxDSb2LKF3P56IoV5UrmXfO39m42LCsfcd5Zxu/Ic/irD8XQdJ1xEw8mCusTUcApwjzOrFTaY/HaCW8NaKIvcOWJwmseWFGltXggjcaDN0Xc44isM8YLpYC5tkn0iSMWpdem9TVK6pxdrPokfckMGAJah77FXi4mWq2tDiydJ9qcewSjfygPZfqD1JqLR/ZewIJRLMDo6x2vIrdOB0qwgzwcPPh6GSLtQD+l/fghgpSNbq3gHsOMa1mZVrDSxYqheInC+416ICQHPZSYbIuni/goXIg7jz0se2eRGaX/2HFk=");
		byte[] arl2 = Base64.decode("MIIBnjCBhwIBATANBgkqhkiG9w0BAQsFADBVMQswCQYDVQQGEwJrcjEOMAwGA1UECgwFcGVudGExDzANBgNVBAsMBmNyeXB0bzEQMA4GA1UECwwHcGtpdGVhbTETMBEGA1UEAwwKZ2VuZXJhbCBDQRcNMTYwNDI1MDk0ODE4WhcNMTYwNDI2MDk0ODIwWjANBgkqhkiG9w0BAQsFAAOCAQEAEFT/VEAelgGgdZUuqPZ83j2FUyBN/U20lecQTfxZvtMGkOPTpdvAl/TndwoI6e98WPbQViZLgBQc4gpo0K/ReWxg8sHa3lbXg75ao4Tn8/YuqQs5Pcl4eogiC3PKuwxC8iuixXR/0ZjATH4CQ88BSm8HHxLuw54x+oi/3WbM4Piuvt9RCi3OhvWAskdcRum6FcD+qcPHMWAlzyu+FEeTEpSc/7pUOpCUefNQQi4vZB6s717hsA4hA0Q/CujskFw8nzRL4ggiQttNzARI2M6cvKq32xI+8Zh3BFeB6PEOvfCXvCdqcTZjDrrNIJ6Ic0/rnXyvrV3/ygJwpotyHVYfbw==");
		byte[] certificate1 = Base64.decode("MIIDhzCCAm+gAwIBAgIBATANBgkqhkiG9w0BAQsFADBVMRMwEQYDVQQDDApnZW5lcmFsIENBMRAwDgYDVQQLDAdwa2l0ZWFtMQ8wDQYDVQQLDAZjcnlwdG8xDjAMBgNVBAoMBXBlbnRhMQswCQYDVQQGEwJrcjAeFw0xNjA0MjUwOTQ4MThaFw0xNzA0MjUwOTQ4MjBaMFQxCzAJBgNVBAYTAmtyMQ4wDAYDVQQKDAVwZW50YTEPMA0GA1UECwwGY3J5cHRvMRAwDgYDVQQLDAdwa2l0ZWFtMRIwEAYDVQQDDAntlZjsp4DsnKQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDfrlI1dB4MaMfPjWFZR9XndHZmqTMxlakgi17hKrob3ADUSFDKMBqng93M8SbjEi4FOosa2VXV60ky7LMxGiwqnt7i9QcC5m2LXVHBt8UIdOjyaUrbR5MAWdAG4KQDgtv6ILnQxl+xrgYzu/LsX+KPghMoBnB/1N+vTO0tYMYAoIfuZ23a/W9dzBSyejZPHG8et9GRnfd8iDRUWaxjM6P6nh1fwbIXsIAjpdC1a7YmirpEvcaYGqoN3gZJS9VL/mBNlvooqxeCsOQM6RYhprn3fovXR4HCNHglj3VH7H+zqYgw6Avwaj9qseJY5g8Kn+5kDoennVp8NPvC5UqpYCyJAgMBAAGjYzBhMB0GA1UdDgQWBBRSNVvyLYE/GsdCske0FqYdRDl+CTAfBgNVHSMEGDAWgBRJI9iRVyESnwBgJoRPW+6iL/iQ8zAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEABxr5rJyrq/eQwryJTnNJt+Ur1K+O5IqjMfWOO7sQLPXbopkWHN+2ZPX+hv61R07+qgsOcT4rwb+xI76grKTp0u7ydkPqN9scgRtRZaOaIOaYpZuecd3WNNIlxAkhjhzO/O8Jh00t1kRglCEKydxnQ2U0G6roIMnwoPWSMefjhAIvv5w5xJxL5Kb2OvYM6PwWu5zncvbvVBzvtTheka4x8KMnl4cIkqfJDZ10AvMxC4ixpFw6jkg25VdO5NX40r/zgA1w92jM23DfYSN3fx+lLHvIrUYz/lcZ/+J435fHgDtHEKZLZxjvqgJNcxZlscL0/DyS7kQUKhy4O5UwVXB0XQ==");
		byte[] certificate2 = Base64.decode("MIIDEzCCAf2gAwIBAgIGAOjUpRACMAsGCSqGSIb3DQEBCzA8MQswCQYDVQQGEwJLUjENMAsGA1UECgwEdGVzdDENMAsGA1UECwwEdGVzdDEPMA0GA1UEAwwGdGVzdENhMB4XDTE2MTIyMjE1MDAwMFoXDTE3MDEwMjE0NTk1OVowSTELMAkGA1UEBhMCS1IxDTALBgNVBAoMBHRlc3QxDTALBgNVBAsMBHRlc3QxHDAaBgNVBAMME2NuUGVudGEyMDE2MTIxNl8wMDQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC98orFt2594vpjPCOhh11s6JPX0fjrMEQ6QhNVlgQfZKmrKcXNNs6D2tfnsHNEjdUdrnzGuvW9aXpaYAGGKp9BCGsQOQi+Ep+JvuVGRi0IcsDSpV8c3TZhsH6qrDPMlhb8Cbd+t1lBuV6YXhTGkAVITdik+EiX4JMEysu0oHylr0ZVNkWvy1vtKqIQHE49ntmvpoWSp7Tq9Kc5hmDge5ZO91EZQ4UVrYevyV8YnNCrDX6+CsTLgAIQEUhEnxe8bpraHd5uuqlXdZx3If5ntm2OzhgOufpp4gSJvXj5ERSx4tNUf2gGFSrA5qeSze2mHqJWPNfg82JCAkbnKACi0R7nAgMBAAGjEjAQMA4GA1UdDwEB/wQEAwID6DALBgkqhkiG9w0BAQsDggEBADwDKttpSlIDgPxZKaZYLsELSu8r9AuECttzTuaP3fkICXdHlA+dHNIKgJUBzUSwPcAdfxUY8jWwWU4ORmpOSg6LAPzOiQ4GKqCbrRjtv9uVRDl0HGWw2LBbGn3BRW5cCuzJrNDot3Ki+WyBT80w+t2jm3E7ukc0CUoLnsvzrB/dF97/tgo3xo98ZSz5/a3KisCw64a7teW1/bInB2mDLrzYxOMTodZk9mL9P4OcR/EHVooBdCnQBW08Xqkq4WaXZWHi83KTtQieYLNv0FEoMygVuDhCm+R3aZWsBdfmaCLrhjEXz8EaSYf7/Sd+gx7/42IxpxeWQOaE8SVC1VGxDZc=");
		byte[] crl1 = Base64.decode("MIIBnjCBhwIBATANBgkqhkiG9w0BAQsFADBVMRMwEQYDVQQDDApnZW5lcmFsIENBMRAwDgYDVQQLDAdwa2l0ZWFtMQ8wDQYDVQQLDAZjcnlwdG8xDjAMBgNVBAoMBXBlbnRhMQswCQYDVQQGEwJrchcNMTYwNDI1MDk0ODE4WhcNMTYwNDI2MDk0ODIwWjANBgkqhkiG9w0BAQsFAAOCAQEAi8L3tifv1wMoZgP9bD2ix6aLk6pxX23xMaIA4ov1XXppMH4UvfFqmmZnvGuvQcnMKXd3ABnTTHlrXoDlJoc38AHCJD025pIi6k8HHJi8SaNtz76+V6KQsxLffRDSn1jdCu+i+GdWvuXEfD8k8pEk+FMQT+yTdABNmgaVDZYMKz06OWrhzloKEK76XLzW8NCeid5b8O5ufqcc4DY+9IL+h+jl/tlE9R/z8sgktQl77BIBh5kyOX+ibvfxXvKTqTVcKm4rIcs9MU0c2QBY9moGCK9h6AwnmzI6AutWMGtpOYZuEHH/eL5kR1F/ucgVGAZR2j5qri0Wn7ywy5I1zG9AsQ==");
		
		// Writes use this bound connector, while the read-back checks below go through the
		// anonymous cached one, so they also exercise read access without credentials.
		LDAPConnector connector = new LDAPConnector(address).setID("cn=admin,c=kr").setPassword("<PASSWORD>");
		try {
			// Parents are ensured before children because createSubcontext fails when the parent
			// entry does not exist; the organization comes first, then the unit, then the leaf
			// entries.
			if(!connector.search(o_pentacore, "(objectClass=organization)"))
				connector.createEntry(o_pentacore, "exampleorg", EntryType.Organization);
			
			if(!connector.search(ou_crypto, "(objectClass=organizationalUnit)"))
				connector.createEntry(ou_crypto, "crypto", EntryType.OrganizationalUnit);
			
			// CA Certificate
			if(connector.search(rootCaDn, "(objectClass=certificationAuthority)"))
				connector.updateCaCertificate(rootCaDn, Arrays.asList(rootCa), arl1);
			else
				connector.publishCaCertificate(rootCaDn, Arrays.asList(rootCa), arl1);
			
			// search treats a missing entry as false, so an absent CA entry is published and an
			// existing one is replaced.
			if(connector.search(generalCaDn, "(objectClass=certificationAuthority)"))
				connector.updateCaCertificate(generalCaDn, Arrays.asList(ca1), arl2);
			else
				connector.publishCaCertificate(generalCaDn, Arrays.asList(ca1), arl2);
			
			// User Certificate
			List<byte[]> certificates = new ArrayList<byte[]>();
			certificates.add(certificate1);
			certificates.add(certificate2);
			// Two certificates are stored as two values of one attribute.
			if(connector.search(userCertificateDn, "(objectClass=person)"))
				connector.updateUserCertificate(userCertificateDn, certificates);
			else
				connector.publishUserCertificate(userCertificateDn, certificates);
			
			// CRL
			if(connector.search(crlDn, "(objectClass=crlDistributionPoint)"))
				connector.updateCRL(crlDn, crl1);
			else
				connector.publishCRL(crlDn, crl1);
			
			// Test

			byte[] useCa = LDAPConnector.getCaCertificate(address, rootCaDn);
			// Arrays.equals returns false when the read yields null, so a missing attribute prints
			// FAIL rather than throwing.
			if(Arrays.equals(useCa, rootCa))
				System.out.println("rootCA OK!");
			else
				System.out.println("rootCA FAIL!");
			
			useCa = LDAPConnector.getCaCertificate(address, generalCaDn);
			if(Arrays.equals(useCa, ca1))
				System.out.println("generalCA OK!");
			else
				System.out.println("generalCA FAIL!");
			
			byte[] useCert = LDAPConnector.getUserCertificate(address, userCertificateDn);
			// Only certificate1 is compared, because getByteArrayFrom returns only the first value
			// of the attribute.
			if(Arrays.equals(useCert, certificate1))
				System.out.println("userCertificate OK!");
			else
				System.out.println("userCertificate FAIL!");
			
			// address ends with "/" by default, so appending the DN forms an LDAP URL that
			// getCrlFromCrldp splits back into host and DN.
			String crldp = address + crlDn;
			byte[] ldapCrl = LDAPConnector.getCrlFromCrldp(crldp);
			if(Arrays.equals(ldapCrl, crl1))
				System.out.println("CRL OK!");
			else
				System.out.println("CRL FAIL!");
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
}
