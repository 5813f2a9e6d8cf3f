/*
 * Checks the background monitor. With maxOrphanTime 1 and monitorInterval 1, a connection that is
 * borrowed and never returned is closed by the monitor. With testOnIdle on and a test query on a
 * missing table, idle connections are dropped until the cache is empty. Given the 10-second floor
 * in the class comment, waitFor allows 15 seconds. After close and start, setting the interval to
 * 0 and back to 1 still gives a monitor that revokes orphans.
 */
package com.calbedor.util.dbcp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;

import org.junit.Test;

import com.calbedor.util.dbcp.ConnectionCache;
import com.calbedor.util.dbcp.TestPools;

/** The monitor runs every 10 seconds at the most often. */
public class CacheMonitorTest {

	/**
	 * Polls every 100 ms for up to 15 seconds, then fails if the connection is still open.
	 */
	private static void waitFor(Connection conn) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!conn.isClosed() && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		assertTrue("the orphan was not revoked", conn.isClosed());
	}

	@Test(timeout = 60000)
	public void monitorRevokesOrphansAndDropsIdleConnectionsThatFailTheirTest() throws Exception {
		ConnectionCache pool = TestPools.pool("monitor", "maxOrphanTime", "1", "monitorInterval", "1",
				"traceAssign", "true", "logLevel", "2", "testOnIdle", "true", "maxIdleTime", "1",
				"testSQL", "SELECT * FROM missing");
		StringWriter log = new StringWriter();
		pool.setLogWriter(new PrintWriter(log, true));
		Connection orphan = pool.getConnection();
		// One connection is borrowed and returned at once, so an idle connection exists for the
		// idle test to drop.
		pool.getConnection().close();
		assertEquals(2, pool.getCacheSize());

		waitFor(orphan);
		// traceAssign makes the revoke logging include the borrower's stack, which names this test
		// method.
		assertTrue(log.toString().contains("monitorRevokesOrphansAndDropsIdleConnectionsThatFailTheirTest"));
		long deadline = System.currentTimeMillis() + 5000;
		while (pool.getCacheSize() > 0 && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		// Every idle connection failed SELECT * FROM missing, so the monitor emptied the cache.
		assertEquals(0, pool.getCacheSize());

		pool.close();
		pool.start();
		pool.setMonitorInterval(0);
		pool.setMonitorInterval(1);
		// The restarted pool's monitor, after the interval went to 0 and back, still revokes the
		// unreturned loan.
		waitFor(pool.getConnection());
		pool.close();
	}
}
