/*
 * Declares the pool type that ConnectionCacheFactory creates and that PoolDriver and
 * DataSourceFactory hand out. Because it extends DataSource, callers get connections through the
 * inherited getConnection. Configuration is exposed mostly as getter/setter pairs: driver class,
 * credentials and URL, plus the numeric and boolean pool settings. Alongside these are start,
 * close and isClosed for the pool's lifecycle, three size counters, an iterator and a text dump to
 * a PrintWriter.
 */
package com.calbedor.util.dbcp;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Iterator;

import javax.sql.DataSource;

public interface ConnectionCache extends DataSource {
	
    /**
     * Codes exchanged through setCacheScheme and getCacheScheme. This interface fixes only the
     * numbers 1 to 3; how each scheme is applied is left to the implementation.
     */
    public static final int SCHEME_DYNAMIC_GROW = 1;
    public static final int SCHEME_FIXED_FAIL   = 2;
    public static final int SCHEME_FIXED_WAIT   = 3;
    
    /**
     * Codes for setLogLevel and getLogLevel, numbered 0 to 4 in the order declared here.
     */
    public static final int LOG_FATAL   = 0;
    public static final int LOG_ERROR   = 1;
    public static final int LOG_WARNING = 2;
    public static final int LOG_INFO    = 3;
    public static final int LOG_DEBUG   = 4;

    public abstract String getDriverClassName();
    public abstract String getUserName();
    public abstract String getPassWord();
    public abstract String getURL();

    public abstract int getCacheScheme();
    public abstract int getLogLevel();
    public abstract int getMaxIdleTime();
    public abstract int getMinSpare();
    public abstract int getMaxSpare();
    public abstract int getMaxLimit();
    public abstract int getMinLimit();
    public abstract int getMaxOrphanTime();
    public abstract int getMaxWait();
    public abstract int getMonitorInterval();
    public abstract boolean getAdaptive();
    public abstract boolean getTestOnAssign();
    public abstract boolean getTestOnIdle();
    public abstract boolean getTestOnReturn();
    public abstract String getTestSQL();
    public abstract boolean getTraceAssign();
    public abstract int getTTLOverAge();
    public abstract int getTTLOverUse();

    /**
     * Each setter takes the same unit and code space that its matching getter above returns.
     */
    public abstract void setCacheScheme(int nScheme);
    public abstract void setLogLevel(int nLevel);
    public abstract void setMaxIdleTime(int maxIdleTime);
    public abstract void setMaxLimit(int maxLimit);
    public abstract void setMaxOrphanTime(int maxOrphan);
    public abstract void setMaxSpare(int maxSpare);
    public abstract void setMaxWait(int maxWait);
    public abstract void setMinLimit(int minLimit);
    public abstract void setMinSpare(int minSpare);
    public abstract void setMonitorInterval(int nInterval);
    public abstract void setAdaptive(boolean adaptive);
    public abstract void setTestOnAssign(boolean testOnAssign);
    public abstract void setTestOnIdle(boolean testOnIdle);
    public abstract void setTestOnReturn(boolean testOnReturn);
    public abstract void setTestSQL(String testSQL);
    public abstract void setTraceAssign(boolean traceAssign);
    public abstract void setTTLOverAge(int TTLOverAge);
    public abstract void setTTLOverUse(int TTLOverUse);

    public abstract void setDriverClassName(String driverClass);
    public abstract void setUserName(String userName);
    public abstract void setPassWord(String password);
    public abstract void setURL(String url);
    /**
     * This setter has no matching getter, so a value set through it cannot be read back through
     * this interface.
     */
    public abstract void setConnectionProperty(String name, String value);

    /**
     * Both lifecycle calls report failures as SQLException, the same checked type that
     * getConnection throws.
     */
    public abstract void start() throws SQLException;
    public abstract void close() throws SQLException;
    public abstract boolean isClosed();

    /**
     * Three counters that report the pool's current state; none of them takes part in
     * configuration.
     */
    public abstract int getActiveSize();
    public abstract int getCacheSize();
    public abstract int getSpareSize();

    /**
     * Returns a raw Iterator whose element type is not fixed here, so callers must cast each
     * element.
     */
    public abstract Iterator iterator();
    public abstract void dump(PrintWriter out) throws IOException;

}
