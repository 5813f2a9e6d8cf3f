package com.calbedor.util.dbcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Properties;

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
		ConnectionCacheFactory.setInstance(null);
		assertSame(ProviderFactory.class, ConnectionCacheFactory.getInstance().getClass());

		System.setProperty(key, SystemFactory.class.getName());
		try {
			ConnectionCacheFactory.setInstance(null);
			assertSame(SystemFactory.class, ConnectionCacheFactory.getInstance().getClass());
		} finally {
			System.clearProperty(key);
		}

		ConnectionCacheFactory factory = new ConnectionCacheFactoryImpl();
		ConnectionCacheFactory.setInstance(factory);
		assertSame(factory, ConnectionCacheFactory.getInstance());
		ConnectionCacheFactory.setInstance(null);
	}

	@Test
	public void keysInAnyCaseReachThePoolAndConnectionPropertiesTheDriver() throws Exception {
		Properties props = new Properties();
		props.setProperty("DRIVERCLASSNAME", "org.h2.Driver");
		props.setProperty("Url", "jdbc:h2:mem:keys");
		props.setProperty("maxlimit", "3");
		props.setProperty("CacheScheme", "3");
		props.setProperty("MAXWAIT", "500");
		props.setProperty("testsql", "SELECT 1");
		props.setProperty("TestOnAssign", "TRUE");
		props.setProperty("testOnReturn", "true");
		props.setProperty("ttlOverUse", "7");
		props.setProperty("connectionProperties", "user=alice;password=secret");
		ConnectionCache pool = ConnectionCacheFactory.getInstance().createConnectionCache(props);
		assertEquals(3, pool.getMaxLimit());
		assertEquals(ConnectionCache.SCHEME_FIXED_WAIT, pool.getCacheScheme());
		assertEquals(500, pool.getMaxWait());
		assertEquals("SELECT 1", pool.getTestSQL());
		assertTrue(pool.getTestOnAssign());
		assertTrue(pool.getTestOnReturn());
		assertFalse(pool.getTestOnIdle());
		assertEquals(7, pool.getTTLOverUse());

		Connection conn = pool.getConnection();
		assertEquals("ALICE", TestPools.selectOne(conn, "SELECT CURRENT_USER"));
		conn.close();
		pool.close();
	}
}
