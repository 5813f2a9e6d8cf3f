/*
 * Runs with proxy mode switched on by a system property, and checks that lent handles are dynamic
 * proxies. A proxy forwards calls to the driver and throws the driver's own SQLException
 * unchanged. Closing it twice returns the connection once, and a closed proxy refuses use. The
 * second test uses a driver whose connection class gets Connection only from its superclass, and
 * checks that such handles still work.
 */
package com.calbedor.util.dbcp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbc.JdbcConnection;
import org.junit.Test;

import com.calbedor.util.dbcp.ConnectionCache;
import com.calbedor.util.dbcp.ConnectionProxy;
import com.calbedor.util.dbcp.TestPools;

/** Runs in a JVM of its own, as the build forks one for each test class. */
public class ProxyModeTest {

	static {
		// Set in the static initializer so the property is in place before this class's tests
		// build any pool.
		System.setProperty("com.calbedor.util.dbcp.impl.proxy.enable", "true");
	}

	/** Its connections have Connection from their superclass only. */
	public static class SubclassDriver extends org.h2.Driver {
		public Connection connect(String url, Properties info) throws SQLException {
			// The empty anonymous subclass wraps H2's connection, so the returned class inherits
			// Connection instead of declaring it.
			return new JdbcConnection((JdbcConnection) super.connect(url, info)) {
			};
		}
	}

	@Test
	public void proxyHandleForwardsThrowsTheDriversErrorAndClosesOnce() throws Exception {
		ConnectionCache pool = TestPools.pool("proxy", "maxLimit", "1");
		Connection conn = pool.getConnection();
		// In proxy mode the handle is a java.lang.reflect.Proxy, not a wrapper class.
		assertTrue(Proxy.isProxyClass(conn.getClass()));
		assertEquals("1", TestPools.selectOne(conn, "SELECT 1"));
		try {
			conn.prepareStatement("selec bad");
			fail("bad SQL was prepared");
		} catch (SQLException e) {
			// The driver's SQLException comes through with H2's own error code for the syntax
			// error.
			assertEquals(42001, e.getErrorCode());
		}
		conn.close();
		assertTrue(conn.isClosed());
		// A second close is ignored; the pool still has exactly one spare.
		conn.close();
		assertEquals(1, pool.getSpareSize());
		try {
			conn.createStatement();
			fail("a closed handle was used");
		} catch (SQLException e) {
			assertEquals("Attempted to use Connection after closed() was called.", e.getMessage());
		}
		pool.close();
	}

	@Test
	public void proxyHandlesAreConnectionsWhenTheDriversSuperclassImplementsIt() throws Exception {
		ConnectionCache pool = TestPools.pool("inherited", "driverClassName", SubclassDriver.class.getName());
		Connection conn = pool.getConnection();
		assertEquals("1", TestPools.selectOne(conn, "SELECT 1"));
		// The physical connection behind the pool entry also works beside the lent proxy.
		Connection side = ((ConnectionProxy) pool.iterator().next()).getConnection();
		assertEquals("1", TestPools.selectOne(side, "SELECT 1"));
		conn.close();
		pool.close();
	}
}
