package common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

class LDAPConnectorTest {
	private static InMemoryDirectoryServer server;
	private static String url;
	private static final int CONNECTIONS = 6;

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=kr");
		config.addAdditionalBindCredentials("cn=admin,c=kr", "<PASSWORD>");
		config.setSchema(null);
		// Few connections at once: a call that leaves its connection open soon finds none.
		config.setMaxConnections(CONNECTIONS);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, new LDIFReader(LDAPConnectorTest.class.getResourceAsStream("/directory.ldif")));
		server.startListening();
		url = "ldap://localhost:" + server.getListenPort() + "/";
	}

	@AfterAll
	static void stopDirectory() {
		server.shutDown(true);
	}

	private static String run(Runnable runnable) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			runnable.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	private static byte[][] caCertificates(String dn) throws Exception {
		return server.getEntry(dn).getAttribute("cACertificate;binary").getValueByteArrays();
	}

	@Test
	void mainPublishesThenUpdates() {
		System.setProperty("ldap.url", url);
		for (int i = 0; i < 2; i++) {
			String output = run(() -> LDAPConnector.main(new String[0]));
			assertEquals("rootCA OK!\ngeneralCA OK!\nuserCertificate OK!\nCRL OK!\n", output.replace("\r", ""));
		}
	}

	@Test
	void publishUpdateReadRemoveAndSearch() throws Exception {
		LDAPConnector admin = LDAPConnector.of(url, "cn=admin,c=kr", "<PASSWORD>");
		String org = "o=testorg,c=kr", unit = "ou=unit," + org;
		admin.createEntry(org, "testorg", LDAPConnector.EntryType.Organization);
		admin.createEntry(unit, "unit", LDAPConnector.EntryType.OrganizationalUnit);
		assertTrue(admin.search(org, "(o=testorg)"));
		assertTrue(admin.search(org, "(ou=unit)"));

		String user = "cn=alice," + unit, ca = "cn=Test CA," + unit, crl = "cn=dp1," + unit;
		byte[] cert1 = { 1, 1, 1 }, cert2 = { 2, 2 }, cert3 = { 3 };
		admin.publishUserCertificate(user, Arrays.asList(cert1, cert2));
		assertArrayEquals(cert1, LDAPConnector.getUserCertificate(url, user));
		admin.updateUserCertificate(user, Arrays.asList(cert3));
		assertArrayEquals(cert3, admin.getUserCertificate(user));

		// A CA entry without an ARL carries "NULL" in both revocation list attributes.
		admin.publishCaCertificate(ca, Arrays.asList(cert1), null);
		assertArrayEquals("NULL".getBytes(), admin.getARL(ca));
		assertArrayEquals("NULL".getBytes(), admin.getCRL(ca));
		admin.updateCaCertificate(ca, Arrays.asList(cert2), cert3);
		assertArrayEquals(cert2, LDAPConnector.getCaCertificate(url, ca));
		assertArrayEquals(cert3, admin.getARL(ca));
		// A CA certificate and a cross certificate are both kept, on publish and on update.
		admin.publishCaCertificate("cn=Cross CA," + unit, Arrays.asList(cert1, cert2), null);
		assertArrayEquals(new byte[][] { cert1, cert2 }, caCertificates("cn=Cross CA," + unit));
		admin.updateCaCertificate(ca, Arrays.asList(cert3, cert1), cert3);
		assertArrayEquals(new byte[][] { cert3, cert1 }, caCertificates(ca));

		// Updating an entry that is not there creates it.
		admin.updateCRL(crl, cert2);
		assertArrayEquals(cert2, LDAPConnector.getCrlFromCrldp(url + crl));
		admin.publishCRL("cn=dp2," + unit, cert1);
		assertArrayEquals(cert1, LDAPConnector.getCrlFromCrldp(url + "cn=dp2," + unit));
		assertNull(admin.getUserCertificate(crl));

		String printed = run(() -> {
			try {
				admin.printAttributes(user, "(objectClass=*)");
			} catch (NamingException e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(printed.contains("cn: alice"), printed);
		assertTrue(printed.contains("sn: alice"), printed);

		for (int i = 0; i < CONNECTIONS; i++) {
			admin.updateUserCertificate(user, Arrays.asList(cert3));
			admin.publishCRL("cn=dp" + (i + 3) + "," + unit, cert1);
			admin.removeEntry("cn=dp" + (i + 3) + "," + unit);
			assertArrayEquals(cert3, admin.getUserCertificate(user));
			assertTrue(admin.search(user, "(cn=alice)"));
			run(() -> {
				try {
					admin.printAttributes(user, "(objectClass=*)");
				} catch (NamingException e) {
					throw new IllegalStateException(e);
				}
			});
		}

		admin.removeEntry(user);
		assertFalse(admin.search(user, "(objectClass=*)"));
		assertTrue(admin.search(unit, "(objectClass=cRLDistributionPoint)"));
		assertFalse(admin.search(unit, "(cn=nobody)"));
	}

	@Test
	void failuresAndConnectors() throws Exception {
		LDAPConnector admin = LDAPConnector.of(url, "cn=admin,c=kr", "<PASSWORD>");
		BasicAttributes attributes = new BasicAttributes("description", "x");
		assertThrows(NamingException.class, () -> admin.updateEntry("cn=missing,c=kr", attributes));
		assertThrows(NamingException.class, () -> admin.createEntry("cn=child,o=missing,c=kr", attributes));
		// A wrong password is refused.
		assertThrows(NamingException.class, () -> new LDAPConnector(url).setID("cn=admin,c=kr")
				.setPassword("wrong").createEntry("o=denied,c=kr", "denied", LDAPConnector.EntryType.Organization));
		assertSame(LDAPConnector.of(url), LDAPConnector.of(url));
		assertNotSame(admin, LDAPConnector.of(url, "cn=admin,c=kr", "<PASSWORD>"));
	}
}
