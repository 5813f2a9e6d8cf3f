/*
 * Builds a connection pool as a fresh CacheImpl. When given properties, it copies them into a map
 * keyed in upper case and applies each recognised key through the pool's setter, parsing numbers
 * with Integer.parseInt and flags with Boolean.valueOf. CONNECTIONPROPERTIES is split into
 * key=value pairs that are passed to the pool one by one.
 */
package com.calbedor.util.dbcp.impl;

import com.calbedor.util.dbcp.ConnectionCache;
import com.calbedor.util.dbcp.ConnectionCacheFactory;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/** 连接池对象工厂类实现 */
public class ConnectionCacheFactoryImpl extends ConnectionCacheFactory  
{
	/** 构建连接池实例 */
	public ConnectionCache createConnectionCache() throws SQLException 
	{
		// Each call returns a new, separate pool instance.
		return new CacheImpl();
	}

	/** 根据连接池属性配置构建连接池实例 */
	public ConnectionCache createConnectionCache(Properties props)
			throws SQLException 
	{
		String key = null;
		String val = null;
		// Keys are upper-cased here so lookups ignore case, and "maxLimit" and "MaxLimit" both
		// read as MAXLIMIT; if two keys differ only in case, whichever is enumerated last wins,
		// and that order is not fixed.
		Properties config = new Properties();
		ConnectionCache cci = createConnectionCache();
	
		if (props != null) {
			Enumeration enumeration = props.keys();
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				val = props.getProperty(key);
				// getProperty returns null for a value that is not a String, so such entries are
				// skipped.
				if (key != null && val != null)
					config.put(key.toUpperCase(), val);
			}
		}
	
		val = config.getProperty("DRIVERCLASSNAME");
		if (val != null)
			cci.setDriverClassName(val);
	
		val = config.getProperty("URL");
		if (val != null)
			cci.setURL(val);
	
		val = config.getProperty("USERNAME");
		if (val != null)
			cci.setUserName(val);
	
		val = config.getProperty("PASSWORD");
		if (val != null)
			cci.setPassWord(val);
	
		val = config.getProperty("CACHESCHEME");
		// A value that is not a plain decimal int, such as "ten" or " 5", makes parseInt throw
		// NumberFormatException; no pool is returned then, and the setters already applied are
		// lost with it.
		if (val != null)
			cci.setCacheScheme(Integer.parseInt(val));
	
		val = config.getProperty("LOGINTIMEOUT");
		if (val != null)
			cci.setLoginTimeout(Integer.parseInt(val));
	
		val = config.getProperty("LOGLEVEL");
		if (val != null)
			cci.setLogLevel(Integer.parseInt(val));
	
		val = config.getProperty("MAXIDLETIME");
		if (val != null)
			cci.setMaxIdleTime(Integer.parseInt(val));
	
		val = config.getProperty("MAXLIMIT");
		if (val != null)
			cci.setMaxLimit(Integer.parseInt(val));
	
		val = config.getProperty("MAXORPHANTIME");
		if (val != null)
			cci.setMaxOrphanTime(Integer.parseInt(val));
	
		val = config.getProperty("MAXSPARE");
		if (val != null)
			cci.setMaxSpare(Integer.parseInt(val));
	
		val = config.getProperty("MAXWAIT");
		if (val != null)
			cci.setMaxWait(Integer.parseInt(val));
	
		val = config.getProperty("MINLIMIT");
		if (val != null)
			cci.setMinLimit(Integer.parseInt(val));
	
		val = config.getProperty("MINSPARE");
		if (val != null)
			cci.setMinSpare(Integer.parseInt(val));
	
		val = config.getProperty("MONITORINTERVAL");
		if (val != null)
			cci.setMonitorInterval(Integer.parseInt(val));
	
		// Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" set the flag to
		// false.
		val = config.getProperty("TESTONASSIGN");
		if (val != null)
			cci.setTestOnAssign(Boolean.valueOf(val).booleanValue());
	
		val = config.getProperty("TESTONIDLE");
		if (val != null)
			cci.setTestOnIdle(Boolean.valueOf(val).booleanValue());
	
		val = config.getProperty("TESTONRETURN");
		if (val != null)
			cci.setTestOnReturn(Boolean.valueOf(val).booleanValue());
	
		val = config.getProperty("TESTSQL");
		if (val != null)
			cci.setTestSQL(val);
	
		val = config.getProperty("TRACEASSIGN");
		if (val != null)
			cci.setTraceAssign(Boolean.valueOf(val).booleanValue());
	
		val = config.getProperty("TTLOVERAGE");
		if (val != null)
			cci.setTTLOverAge(Integer.parseInt(val));
	
		val = config.getProperty("TTLOVERUSE");
		if (val != null)
			cci.setTTLOverUse(Integer.parseInt(val));
	
		val = config.getProperty("CONNECTIONPROPERTIES");
		if (val != null) {
	
			// Empty pieces between semicolons are dropped, and a piece with no '=' or starting
			// with '=' is skipped. Only the first '=' splits, so "a=1;;b=x=y" sets a to 1 and b to
			// x=y; keys keep their case and spaces.
			StringTokenizer st = new StringTokenizer(val, ";");
			while (st.hasMoreTokens()) {
				String sToken = st.nextToken();
				int iIndex = sToken.indexOf('=');
				if (iIndex > 0) {
					key = sToken.substring(0, iIndex);
					val = sToken.substring(iIndex + 1);
					cci.setConnectionProperty(key, val);
				}
			}
		}
	
		return cci;
	}//end of createConnectionCache(Properties)

}
