/*
 * Helpers shared by the pool tests. h2 gives the minimal driver and URL properties. pool adds
 * extra keys and asks whichever factory is current to build a pool. selectOne returns the first
 * column of the first row.
 */
package com.calbedor.util.dbcp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** Pool properties on an H2 database in memory, and a query that shows a connection works. */
public final class TestPools {

	private TestPools() {
	}

	public static Properties h2(String database) {
		Properties props = new Properties();
		props.setProperty("driverClassName", "org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
		// data survives when the pool drops all of its connections.
		props.setProperty("url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
		return props;
	}

	public static ConnectionCache pool(String database, String... keysAndValues) throws SQLException {
		Properties props = h2(database);
		// Arguments must come in key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		return ConnectionCacheFactory.getInstance().createConnectionCache(props);
	}

	public static String selectOne(Connection conn, String sql) throws SQLException {
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			// The result of next is not checked, so a query with no rows makes getString throw.
			rs.next();
			return rs.getString(1);
		} finally {
			stmt.close();
		}
	}
}
