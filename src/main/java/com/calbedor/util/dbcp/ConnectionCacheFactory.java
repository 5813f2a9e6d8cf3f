/*
 * Supplies the single process-wide ConnectionCacheFactory that PoolDriver and DataSourceFactory
 * use to build pools from Properties. getInstance picks the implementation class once, on first
 * use, and newInstance loads it reflectively. The chosen instance is kept in a volatile static
 * that setInstance can overwrite at any time.
 */
package com.calbedor.util.dbcp;

import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;

public abstract class ConnectionCacheFactory {

    public abstract ConnectionCache createConnectionCache() throws SQLException;

    public abstract ConnectionCache createConnectionCache(Properties prop) throws SQLException;

    /**
     * The field is volatile so that the unsynchronized first null check in getInstance sees a
     * fully constructed instance published by another thread.
     */
    private static volatile ConnectionCacheFactory FactoryInstance = null;

    /**
     * Lookup order: a system property named after this class's full name, then the same key in
     * bundle "META-INF/provider", then the built-in implementation class.
     */
    public static final ConnectionCacheFactory getInstance() {
        // This is a double-checked lock. Only the first callers enter the synchronized block, and
        // the inner check stops two racing threads from each creating a factory.
        if (FactoryInstance == null) {
            synchronized (ConnectionCacheFactory.class) {
                if (FactoryInstance == null) {
                    final String strAbsClaz = ConnectionCacheFactory.class.getName();
                    String strImpClaz;

                    // The system property key is the class name itself,
                    // "com.calbedor.util.dbcp.ConnectionCacheFactory".
                    strImpClaz = System.getProperty(strAbsClaz);
                    if (strImpClaz != null) FactoryInstance = newInstance(strImpClaz);

                    if (strImpClaz == null) {
                        // A missing bundle or a missing key throws. The exception is swallowed,
                        // which leaves strImpClaz null so that the built-in class is used.
                        try {
                            ResourceBundle rb = ResourceBundle.getBundle("META-INF/provider");
                            strImpClaz = rb.getString(strAbsClaz);
                        }
                        catch (Exception e) {
                        }
                    }

                    if (strImpClaz != null) FactoryInstance = newInstance(strImpClaz);

                    if (strImpClaz == null) {
                        FactoryInstance = newInstance("com.calbedor.util.dbcp.impl.ConnectionCacheFactoryImpl");
                    }
                }
            }
        }
        return FactoryInstance;
    }

    /**
     * Checked reflection exceptions are rethrown as linkage errors, so getInstance declares none.
     * A loaded class that is not a ConnectionCacheFactory fails at the cast with
     * ClassCastException.
     */
    private static final ConnectionCacheFactory newInstance(String strClassName) throws NoClassDefFoundError, IllegalAccessError, InstantiationError {
        try {
            return (ConnectionCacheFactory) Class.forName(strClassName).newInstance();
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(strClassName);
        }
        catch(IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
        catch(InstantiationException e) {
            throw new InstantiationError(e.getMessage());
        }
    }

    /**
     * Passing null here makes the next getInstance call repeat the whole lookup.
     */
    public static final void setInstance(ConnectionCacheFactory instance) {
        FactoryInstance = instance;
    }

}
