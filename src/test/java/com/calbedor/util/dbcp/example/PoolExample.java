package com.calbedor.util.dbcp.example;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import com.calbedor.util.dbcp.ConnectionCache;
import com.calbedor.util.dbcp.ConnectionCacheFactory;
import com.calbedor.util.dbcp.impl.ConnectionCacheFactoryImpl;

/**
 * Borrows a connection from the pool named by the class path resource
 * /example-pool.properties, writes and reads two rows, then dumps and closes the pool.
 */
public class PoolExample {

	public static void main(String[] args) throws Exception {
		// Keeps the pool that PoolDriver has the factory build, so that it can be dumped and closed.
		final ConnectionCache[] pool = new ConnectionCache[1];
		ConnectionCacheFactory.setInstance(new ConnectionCacheFactoryImpl() {
			public ConnectionCache createConnectionCache(Properties props) throws SQLException {
				pool[0] = super.createConnectionCache(props);
				return pool[0];
			}
		});
		Class.forName("com.calbedor.util.dbcp.PoolDriver");

		Connection conn = DriverManager.getConnection("jdbc:trs:pool:#/example-pool.properties");
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))");
		stmt.close();

		PreparedStatement insert = conn.prepareStatement("INSERT INTO item (id, name) VALUES (?, ?)");
		insert.setInt(1, 1);
		insert.setString(2, "first");
		insert.executeUpdate();
		insert.setInt(1, 2);
		insert.setString(2, "second");
		insert.executeUpdate();
		insert.close();

		PreparedStatement select = conn.prepareStatement("SELECT id, name FROM item WHERE id >= ? ORDER BY id");
		select.setInt(1, 1);
		ResultSet rs = select.executeQuery();
		while (rs.next()) {
			System.out.println(rs.getInt(1) + " " + rs.getString(2));
		}
		rs.close();
		select.close();
		conn.close();

		PrintWriter out = new PrintWriter(System.out);
		pool[0].dump(out);
		out.flush();
		pool[0].close();
	}
}
