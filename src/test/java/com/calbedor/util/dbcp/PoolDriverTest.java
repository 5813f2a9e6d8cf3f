/*
 * Exercises PoolDriver URLs that start with jdbc:trs:pool: and name either a class path resource
 * after # or a file after @. Every URL with the same name shares one pool, so a second loan from a
 * pool of maxLimit 1 fails. A ? suffix on the URL gives a separate pool. Bad prefixes, blank
 * names, names with neither # nor @, and missing resources or files fail with texts from the
 * Messages bundle.
 */
package com.calbedor.util.dbcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PoolDriverTest {

	/**
	 * The tests treat this resource as a pool whose maxLimit is 1.
	 */
	private static final String SINGLE = "jdbc:trs:pool:#/single-pool.properties";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void loadDriver() throws Exception {
		// DriverManager.getConnection in the tests below relies on this class having been loaded
		// first.
		Class.forName("com.calbedor.util.dbcp.PoolDriver");
	}

	@Test
	public void sameNameIsOnePoolAndSuffixMakesAnother() throws Exception {
		Connection first = DriverManager.getConnection(SINGLE);
		try {
			DriverManager.getConnection(SINGLE);
			fail("a pool of maxLimit 1 lent its connection twice");
		} catch (SQLException e) {
			assertEquals("Too busy, no idle connection.", e.getMessage());
		}
		// The ?other suffix opens a second pool from the same resource, so this loan succeeds
		// while first is still held.
		Connection other = DriverManager.getConnection(SINGLE + "?other");
		assertEquals("1", TestPools.selectOne(other, "SELECT 1"));
		other.close();
		first.close();
		// Once first is returned, the shared pool lends again, showing that close handed the
		// connection back.
		DriverManager.getConnection(SINGLE).close();
	}

	@Test
	public void fileNamedAfterAt() throws Exception {
		File file = folder.newFile("pool.properties");
		FileWriter writer = new FileWriter(file);
		// Writes the H2 driver and URL properties to the temporary file that the @ form then
		// reads.
		TestPools.h2("file").store(writer, null);
		writer.close();
		Connection conn = DriverManager.getConnection("jdbc:trs:pool:@" + file.getPath());
		assertEquals("1", TestPools.selectOne(conn, "SELECT 1"));
		conn.close();
	}

	@Test
	public void badUrlsAndNamesFailWithTheBundleText() throws Exception {
		assertFails("jdbc:trs:poolx#/single-pool.properties", "pooldriver.invalid.url");
		assertFails("jdbc:trs:pool:   ", "pooldriver.invalid.url");
		// A name with neither # nor @ in front counts as an invalid name, not an invalid URL.
		assertFails("jdbc:trs:pool:single-pool.properties", "pooldriver.invalid.name");
		assertFails("jdbc:trs:pool:#/no-such.properties", "pooldriver.invalid.name");
		assertFails("jdbc:trs:pool:@" + folder.getRoot() + "/missing.properties", "pooldriver.invalid.name");
	}

	private static void assertFails(String url, String key) {
		try {
			new PoolDriver().connect(url, new Properties());
			fail("connected to " + url);
		} catch (SQLException e) {
			String text = ResourceBundle.getBundle("com.calbedor.util.dbcp.Messages").getString(key);
			// The driver's message only has to start with the bundle text. The full message is
			// shown if the assertion fails.
			assertTrue(e.getMessage(), e.getMessage().startsWith(text));
		}
	}
}
