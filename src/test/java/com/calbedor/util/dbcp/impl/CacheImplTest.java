/*
 * Tests the pool through the ConnectionCache API on H2 in-memory databases. It covers how each
 * cache scheme acts when the pool is full, lazy start with close and restart, and the tests and
 * time limits that drop a connection on return or on loan. It also covers walking and evicting
 * entries through the iterator, and log level filtering. The SESSION_ID() query tells whether a
 * later loan reuses the same physical connection; a changed id means the pool dropped the old one
 * and opened another.
 */
package com.calbedor.util.dbcp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;

import org.junit.Test;

import com.calbedor.util.dbcp.ConnectionCache;
import com.calbedor.util.dbcp.ConnectionProxy;
import com.calbedor.util.dbcp.TestPools;

public class CacheImplTest {

	private static final String SESSION = "SELECT SESSION_ID()";

	/** Fails when the session named by the variable @broken is tested. */
	private static final String TEST_SQL = "SELECT 1 / (1 - COALESCE(@broken, 0))";

	/**
	 * Expects the pool's exact busy message, not just any SQLException.
	 */
	private static void assertTooBusy(ConnectionCache pool) {
		try {
			pool.getConnection();
			fail("a full pool lent a connection");
		} catch (SQLException e) {
			assertEquals("Too busy, no idle connection.", e.getMessage());
		}
	}

	/**
	 * Closes the connection from another thread after a delay, so the calling thread can block in
	 * getConnection until that return wakes it. An exception here ends only that thread and does
	 * not fail the test.
	 */
	private static void closeLater(final Connection conn, final long millis) {
		new Thread() {
			public void run() {
				try {
					sleep(millis);
					conn.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
	}

	@Test
	public void fixedFailSchemeFailsAtOnceAndMaxWaitZeroChoosesIt() throws Exception {
		ConnectionCache pool = TestPools.pool("fail", "maxLimit", "1", "cacheScheme", "2", "maxWait", "5000");
		Connection held = pool.getConnection();
		long start = System.currentTimeMillis();
		assertTooBusy(pool);
		// Fails in well under a second even though maxWait is 5000, so scheme 2 does not wait.
		assertTrue(System.currentTimeMillis() - start < 1000);
		pool.setCacheScheme(ConnectionCache.SCHEME_FIXED_WAIT);
		pool.setMaxWait(0);
		// Setting maxWait to 0 under the waiting scheme makes the pool report the failing scheme
		// instead.
		assertEquals(ConnectionCache.SCHEME_FIXED_FAIL, pool.getCacheScheme());
		held.close();
		pool.close();
	}

	@Test(timeout = 10000)
	public void fixedWaitSchemeWaitsForAReturnedConnection() throws Exception {
		ConnectionCache pool = TestPools.pool("wait", "maxLimit", "1", "cacheScheme", "3", "maxWait", "1000");
		Connection held = pool.getConnection();
		long start = System.currentTimeMillis();
		assertTooBusy(pool);
		// The failed loan took the full maxWait of 1000 ms before giving up.
		assertTrue(System.currentTimeMillis() - start >= 1000);

		closeLater(held, 300);
		// Blocks until closeLater returns held after about 300 ms, inside the 1000 ms limit.
		held = pool.getConnection();
		pool.setMaxWait(-1);
		closeLater(held, 300);
		// With maxWait -1 the loan still waits for the return instead of failing.
		held = pool.getConnection();
		assertEquals("1", TestPools.selectOne(held, "SELECT 1"));
		held.close();
		pool.close();
	}

	@Test
	public void dynamicGrowSchemeGrowsPastMaxLimitAndShrinksBack() throws Exception {
		ConnectionCache pool = TestPools.pool("grow", "maxLimit", "1", "cacheScheme", "1");
		Connection first = pool.getConnection();
		Connection second = pool.getConnection();
		// Scheme 1 lent a second connection past maxLimit 1, so two are cached.
		assertEquals(2, pool.getCacheSize());
		first.close();
		second.close();
		assertEquals(1, pool.getCacheSize());
		// After both are returned, the cache shrinks back to one idle connection.
		assertEquals(1, pool.getSpareSize());
		pool.close();
	}

	@Test
	public void startsLazilyClosesAndStartsAgain() throws Exception {
		ConnectionCache pool = TestPools.pool("life", "maxLimit", "10");
		// Nothing is opened before the first loan.
		assertEquals("State:initial,Active:0,Spare:0.", pool.toString());
		Connection lent = pool.getConnection();
		assertEquals(5, pool.getMaxSpare());
		assertEquals(2, pool.getMinSpare());
		// After the first loan with maxLimit 10, the pool reports maxSpare 5 and minSpare 2, and
		// holds two connections: one lent and one spare.
		assertEquals(2, pool.getCacheSize());
		assertEquals(1, pool.getActiveSize());
		assertEquals(1, pool.getSpareSize());

		String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
		Connection watcher = DriverManager.getConnection("jdbc:h2:mem:life");
		// Three sessions are the pool's two connections plus the watcher.
		assertEquals("3", TestPools.selectOne(watcher, sessions));
		pool.close();
		assertTrue(pool.isClosed());
		assertTrue(lent.isClosed());
		// Closing the pool closed both of its connections, leaving only the watcher, and the lent
		// handle now reports closed.
		assertEquals("1", TestPools.selectOne(watcher, sessions));
		try {
			pool.getConnection();
			fail("a closed pool lent a connection");
		} catch (SQLException e) {
			assertEquals("ConnectionCache is closed.", e.getMessage());
		}

		// Restarting after close reopens the pool with two spare connections.
		pool.start();
		assertFalse(pool.isClosed());
		assertEquals(2, pool.getSpareSize());
		assertEquals("3", TestPools.selectOne(watcher, sessions));
		pool.close();
		watcher.close();
	}

	@Test
	public void returnTestsUseAndAgeDropConnectionsAndAutoCommitIsReset() throws Exception {
		// maxLimit 1 means each loan gets the single pooled connection unless the pool dropped it.
		ConnectionCache pool = TestPools.pool("back", "maxLimit", "1", "testOnReturn", "true",
				"testSQL", TEST_SQL, "TTLOverUse", "2", "TTLOverAge", "1");
		Connection conn = pool.getConnection();
		String first = TestPools.selectOne(conn, SESSION);
		conn.setAutoCommit(false);
		conn.close();

		conn = pool.getConnection();
		assertEquals(first, TestPools.selectOne(conn, SESSION));
		// Auto-commit was switched off before the return, but the connection comes back with it
		// on.
		assertTrue(conn.getAutoCommit());
		conn.close();

		conn = pool.getConnection();
		assertEquals(first, TestPools.selectOne(conn, SESSION));
		conn.close();
		conn = pool.getConnection();
		String second = TestPools.selectOne(conn, SESSION);
		// The same session served three loans. It was dropped on the return after the third, the
		// first use count over TTLOverUse 2.
		assertNotEquals("used over TTLOverUse", first, second);
		// Makes TEST_SQL fail on this session, so testOnReturn drops it when it is closed.
		conn.createStatement().execute("SET @broken = 1");
		conn.close();

		conn = pool.getConnection();
		String third = TestPools.selectOne(conn, SESSION);
		assertNotEquals("failed the test on return", second, third);
		// Held past TTLOverAge of 1 second before returning, so the return drops it by age.
		Thread.sleep(1100);
		conn.close();
		conn = pool.getConnection();
		assertNotEquals("older than TTLOverAge", third, TestPools.selectOne(conn, SESSION));
		conn.close();
		pool.close();
	}

	@Test
	public void assignTestAndMaxIdleTimeDropConnections() throws Exception {
		ConnectionCache pool = TestPools.pool("out", "maxLimit", "1", "testOnAssign", "true",
				"testSQL", TEST_SQL, "maxIdleTime", "1");
		Connection conn = pool.getConnection();
		String first = TestPools.selectOne(conn, SESSION);
		conn.close();
		// Reaches the physical connection of the idle entry without borrowing it, so @broken can
		// be set behind the pool.
		Connection side = ((ConnectionProxy) pool.iterator().next()).getConnection();
		side.createStatement().execute("SET @broken = 1");

		// testOnAssign runs TEST_SQL on the broken idle connection, fails, and a new session is
		// lent instead.
		conn = pool.getConnection();
		String second = TestPools.selectOne(conn, SESSION);
		assertNotEquals("failed the test on assign", first, second);
		conn.close();
		// Idle longer than maxIdleTime of 1 second, so the next loan gets a new session.
		Thread.sleep(1100);
		conn = pool.getConnection();
		assertNotEquals("idle over maxIdleTime", second, TestPools.selectOne(conn, SESSION));
		conn.close();
		pool.close();
	}

	@Test
	public void iteratorShowsEntriesAndRemoveEvictsThem() throws Exception {
		// maxLimit 4 with both spare limits at 2; after one loan the pool holds one lent and one
		// idle entry.
		ConnectionCache pool = TestPools.pool("iterate", "maxLimit", "4", "minSpare", "2", "maxSpare", "2",
				"traceAssign", "true");
		Connection lent = pool.getConnection();
		ConnectionProxy using = null;
		int idle = 0;
		for (Iterator it = pool.iterator(); it.hasNext();) {
			ConnectionProxy entry = (ConnectionProxy) it.next();
			if (entry.isUsing())
				using = entry;
			else
				idle++;
		}
		assertEquals(1, idle);
		// traceAssign records the borrower's stack, so the stack names this test method.
		assertEquals(1, using.getAssignCount());
		assertTrue(using.getAssignTime() >= using.getCreateTime());
		StringWriter stack = new StringWriter();
		using.getAssignStack().printStackTrace(new PrintWriter(stack));
		assertTrue(stack.toString().contains("iteratorShowsEntriesAndRemoveEvictsThem"));
		Connection side = using.getConnection();
		assertEquals("1", TestPools.selectOne(side, "SELECT 1"));
		side.close();
		// Closing the physical connection reached through the entry leaves the lent handle
		// reporting open.
		assertFalse(lent.isClosed());

		StringWriter dump = new StringWriter();
		pool.dump(new PrintWriter(dump));
		assertTrue(dump.toString().contains("State:running,Active:1,Spare:1."));
		assertTrue(dump.toString().contains("iteratorShowsEntriesAndRemoveEvictsThem"));

		for (Iterator it = pool.iterator(); it.hasNext();) {
			if (!((ConnectionProxy) it.next()).isUsing())
				it.remove();
		}
		// Removing the idle entries through the iterator evicted them, taking Spare to 0.
		assertEquals("State:running,Active:1,Spare:0.", pool.toString());
		Iterator it = pool.iterator();
		it.next();
		it.remove();
		// Removing the lent entry closes the handle that was lent out.
		assertTrue(lent.isClosed());
		assertEquals("State:running,Active:0,Spare:0.", pool.toString());

		// After every entry is evicted, the pool still lends working connections.
		Connection one = pool.getConnection();
		Connection two = pool.getConnection();
		assertEquals("1", TestPools.selectOne(one, "SELECT 1"));
		assertEquals("1", TestPools.selectOne(two, "SELECT 1"));
		pool.close();
	}

	@Test
	public void logWritesMessagesAtOrBelowTheLevelSet() throws Exception {
		ConnectionCache pool = TestPools.pool("log");
		// Started explicitly so the pool is running when setDriverClassName is called below.
		pool.start();
		StringWriter out = new StringWriter();
		pool.setLogWriter(new PrintWriter(out, true));
		pool.setLogLevel(ConnectionCache.LOG_ERROR);
		pool.setDriverClassName("org.h2.Driver");
		// At LOG_ERROR, the warning about changing the driver class of a running pool is not
		// written.
		assertEquals("", out.toString());
		pool.setLogLevel(ConnectionCache.LOG_WARNING);
		pool.setDriverClassName("org.h2.Driver");
		assertTrue(out.toString().contains("modify DriverClassName on running"));

		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			// With no log writer, the same warning goes to System.err. System.err is swapped here
			// to catch it, and restored in finally.
			pool.setLogWriter(null);
			pool.setDriverClassName("org.h2.Driver");
		} finally {
			System.setErr(stderr);
		}
		assertTrue(err.toString().contains("modify DriverClassName on running"));
		pool.close();
	}
}
