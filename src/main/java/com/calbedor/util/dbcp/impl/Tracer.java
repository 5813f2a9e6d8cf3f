/*
 * Logs executed SQL with a call stack through log4j. Every statement is logged when debug is on or
 * when it took at least EXETIME_THRESHOLD ms; otherwise only updates mentioning docstatus are. The
 * two-argument trace passes null parameters.
 */
package com.calbedor.util.dbcp.impl;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Logs executed SQL statements that are slow, or all of them when debug
 * logging is enabled, together with the call stack.
 */
public class Tracer {

	private final static Logger LOG = Logger.getLogger(Tracer.class);

	public static long EXETIME_THRESHOLD = 2000;

	public static void trace(String sql, long execTime, Map params) {
		// The comparison is inclusive: 2000 ms qualifies, 1999 does not.
		boolean debug = LOG.isDebugEnabled() || execTime >= EXETIME_THRESHOLD;
		if (debug) {
			String msg = new StringBuffer()
					.append("exec sql: ").append(sql).append(", time used=").append(execTime).toString();
			if (params != null) {
				msg = new StringBuffer(msg).append(".\n Parameters: ").append(params).toString();
			}
			LOG.info(msg, new Exception("For call stack inspect."));
		} else {
			// The text is lowercased, so "UPDATE ... DocStatus" matches. Such an update is logged
			// when params is non-null, or otherwise when the text contains "=1".
			String temp = sql.trim().toLowerCase();
			if (temp.startsWith("update") && temp.indexOf("docstatus") != -1) {
				String msg = new StringBuffer()
						.append("exec sql: ").append(sql).append(", time used=").append(execTime).toString();
				if (params != null) {
					msg = new StringBuffer(msg).append(".\n Parameters: ").append(params).toString();
					LOG.info(msg, new Exception("For call stack inspect."));
				}
				else if (temp.indexOf("=1") != -1) {
					LOG.info(msg, new Exception("For call stack inspect."));					
				}
			}
		}
	}

	public static void trace(String sql, long time) {
		trace(sql, time, null);
	}
}
