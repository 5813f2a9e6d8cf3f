/*
 * Read-only statistics for one SQL string: last run time and parameters, execute and success
 * counts, and average and maximum execution time.
 */
package com.calbedor.util.dbcp;

import java.util.Iterator;

public interface TopSQL {
	public String getSQL();
	public long lastExecuteTime();
	public Iterator lastParameters();
	public int getExecuteCount();
	public int getSuccessCount();	
	public long getAvgExecuteTime();
	public long getMaxExecuteTime();
}
