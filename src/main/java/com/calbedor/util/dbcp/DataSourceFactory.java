/*
 * Lets a JNDI naming service build a pool from a stored Reference. getObjectInstance accepts only
 * References whose class name is javax.sql.DataSource or ConnectionCache. It copies each address
 * named in PROPS into a Properties object as text and hands that to
 * ConnectionCacheFactory.getInstance(). Each call creates a new pool; nothing is kept between
 * lookups.
 */
package com.calbedor.util.dbcp;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DataSourceFactory implements ObjectFactory {

    /**
     * Reference address types are copied under exactly these keys, case included. For example, an
     * address must be named "TTLOverAge" to be picked up. Addresses not listed here are ignored.
     */
    private static final String[] PROPS = {
    "driverClassName", "url", "userName", "passWord", "cacheScheme", "loginTimeout",
    "logLevel", "maxIdleTime", "maxLimit", "maxOrphanTime", "maxSpare", "maxWait",
    "minLimit", "minSpare", "monitorInterval",
    "testOnAssign", "testOnIdle", "testOnReturn", "testSQL",
    "traceAssign", "TTLOverAge", "TTLOverUse", "connectionProperties"
    };

    /**
     * Returning null rather than throwing tells the naming service that this factory does not
     * handle the object.
     */
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception {
        // Does the object implements an interface we understand?
        if((obj == null)||(!(obj instanceof Reference)))
            return null;
        Reference ref = (Reference) obj;
        if(!javax.sql.DataSource.class.getName().equals(ref.getClassName())) {
            if(!ConnectionCache.class.getName().equals(ref.getClassName()))
                return null;
        }
        
        // Retrieve the parameters from the Reference, if present
        RefAddr refadr = null;
        String strKey = null;
        String strVal = null;
        Properties props = new Properties();
        // The loop runs backwards, but the result is the same in either order because every key is
        // distinct.
        for (int i = PROPS.length - 1; i >= 0; i--) {
            strKey = PROPS[i];
            refadr = null;
            strVal = null;
            if (strKey != null && strKey.length() > 0) {
                refadr = ref.get(strKey);
            }
            if (refadr != null) {
                // Content is stored through toString, so numbers and flags reach the pool factory
                // as text such as "30" or "true".
                strVal = refadr.getContent().toString();
            }
            if (strKey != null && strVal != null) {
                props.setProperty(strKey, strVal);
            }
        }

        // Create a new data source and return the new DS
        return ConnectionCacheFactory.getInstance().createConnectionCache(props);
    }

}
