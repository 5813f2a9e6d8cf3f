/*
 * Resolves JNDI References through NamingManager with DataSourceFactory named as their factory. A
 * reference whose class is DataSource or ConnectionCache becomes a working pool built from its
 * string addresses. Any other class name gives null.
 */
package com.calbedor.util.dbcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.sql.DataSource;

import org.junit.Test;

public class DataSourceFactoryTest {

	private static Reference reference(String className) {
		// A null factory location means the factory class is loaded from the class path.
		Reference ref = new Reference(className, DataSourceFactory.class.getName(), null);
		ref.add(new StringRefAddr("driverClassName", "org.h2.Driver"));
		ref.add(new StringRefAddr("url", "jdbc:h2:mem:jndi"));
		ref.add(new StringRefAddr("maxLimit", "2"));
		return ref;
	}

	@Test
	public void dataSourceAndConnectionCacheReferencesGiveAPool() throws Exception {
		String[] classNames = { DataSource.class.getName(), ConnectionCache.class.getName() };
		for (int i = 0; i < classNames.length; i++) {
			ConnectionCache pool = (ConnectionCache) NamingManager.getObjectInstance(
					reference(classNames[i]), null, null, null);
			assertEquals(2, pool.getMaxLimit());
			Connection conn = pool.getConnection();
			assertEquals("1", TestPools.selectOne(conn, "SELECT 1"));
			conn.close();
			pool.close();
		}
	}

	@Test
	public void otherReferenceGivesNull() throws Exception {
		// The same addresses under the class name java.lang.String give no object at all.
		assertNull(NamingManager.getObjectInstance(reference("java.lang.String"), null, null, null));
	}
}
