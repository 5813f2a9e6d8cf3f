/*
 * Checks how ConnectionCacheFactory picks its singleton, and how a pool built by the default
 * factory reads its Properties. The first test clears the instance before each lookup. With no
 * system property, the class named in the provider resource is chosen. With the system property
 * keyed by the factory class name, that class is chosen. An instance passed to setInstance comes
 * back as is. The second test writes every key in a different letter case, checks each pool
 * getter, then borrows a connection while capturing root log4j output.
 */
package com.calbedor.util.dbcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.calbedor.util.dbcp.impl.ConnectionCacheFactoryImpl;

public class ConnectionCacheFactoryTest {

	/** Named by META-INF/provider.properties among the test resources. */
	public static class ProviderFactory extends ConnectionCacheFactoryImpl {
	}

	public static class SystemFactory extends ConnectionCacheFactoryImpl {
	}

	@Test
	public void systemPropertyThenProviderFileChooseTheFactoryAndSetInstanceReplacesIt() {
		String key = ConnectionCacheFactory.class.getName();
		// Clearing the instance makes the next getInstance look the factory up again instead of
		// returning one kept from an earlier call.
		ConnectionCacheFactory.setInstance(null);
		assertSame(ProviderFactory.class, ConnectionCacheFactory.getInstance().getClass());

		System.setProperty(key, SystemFactory.class.getName());
		try {
			ConnectionCacheFactory.setInstance(null);
			assertSame(SystemFactory.class, ConnectionCacheFactory.getInstance().getClass());
		} finally {
			// Cleared in finally so a failed assertion cannot leave the property set for later
			// tests in the same JVM.
			System.clearProperty(key);
		}

		ConnectionCacheFactory factory = new ConnectionCacheFactoryImpl();
		ConnectionCacheFactory.setInstance(factory);
		assertSame(factory, ConnectionCacheFactory.getInstance());
		// Leaves the singleton empty so later tests repeat the lookup.
		ConnectionCacheFactory.setInstance(null);
	}

	@Test
	public void keysInAnyCaseReachThePoolAndConnectionPropertiesTheDriver() throws Exception {
		Properties props = new Properties();
		props.setProperty("DRIVERCLASSNAME", "org.h2.Driver");
		props.setProperty("Url", "jdbc:h2:mem:keys");
		props.setProperty("maxlimit", "3");
		// The value 3 is what getCacheScheme reports back as SCHEME_FIXED_WAIT.
		props.setProperty("CacheScheme", "3");
		props.setProperty("MAXWAIT", "500");
		props.setProperty("testsql", "SELECT 1");
		props.setProperty("TestOnAssign", "TRUE");
		props.setProperty("testOnReturn", "true");
		props.setProperty("ttlOverUse", "7");
		// These pairs reach the driver: the CURRENT_USER check below sees the user, upper-cased by
		// H2.
		props.setProperty("connectionProperties", "user=alice;password=secret");
		ConnectionCache pool = ConnectionCacheFactory.getInstance().createConnectionCache(props);
		assertEquals(3, pool.getMaxLimit());
		assertEquals(ConnectionCache.SCHEME_FIXED_WAIT, pool.getCacheScheme());
		assertEquals(500, pool.getMaxWait());
		assertEquals("SELECT 1", pool.getTestSQL());
		assertTrue(pool.getTestOnAssign());
		assertTrue(pool.getTestOnReturn());
		// testOnIdle is never set here, so false is its default.
		assertFalse(pool.getTestOnIdle());
		assertEquals(7, pool.getTTLOverUse());

		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// The appender is attached only around getConnection, so the captured text is the connect
		// logging alone.
		Logger.getRootLogger().addAppender(appender);
		Connection conn = pool.getConnection();
		Logger.getRootLogger().removeAppender(appender);
		assertTrue(log.toString().contains("Connected 'jdbc:h2:mem:keys'"));
		// The password value given in connectionProperties must not appear anywhere in that
		// logging.
		assertFalse("the password was logged", log.toString().contains("secret"));
		assertEquals("ALICE", TestPools.selectOne(conn, "SELECT CURRENT_USER"));
		conn.close();
		pool.close();
	}
}
