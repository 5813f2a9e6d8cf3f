package com.calbedor.util.dbcp.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

/** 
 * JDK1.3代理模式的连接回调程序. 
 * <p>此代理不支持非close以外的方法的同步,
 * 需要由应用程序保证同一Connection上的操作是单线程执行的。
 */
final class HookConnection implements InvocationHandler {
	private Connection m_actualConn;

	private volatile ConnectionWrapper m_wrapedConn;

	/** 构造代理逻辑连接,此时连接实例尚未被封装 */
	HookConnection(Connection conn) {
		m_actualConn = conn;
		m_wrapedConn = null;
	}
	
	/** 构造代理逻辑连接,此时连接实例已被封装 */
	HookConnection(ConnectionWrapper conn) {
		m_actualConn = conn.getConnection();
		m_wrapedConn = conn;
	}
	
	/** 实现java.lang.reflect.InvocationHandler接口的方法 */
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

		// After close(), isClosed() gives true, a second close does nothing and every other call
		// throws.
		if (m_actualConn == null) {
			if ("isClosed".equals(method.getName()))
				return Boolean.TRUE;
			if ("close".equals(method.getName()))
				return null;
			throw new SQLException("Attempted to use Connection after closed() was called.");
		}

		// Any method named close is matched, whatever its parameters.
		if ("close".equals(method.getName())) {
			m_actualConn = null;
			ConnectionWrapper conn = m_wrapedConn;
			m_wrapedConn = null;
			if (conn != null)
				conn.recycle();
			return null;
		} else {
			// Every other call goes straight to the physical connection, and what it throws
			// reaches the caller as thrown.
			try {
				return method.invoke(m_actualConn, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
	}//end of invoke
}
