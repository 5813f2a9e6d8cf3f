/*
 * Wraps one physical JDBC connection as the connection handed to callers. Every method except
 * close, isClosed, isValid and the client-info setters first fails with SQLException once closed,
 * then forwards the call unchanged. close marks this object closed by dropping its physical
 * reference; when the object was built from a ConnectionWrapper, close also calls that wrapper's
 * recycle, which clears the wrapper's logical connection and passes the wrapper to its pool's
 * recycle. The closed state is one-way and lives only in this object, so each hand-out needs a new
 * instance.
 */
package com.calbedor.util.dbcp.impl;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/** 
 * Connection接口的ImplConnection实现类(非JDK1.3代理模式). 
 * <p>close时自动将此连接实例返回给连接池并重用物理连接。
 */
class ImplConnection implements Connection {
	/**
	 * Null means closed; it is set at construction, cleared only by close, and never restored.
	 */
	private Connection m_actualConn;

	/**
	 * Null when built from a bare connection or after close. close reads it into a local and
	 * clears it before recycling, so a second close through this object does not recycle again.
	 */
	private volatile ConnectionWrapper m_wrapedConn;

	/** 构造代理逻辑连接,传递物理连接实例 */
	ImplConnection(Connection conn) {
		m_actualConn = conn;
		// Without a wrapper there is no pool to return to: close drops the reference and leaves
		// the physical connection open.
		m_wrapedConn = null;
	}

	/** 构造代理逻辑连接,传递ConnectionWrappper实例 */
	ImplConnection(ConnectionWrapper conn) {
		// The physical connection is captured now; a later setConnection on the wrapper does not
		// change what this object forwards to.
		m_actualConn = conn.getConnection();
		m_wrapedConn = conn;
	}

	/** 检查连接是否可用,已关闭时抛出异常 */
	private void assertOpen() throws SQLException {
		// Gives the same message the proxy handler uses, so callers see one error whichever
		// wrapper type they hold.
		if (m_actualConn == null) {
			throw new SQLException("Attempted to use Connection after closed() was called.");
		}
	}

	/** 实现Connection接口方法 */
	public void clearWarnings() throws SQLException {
		assertOpen();
		m_actualConn.clearWarnings();
	}

	/** 实现Connection接口方法 */
	public void close() throws SQLException {
		// A second close does nothing, as JDBC asks.
		if (m_actualConn == null)
			return;
		// Clearing the reference first makes the object closed before recycling. Calls made during
		// or after recycle then fail in assertOpen rather than reach the physical connection once
		// it is back in the pool.
		m_actualConn = null;
		ConnectionWrapper cw = m_wrapedConn;
		m_wrapedConn = null;
		if (cw != null) {
			// Neither this method nor ConnectionWrapper.recycle closes the physical connection or
			// restores settings changed through this object, such as auto-commit or isolation.
			cw.recycle();
		}
	}

	/** 实现Connection接口方法 */
	public void commit() throws SQLException {
		assertOpen();
		m_actualConn.commit();
	}

	/** 实现Connection接口方法 */
	public Statement createStatement() throws SQLException {
		assertOpen();
		// Statements come straight from the physical connection and are not tracked; close here
		// leaves them open.
		return m_actualConn.createStatement();
	}

	/** 实现Connection接口方法 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		assertOpen();
		return m_actualConn.createStatement(resultSetType, resultSetConcurrency);
	}

	/** 实现Connection接口方法 */
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		assertOpen();
		return m_actualConn.createStatement(resultSetType,
				resultSetConcurrency, resultSetHoldability);
	}

	/** 实现Connection接口方法 */
	public boolean getAutoCommit() throws SQLException {
		assertOpen();
		return m_actualConn.getAutoCommit();
	}

	/** 实现Connection接口方法 */
	public String getCatalog() throws SQLException {
		assertOpen();
		return m_actualConn.getCatalog();
	}

	/** 实现Connection接口方法 */
	public int getHoldability() throws SQLException {
		assertOpen();
		return m_actualConn.getHoldability();
	}

	/** 实现Connection接口方法 */
	public DatabaseMetaData getMetaData() throws SQLException {
		assertOpen();
		// Metadata also comes from the physical connection, so its getConnection refers to that
		// connection, not this object.
		return m_actualConn.getMetaData();
	}

	/** 实现Connection接口方法 */
	public int getTransactionIsolation() throws SQLException {
		assertOpen();
		return m_actualConn.getTransactionIsolation();
	}

	/** 实现Connection接口方法 */
	public Map getTypeMap() throws SQLException {
		assertOpen();
		return m_actualConn.getTypeMap();
	}

	/** 实现Connection接口方法 */
	public SQLWarning getWarnings() throws SQLException {
		assertOpen();
		return m_actualConn.getWarnings();
	}

	/** 实现Connection接口方法 */
	public boolean isClosed() throws SQLException {
		// Reports only this object's state. After close it is true although the physical
		// connection stays open, and before close it is false even if the driver has closed the
		// physical connection.
		if (m_actualConn == null)
			return true;
		else
			return false;
	}

	/** 实现Connection接口方法 */
	public boolean isReadOnly() throws SQLException {
		assertOpen();
		return m_actualConn.isReadOnly();
	}

	/** 实现Connection接口方法 */
	public String nativeSQL(String sql) throws SQLException {
		assertOpen();
		return m_actualConn.nativeSQL(sql);
	}

	/** 实现Connection接口方法 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		assertOpen();
		return m_actualConn.prepareCall(sql);
	}

	/** 实现Connection接口方法 */
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		assertOpen();
		return m_actualConn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	/** 实现Connection接口方法 */
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		assertOpen();
		return m_actualConn.prepareCall(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	/** 实现Connection接口方法 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		assertOpen();
		return m_actualConn.prepareStatement(sql);
	}

	/** 实现Connection接口方法 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		assertOpen();
		return m_actualConn.prepareStatement(sql, autoGeneratedKeys);
	}

	/** 实现Connection接口方法 */
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		assertOpen();
		return m_actualConn.prepareStatement(sql, resultSetType,
				resultSetConcurrency);
	}

	/** 实现Connection接口方法 */
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		assertOpen();
		return m_actualConn.prepareStatement(sql, resultSetType,
				resultSetConcurrency, resultSetHoldability);
	}

	/** 实现Connection接口方法 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		assertOpen();
		return m_actualConn.prepareStatement(sql, columnIndexes);
	}

	/** 实现Connection接口方法 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		assertOpen();
		return m_actualConn.prepareStatement(sql, columnNames);
	}

	/** 实现Connection接口方法 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		assertOpen();
		m_actualConn.releaseSavepoint(savepoint);
	}

	/** 实现Connection接口方法 */
	public void rollback() throws SQLException {
		assertOpen();
		m_actualConn.rollback();
	}

	/** 实现Connection接口方法 */
	public void rollback(Savepoint savepoint) throws SQLException {
		assertOpen();
		m_actualConn.rollback(savepoint);
	}

	/** 实现Connection接口方法 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		assertOpen();
		// The change is made on the physical connection, so it outlasts close of this object.
		m_actualConn.setAutoCommit(autoCommit);
	}

	/** 实现Connection接口方法 */
	public void setCatalog(String catalog) throws SQLException {
		assertOpen();
		m_actualConn.setCatalog(catalog);
	}

	/** 实现Connection接口方法 */
	public void setHoldability(int holdability) throws SQLException {
		assertOpen();
		m_actualConn.setHoldability(holdability);
	}

	/** 实现Connection接口方法 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		assertOpen();
		m_actualConn.setReadOnly(readOnly);
	}

	/** 实现Connection接口方法 */
	public Savepoint setSavepoint() throws SQLException {
		assertOpen();
		return m_actualConn.setSavepoint();
	}

	/** 实现Connection接口方法 */
	public Savepoint setSavepoint(String name) throws SQLException {
		assertOpen();
		return m_actualConn.setSavepoint(name);
	}

	/** 实现Connection接口方法 */
	public void setTransactionIsolation(int level) throws SQLException {
		assertOpen();
		m_actualConn.setTransactionIsolation(level);
	}

	/** 实现Connection接口方法 */
	public void setTypeMap(Map map) throws SQLException {
		assertOpen();
		m_actualConn.setTypeMap(map);
	}

	/** 实现Connection接口方法 */
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		assertOpen();
		return m_actualConn.createArrayOf(typeName, elements);
	}

	/** 实现Connection接口方法 */
	public Blob createBlob() throws SQLException {
		assertOpen();
		return m_actualConn.createBlob();
	}

	/** 实现Connection接口方法 */
	public Clob createClob() throws SQLException {
		assertOpen();
		return m_actualConn.createClob();
	}

	/** 实现Connection接口方法 */
	public NClob createNClob() throws SQLException {
		assertOpen();
		return m_actualConn.createNClob();
	}

	/** 实现Connection接口方法 */
	public SQLXML createSQLXML() throws SQLException {
		assertOpen();
		return m_actualConn.createSQLXML();
	}

	/** 实现Connection接口方法 */
	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		assertOpen();
		return m_actualConn.createStruct(typeName, attributes);
	}

	/** 实现Connection接口方法 */
	public Properties getClientInfo() throws SQLException {
		assertOpen();
		return m_actualConn.getClientInfo();
	}

	/** 实现Connection接口方法 */
	public String getClientInfo(String name) throws SQLException {
		assertOpen();
		return m_actualConn.getClientInfo(name);
	}

	/** 实现Connection接口方法 */
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		// The signature allows only SQLClientInfoException, so the closed case throws that, with
		// no message, instead of the assertOpen error.
		if (m_actualConn == null)
			throw new SQLClientInfoException();
		m_actualConn.setClientInfo(properties);
	}

	/** 实现Connection接口方法 */
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		if (m_actualConn == null)
			throw new SQLClientInfoException();
		m_actualConn.setClientInfo(name, value);
	}

	/** 实现Connection接口方法,已关闭时返回false */
	public boolean isValid(int timeout) throws SQLException {
		// Returns false when closed instead of throwing; otherwise the timeout in seconds goes to
		// the driver unchanged.
		if (m_actualConn == null)
			return false;
		return m_actualConn.isValid(timeout);
	}

	/** 实现Connection接口方法 */
	public void setSchema(String schema) throws SQLException {
		assertOpen();
		m_actualConn.setSchema(schema);
	}

	/** 实现Connection接口方法 */
	public String getSchema() throws SQLException {
		assertOpen();
		return m_actualConn.getSchema();
	}

	/** 实现Connection接口方法 */
	public void abort(Executor executor) throws SQLException {
		assertOpen();
		// Aborts the physical connection itself while this object stays open and never recycles.
		// Later calls therefore pass assertOpen and reach the aborted connection.
		m_actualConn.abort(executor);
	}

	/** 实现Connection接口方法 */
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		assertOpen();
		// The timeout is set on the physical connection and stays after close.
		m_actualConn.setNetworkTimeout(executor, milliseconds);
	}

	/** 实现Connection接口方法 */
	public int getNetworkTimeout() throws SQLException {
		assertOpen();
		return m_actualConn.getNetworkTimeout();
	}

	/** 实现Wrapper接口方法 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		assertOpen();
		// The driver answers, so this wrapper's own class is never considered. Closing a physical
		// connection obtained this way bypasses this object's recycling.
		return m_actualConn.unwrap(iface);
	}

	/** 实现Wrapper接口方法 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		assertOpen();
		return m_actualConn.isWrapperFor(iface);
	}

}
