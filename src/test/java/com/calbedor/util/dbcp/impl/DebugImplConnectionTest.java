/*
 * Checks the handles the pool lends when log4j is left unconfigured. The connection is a
 * DebugImplConnection. Its plain statements are ImplStatement and its prepared statements are
 * SqlTraceImplPreparedStatement. Each executed SQL string reaches Tracer's logger with the time it
 * took. Queries through the wrappers still return their rows. A closed handle refuses use, and a
 * second close does not hand the connection back again.
 */
package com.calbedor.util.dbcp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.calbedor.util.dbcp.ConnectionCache;
import com.calbedor.util.dbcp.TestPools;

/** With nothing configuring log4j, debug is on for ConnectionWrapper and Tracer. */
public class DebugImplConnectionTest {

	/**
	 * Rendered messages caught from Tracer's logger, in arrival order.
	 */
	private final List<String> traced = new ArrayList<String>();

	private final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			traced.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	private ConnectionCache pool;

	@Before
	public void setUp() throws Exception {
		// Attached before the pool is built, so every trace from this test is caught.
		Logger.getLogger(Tracer.class).addAppender(appender);
		pool = TestPools.pool("debug");
	}

	@After
	public void tearDown() throws Exception {
		Logger.getLogger(Tracer.class).removeAppender(appender);
		pool.close();
	}

	@Test
	public void statementsAreWrappedReturnTheirRowsAndReachTracer() throws Exception {
		Connection conn = pool.getConnection();
		assertTrue(conn instanceof DebugImplConnection);

		Statement stmt = conn.createStatement();
		assertTrue(stmt instanceof ImplStatement);
		stmt.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(10))");
		// Tracer writes each executed statement as exec sql: followed by the SQL and the time
		// used; the CREATE is the first message.
		assertTrue(traced.get(0).startsWith("exec sql: CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(10)), time used="));

		PreparedStatement ps = conn.prepareStatement("INSERT INTO t VALUES (?, ?)");
		assertTrue(ps instanceof SqlTraceImplPreparedStatement);
		ps.setInt(1, 1);
		ps.setString(2, "one");
		ps.executeUpdate();
		ps.setInt(1, 2);
		// setNString goes through the prepared statement wrapper as well.
		ps.setNString(2, "two");
		ps.executeUpdate();
		ps.close();
		assertTrue(ps.isClosed());

		ResultSet rs = stmt.executeQuery("SELECT name FROM t ORDER BY id");
		assertTrue(rs.next());
		assertEquals("one", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("two", rs.getString(1));
		assertFalse(rs.next());
		// The query is the most recent trace, logged when it ran.
		assertTrue(traced.get(traced.size() - 1).startsWith("exec sql: SELECT name FROM t ORDER BY id, time used="));
		stmt.close();
		conn.close();

		int spare = pool.getSpareSize();
		try {
			conn.createStatement();
			fail("a closed handle was used");
		} catch (SQLException e) {
			assertEquals("Attempted to use Connection after closed() was called.", e.getMessage());
		}
		conn.close();
		// The second close did not add a spare entry, so the connection was handed back only once.
		assertEquals(spare, pool.getSpareSize());
	}
}
