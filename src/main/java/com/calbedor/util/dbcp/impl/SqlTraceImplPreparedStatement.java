/*
 * Decorates a JDBC PreparedStatement so that slow executions are logged through log4j. Every
 * interface method forwards to the wrapped statement. Only the parameterless execute, executeQuery
 * and executeUpdate, plus execute(String), are timed. Each timed call reads the clock, delegates,
 * then passes the start time to trace. trace compares the elapsed milliseconds with
 * m_SwitchUseTime and logs m_LastSql at info level, adding a captured call stack at debug level.
 * The SQL text is known only if it was given to the two-argument constructor or to
 * execute(String); otherwise log lines carry an empty string.
 */
package com.calbedor.util.dbcp.impl;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Wraps a PreparedStatement and logs statements whose execution takes longer
 * than a threshold.
 */
public class SqlTraceImplPreparedStatement implements PreparedStatement {
	/**
	 * Shared by all instances; its configured level decides whether a slow statement produces an
	 * info line, an info line plus a stack dump, or nothing.
	 */
	private static Logger m_Logger = Logger.getLogger(SqlTraceImplPreparedStatement.class);

	/**
	 * Every JDBC call is delegated to this statement, and the wrapper keeps no parameters or
	 * result sets of its own, so its behaviour and resources are those of this object.
	 */
	private PreparedStatement m_TracedPreparedStatement = null;

	/**
	 * Leaves m_LastSql at its initial empty string, so slow executions are logged without SQL text
	 * until execute(String) supplies one.
	 */
	public SqlTraceImplPreparedStatement(PreparedStatement tracedPstmt) {
		m_TracedPreparedStatement = tracedPstmt;
	}

	/**
	 * Field initializers run before this body, so the empty default of m_LastSql is overwritten
	 * here even though the field is declared below the constructors.
	 */
	public SqlTraceImplPreparedStatement(PreparedStatement tracedPstmt, String strSQL) {
		m_TracedPreparedStatement = tracedPstmt;
		m_LastSql = strSQL;
	}

	/**
	 * Used only in log messages; execute(String) replaces it, and the parameterless execute
	 * methods reuse whatever value it last held.
	 */
	private String m_LastSql = "";
	// executions taking up to this many milliseconds are not logged
	private int m_SwitchUseTime = 200;

	/**
	 * Returns the full printed stack trace of the given throwable as a string, falling back to the
	 * throwable's message if printing fails.
	 */
	public String getStackTraceText(Throwable _ex) {
    	
        StringWriter strWriter = null;
        PrintWriter prtWriter = null;
        try {
        	strWriter = new StringWriter();
            prtWriter = new PrintWriter(strWriter);
            // The PrintWriter writes into the StringWriter's buffer, and flushing before toString
            // makes sure every frame is in the returned text.
            _ex.printStackTrace(prtWriter);
            prtWriter.flush();
            return strWriter.toString();   
        } catch (Exception ex) {
        	return _ex.getMessage();
        } finally {
        	// Closing a StringWriter does not discard its buffer; each close is wrapped so that an
        	// exception raised in this finally block cannot replace the value already being
        	// returned.
        	if (null != strWriter) {
        		try {strWriter.close();} catch (Exception e) {}
        	}
        	if (null != prtWriter) {
        		try {prtWriter.close();} catch (Exception e) {}
        	}
        }
    }
	
	public void addBatch() throws SQLException {
		m_TracedPreparedStatement.addBatch();
	}

	public void clearParameters() throws SQLException {
		m_TracedPreparedStatement.clearParameters();
	}

	/**
	 * Only the delegated call is timed; if it throws SQLException, trace is skipped and nothing is
	 * logged for that attempt.
	 */
	public boolean execute() throws SQLException {
		// System.currentTimeMillis is wall-clock time, so a clock adjustment during execution
		// skews the measured duration.
		long lStartTime = System.currentTimeMillis();
		boolean bExecuteResult = m_TracedPreparedStatement.execute();
		trace(lStartTime);
		return bExecuteResult;
	}

	/**
	 * The measured time ends when the delegated executeQuery returns, so the caller's later
	 * iteration over the returned ResultSet is not included.
	 */
	public ResultSet executeQuery() throws SQLException {
		long lStartTime = System.currentTimeMillis();
		ResultSet rsExecuteResult = m_TracedPreparedStatement.executeQuery();
		trace(lStartTime);
		return rsExecuteResult;
	}

	/**
	 * Same timing pattern as execute(); the update count is returned unchanged after any logging.
	 */
	public int executeUpdate() throws SQLException {
		long lStartTime = System.currentTimeMillis();
		int nExecuteResult = m_TracedPreparedStatement.executeUpdate();
		trace(lStartTime);
		return nExecuteResult;
	}

	/**
	 * Logs only when the time since startTime is strictly greater than m_SwitchUseTime. With the
	 * default of 200, a start at 1000 ms and an end at 1250 ms gives 250, which is logged; an
	 * elapsed time of exactly 200 returns silently.
	 */
	private void trace(long startTime) {
		long lExecTime =System.currentTimeMillis() - startTime;
		if(lExecTime <= m_SwitchUseTime){
			return;
		}
		// Produces a line such as [SqlTrace]SELECT ... execTime[250ms]; with an empty m_LastSql it
		// reads [SqlTrace] execTime[250ms].
		if (m_Logger.isInfoEnabled()) {
			m_Logger.info(new StringBuffer("[SqlTrace]").append(m_LastSql).append(" execTime[").
					append(lExecTime).append("ms]").toString());
		}
		// Checked independently of the info test, so with debug enabled both the info line and the
		// stack dump are written for the same execution.
		if (m_Logger.isDebugEnabled()) {
			// The Exception is never thrown. It is created only so that its stack trace shows
			// which caller ran the slow statement, and its message carries the SQL and the time.
			String sDebugInfo = getStackTraceText(new Exception(new StringBuffer("[SqlTraceStack]").
					append(m_LastSql).append(" execTime[").append(lExecTime).append("ms]").toString()));
			// The prefix appears twice in the output: once here and once in the exception message
			// at the head of the rendered trace.
			m_Logger.debug(new StringBuffer("[SqlTraceStack]").append(sDebugInfo).toString());
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return m_TracedPreparedStatement.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return m_TracedPreparedStatement.getParameterMetaData();
	}

	/**
	 * Parameter setters from here on pass values straight through; the wrapper never records bound
	 * values, so log lines show only m_LastSql.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		m_TracedPreparedStatement.setArray(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		m_TracedPreparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		m_TracedPreparedStatement.setBigDecimal(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		m_TracedPreparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		m_TracedPreparedStatement.setBlob(parameterIndex, x);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		m_TracedPreparedStatement.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		m_TracedPreparedStatement.setByte(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		m_TracedPreparedStatement.setBytes(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		m_TracedPreparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		m_TracedPreparedStatement.setClob(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		m_TracedPreparedStatement.setDate(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		m_TracedPreparedStatement.setDate(parameterIndex, x, cal);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		m_TracedPreparedStatement.setDouble(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		m_TracedPreparedStatement.setFloat(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		m_TracedPreparedStatement.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		m_TracedPreparedStatement.setLong(parameterIndex, x);
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		m_TracedPreparedStatement.setNull(parameterIndex, sqlType);
	}

	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		m_TracedPreparedStatement.setNull(paramIndex, sqlType, typeName);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		m_TracedPreparedStatement.setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		m_TracedPreparedStatement.setObject(parameterIndex, x, targetSqlType);

	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		m_TracedPreparedStatement.setObject(parameterIndex, x, targetSqlType, scale);

	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		m_TracedPreparedStatement.setRef(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		m_TracedPreparedStatement.setShort(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		m_TracedPreparedStatement.setString(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		m_TracedPreparedStatement.setTime(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		m_TracedPreparedStatement.setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		m_TracedPreparedStatement.setTimestamp(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		m_TracedPreparedStatement.setTimestamp(parameterIndex, x, cal);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		m_TracedPreparedStatement.setURL(parameterIndex, x);
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		m_TracedPreparedStatement.setUnicodeStream(parameterIndex, x, length);
	}

	/**
	 * Batch methods delegate directly, and executeBatch below is not timed either, so batched work
	 * never reaches trace.
	 */
	public void addBatch(String sql) throws SQLException {
		m_TracedPreparedStatement.addBatch(sql);
	}

	public void cancel() throws SQLException {
		m_TracedPreparedStatement.cancel();
	}

	public void clearBatch() throws SQLException {
		m_TracedPreparedStatement.clearBatch();
	}

	public void clearWarnings() throws SQLException {
		m_TracedPreparedStatement.clearWarnings();
	}

	/**
	 * Closes the wrapped statement; the wrapper itself holds nothing else that needs releasing.
	 */
	public void close() throws SQLException {
		m_TracedPreparedStatement.close();
	}

	/**
	 * Unlike the parameterless variants, this records the given SQL first. Later calls to
	 * execute(), executeQuery() or executeUpdate() on this wrapper then log this text.
	 */
	public boolean execute(String sql) throws SQLException {
		this.m_LastSql = sql;
		long lStartTime = System.currentTimeMillis();
		boolean bExecuteResult = m_TracedPreparedStatement.execute(sql);
		trace(lStartTime);
		return bExecuteResult;
	}

	/**
	 * This and the other String-taking execute, executeQuery and executeUpdate variants delegate
	 * directly, so they neither time the call nor update m_LastSql.
	 */
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return m_TracedPreparedStatement.execute(sql, autoGeneratedKeys);
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return m_TracedPreparedStatement.execute(sql, columnIndexes);
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return m_TracedPreparedStatement.execute(sql, columnNames);
	}

	public int[] executeBatch() throws SQLException {
		return m_TracedPreparedStatement.executeBatch();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return m_TracedPreparedStatement.executeQuery(sql);
	}

	public int executeUpdate(String sql) throws SQLException {
		return m_TracedPreparedStatement.executeUpdate(sql);
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return m_TracedPreparedStatement.executeUpdate(sql, autoGeneratedKeys);
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return m_TracedPreparedStatement.executeUpdate(sql, columnIndexes);
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return m_TracedPreparedStatement.executeUpdate(sql, columnNames);
	}

	/**
	 * Returns the wrapped statement's own connection, not any tracing wrapper.
	 */
	public Connection getConnection() throws SQLException {
		return m_TracedPreparedStatement.getConnection();
	}

	public int getFetchDirection() throws SQLException {
		return m_TracedPreparedStatement.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return m_TracedPreparedStatement.getFetchSize();
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		return m_TracedPreparedStatement.getGeneratedKeys();
	}

	public int getMaxFieldSize() throws SQLException {
		return m_TracedPreparedStatement.getMaxFieldSize();
	}

	public int getMaxRows() throws SQLException {
		return m_TracedPreparedStatement.getMaxRows();
	}

	public boolean getMoreResults() throws SQLException {
		return m_TracedPreparedStatement.getMoreResults();
	}

	public boolean getMoreResults(int current) throws SQLException {
		return m_TracedPreparedStatement.getMoreResults(current);
	}

	public int getQueryTimeout() throws SQLException {
		return m_TracedPreparedStatement.getQueryTimeout();
	}

	public ResultSet getResultSet() throws SQLException {
		return m_TracedPreparedStatement.getResultSet();
	}

	public int getResultSetConcurrency() throws SQLException {
		return m_TracedPreparedStatement.getResultSetConcurrency();
	}

	public int getResultSetHoldability() throws SQLException {
		return m_TracedPreparedStatement.getResultSetHoldability();
	}

	public int getResultSetType() throws SQLException {
		return m_TracedPreparedStatement.getResultSetType();
	}

	public int getUpdateCount() throws SQLException {
		return m_TracedPreparedStatement.getUpdateCount();
	}

	public SQLWarning getWarnings() throws SQLException {
		return m_TracedPreparedStatement.getWarnings();
	}

	public void setCursorName(String name) throws SQLException {
		m_TracedPreparedStatement.setCursorName(name);
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		m_TracedPreparedStatement.setEscapeProcessing(enable);
	}

	public void setFetchDirection(int direction) throws SQLException {
		m_TracedPreparedStatement.setFetchDirection(direction);
	}

	public void setFetchSize(int rows) throws SQLException {
		m_TracedPreparedStatement.setFetchSize(rows);
	}

	public void setMaxFieldSize(int max) throws SQLException {
		m_TracedPreparedStatement.setMaxFieldSize(max);
	}

	public void setMaxRows(int max) throws SQLException {
		m_TracedPreparedStatement.setMaxRows(max);
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		m_TracedPreparedStatement.setQueryTimeout(seconds);
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		m_TracedPreparedStatement.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return m_TracedPreparedStatement.isCloseOnCompletion();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return m_TracedPreparedStatement.isClosed();
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return m_TracedPreparedStatement.isPoolable();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		m_TracedPreparedStatement.setPoolable(poolable);
	}

	/**
	 * The answer comes entirely from the wrapped statement, so asking about
	 * SqlTraceImplPreparedStatement itself yields whatever the wrapped driver reports.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return m_TracedPreparedStatement.isWrapperFor(iface);
	}

	/**
	 * Returns the driver's object, and calls made on it bypass this wrapper and are never traced.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return m_TracedPreparedStatement.unwrap(iface);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		m_TracedPreparedStatement.setNClob(parameterIndex, reader);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		m_TracedPreparedStatement.setNClob(parameterIndex, reader, length);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		m_TracedPreparedStatement.setNClob(parameterIndex, value);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		m_TracedPreparedStatement.setNString(parameterIndex, value);
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		m_TracedPreparedStatement.setRowId(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		m_TracedPreparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		m_TracedPreparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		m_TracedPreparedStatement.setBlob(parameterIndex, inputStream, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length)
			throws SQLException {
		m_TracedPreparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		m_TracedPreparedStatement.setClob(parameterIndex, reader, length);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		m_TracedPreparedStatement.setSQLXML(parameterIndex, xmlObject);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		m_TracedPreparedStatement.setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		m_TracedPreparedStatement.setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		m_TracedPreparedStatement.setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		m_TracedPreparedStatement.setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		m_TracedPreparedStatement.setNCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		m_TracedPreparedStatement.setClob(parameterIndex, reader);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		m_TracedPreparedStatement.setBlob(parameterIndex, inputStream);
	}
}
