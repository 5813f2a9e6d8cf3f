/*
 * Read-only view of one pooled Connection: whether it is in use, how often it was assigned, and
 * its recorded assignment stack and assign, create and access times.
 */
package com.calbedor.util.dbcp;

import java.sql.Connection;

public interface ConnectionProxy {

    public Connection getConnection();
    public boolean isUsing();
    public int getAssignCount();
    public Throwable getAssignStack();
    public long getAssignTime();
    public long getCreateTime();

    public long getAccessTime();

}
