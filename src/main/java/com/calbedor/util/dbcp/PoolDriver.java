/*
 * A JDBC Driver that registers itself with DriverManager when the class loads and accepts URLs of
 * the form "jdbc:trs:pool:<name>". The text after the prefix names a properties source. connect
 * builds one ConnectionCache per distinct name through ConnectionCacheFactory and keeps it in a
 * static table, and every later connect with the same name borrows from that pool. Pools are
 * created lazily under a lock on that table.
 */
package com.calbedor.util.dbcp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Properties;

public class PoolDriver implements Driver {

    /**
     * The prefix is 14 characters long, so the pool name starts at index 14.
     */
    private static final String AcceptPrefix = "jdbc:trs:pool:";
    
    /**
     * Maps each full pool name, including any '?' suffix, to its pool. Entries are only ever
     * added.
     */
    private static final Hashtable CacheOfCache = new Hashtable();
    
    private static final int MajorVersion = 2;
    private static final int MinorVersion = 0;
    
    static {
        // Registration happens once per class load. A failure is only printed, so the class still
        // loads, but DriverManager will not know this driver.
        try {
            // Register the JDBC driver
            DriverManager.registerDriver(new PoolDriver());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public boolean acceptsURL(String url) throws SQLException {
        if (trsAcceptsURL(url) > 0)
            return true;
        return false;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        int iPosition = trsAcceptsURL(url);
        // A URL that does not start with the prefix, or that has nothing after it, is rejected
        // with the message text followed by the URL.
        if (iPosition <= 0) {
            throw new SQLException(Messages.getString("pooldriver.invalid.url") + url);
        }
        // Surrounding spaces are trimmed, so "jdbc:trs:pool: #/db.properties " and
        // "jdbc:trs:pool:#/db.properties" share one pool.
        String sPoolName = url.substring(iPosition).trim();
        if (sPoolName.length() == 0) {
            throw new SQLException(Messages.getString("pooldriver.invalid.url") + url);
        }
        // This is a double-checked lookup. The unlocked get serves the common case, and the locked
        // re-check stops two threads from building the same pool twice.
        ConnectionCache cci = (ConnectionCache) CacheOfCache.get(sPoolName);
        if (cci == null) {
            synchronized (CacheOfCache) {
                cci = (ConnectionCache) CacheOfCache.get(sPoolName);
                if (cci == null) {
                    cci = loadCache(sPoolName);
                }
            }
        }
        // A pool that fails to load throws out of loadCache, so nothing is stored for it and the
        // next connect tries again.
        return cci.getConnection();
    }

    public int getMajorVersion() {
        return MajorVersion;
    }

    public int getMinorVersion() {
        return MinorVersion;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    public boolean jdbcCompliant() {
        return true;
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }

    /**
     * Returns the position after the pool URL prefix, or -1 if the URL is not accepted.
     */
    private int trsAcceptsURL(String url) {
        // A URL equal to the bare prefix also returns -1, which guarantees a non-empty remainder
        // for connect.
        if (url == null || url.length() <= AcceptPrefix.length())
            return -1;
        if (url.startsWith(AcceptPrefix))
            return AcceptPrefix.length();
        else
            return -1;
    }

    /**
     * Loads the pool properties: '#' names a classpath resource, '@' a file;
     * anything from the last '?' on is ignored.
     */
    private ConnectionCache loadCache(String sPoolName) throws SQLException {
        Properties props = null;
        // For example, "#/db.properties" has first '#' and no '?', so i becomes 15 and the
        // resource name is "/db.properties". The '?' cut applies only after index 0.
        char first = sPoolName.charAt(0);
        int i = sPoolName.lastIndexOf('?');
        if (i <= 0) {
            i = sPoolName.length();
        }
        String sFileName = sPoolName.substring(1, i);
        switch(first) {
        case '#' :
            props = loadResource(sFileName);
            break;
        case '@' :
            props = loadFileSystem(sFileName);
            break;
        default :
            props = null;
            break;
        }
        // Unknown leading characters and sources that are missing or unreadable all end here with
        // the same message.
        if (props == null) {
            throw new SQLException(Messages.getString("pooldriver.invalid.name") + sPoolName);
        }
        ConnectionCache cci = ConnectionCacheFactory.getInstance().createConnectionCache(props);
        // The pool is stored under the untrimmed-suffix name. Names differing only after '?'
        // therefore load the same file into separate pools.
        CacheOfCache.put(sPoolName, cci);
        return cci;
    }

    private Properties loadResource(String sFileName) {
        InputStream is = null;
        Properties prop = null;
        try {
            is = getClass().getResourceAsStream(sFileName);
            if (is != null) {
                prop = new Properties();
                prop.load(is);
            }
            // A resource that is not found gives null here, which loadCache reports as an invalid
            // name.
            return prop;
        }
        catch(Exception e) {
            return null;
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch(Exception e) {
            }
        }
    }

    /**
     * Relative paths resolve against the working directory. A failure to open or to load returns
     * null.
     */
    private Properties loadFileSystem(String sFileName) {
        InputStream is = null;
        Properties prop = null;
        try {
            is = new FileInputStream(sFileName);
            prop = new Properties();
            prop.load(is);
        }
        catch(Exception e) {
            prop = null;
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch(Exception e) {
            }
        }
        return prop;
    } // loadFileSystem 结束

}
