package com.calbedor.util.dbcp.impl;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/** 
 * 物理连接包装类. 
 * <p>此类表示物理数据库连接，继承连接队列结点以便放入连接池队列
 */
class ConnectionWrapper extends ConnectionQueue.Node {
	
	private static final Logger LOG = Logger
			.getLogger(ConnectionWrapper.class);	

	/** 是否启用JDK1.3代理模式 */
	final static boolean zProxyEnabled = Boolean.getBoolean("com.calbedor.util.dbcp.impl.proxy.enable");

	/** 是否使用自定义的DebugImplConnection*/
	final static boolean zDebugImplConnection = Boolean.getBoolean("com.calbedor.util.dbcp.impl.debug.enable");

	/** 是否支持JDK1.3代理模式 */
	final static boolean zProxySupport = getJavaVersion() >= 1.3f;

	/** 是否采用JDK1.3代理模式 */
	final static boolean zProxyWrapper = zProxyEnabled && zProxySupport && !zDebugImplConnection;
	
	/** 提取Java版本号(floating point) */
	final static float getJavaVersion() {

		// The specification version is "1.x" up to Java 8 and a plain number after it, so "1.3"
		// gives 1.3, "1.8" gives 1.8 and "17" gives 17.0.
		String strJavaVersion = System.getProperty("java.specification.version");

		return Float.parseFloat(strJavaVersion);
	}// End of getJavaVersion

	/**
	 * The interfaces of the class and of its superclasses, so that the proxy is a Connection also
	 * when only a superclass of the physical connection's class declares it.
	 */
	private static Class[] getInterfaces(Class clz) {
		Set interfaces = new LinkedHashSet();
		for (; clz != null; clz = clz.getSuperclass())
			interfaces.addAll(Arrays.asList(clz.getInterfaces()));
		return (Class[]) interfaces.toArray(new Class[interfaces.size()]);
	}

	/** 物理连接所属连接池对象 */
	CacheImpl m_objCacheImpl;

	/** 物理连接实例 */
	Connection m_connPhysical;

	/** 逻辑连接实例 */
	Connection m_connLogical;

	/** 物理连接累计被分配次数 */
	int m_iAssignCount;

	/** 物理连接创建的时间 */
	long m_tmCreateTime;

	/** 物理连接最后一次被分配的时间 */
	long m_tmAssignTime;

	/** 物理连接最后一次被访问的时间 */
	long m_tmAccessTime;

	/** 物理连接最后一次被分配时的栈跟踪信息 */
	Throwable m_tAssignStack;

	/** 构造连接实例
	 * @param cci 所属连接池对象
	 */
	ConnectionWrapper(CacheImpl cci) {
		m_objCacheImpl = cci;//所属连接池对象
		// Until the first assignment, this holds the constructor's stack.
		m_tAssignStack = new Throwable();//最后一次被分配时的栈信息
	}

	/** 取得物理连接 */
	Connection getConnection() {
		return m_connPhysical;
	}

	/** 取得逻辑连接 */
	Connection getLogical() {
		return m_connLogical;
	}

	/** 是否被使用 */
	boolean isUsing() {
		// A non-null logical handle means the connection is lent out.
		if (m_connLogical != null)
			return true;
		else
			return false;
	}

	/** 是否可用(存在物理连接) */
	boolean isValid() {
		if (m_connPhysical != null)
			return true;
		else
			return false;
	}

	/** 构造新逻辑连接 */
	Connection newLogical() {
		if (zProxyWrapper) {
			// The proxy implements the interfaces of the physical connection's class and its
			// superclasses.
			m_connLogical = (Connection) Proxy.newProxyInstance(
				m_connPhysical.getClass().getClassLoader(),
				getInterfaces(m_connPhysical.getClass()),
				new HookConnection(this));

			return m_connLogical;
		} else {
			// The debug wrapper is also chosen whenever log4j debug is enabled for this class,
			// checked on each call.
			m_connLogical = zDebugImplConnection || LOG.isDebugEnabled()? new DebugImplConnection(this): new ImplConnection(this);
			return m_connLogical;
		}
	}

	/** 构造新的连接实例(不关联连接池) */
	Connection newProxy() {
		if (zProxyWrapper) {
			return (Connection) Proxy.newProxyInstance(
				m_connPhysical.getClass().getClassLoader(),
				getInterfaces(m_connPhysical.getClass()),
				new HookConnection(m_connPhysical));
		} else {
			// With no wrapper attached, closing this handle never returns the physical connection
			// to any pool.
			return zDebugImplConnection? new DebugImplConnection(m_connPhysical): new ImplConnection(m_connPhysical);
		}
	}

	/** 释放逻辑连接并回收物理连接到连接池 */
	void recycle() {
		if (m_connLogical != null) {
			// Cleared before handing back, so a repeated recycle() does nothing.
			m_connLogical = null;
			m_objCacheImpl.recycle(this);
		}
	}

	/** 释放掉物理连接 */
	void release() {
		try {
			Connection conn = m_connPhysical;
			// Fields are reset before close, so the wrapper reads as invalid even if close fails.
			m_connPhysical = null;
			m_iAssignCount = 0;
			m_tmCreateTime = 0;
			conn.close();
		} catch (Exception ignore) {
		}
	}

	/** 回收逻辑连接 */
	void revoke() {
		try {
			// Closing the logical handle goes through its close(), which recycles this wrapper.
			m_connLogical.close();
		} catch (Exception ignore) {
		}
	}

	/** 设置新的物理连接实例 */
	void setConnection(Connection conn) {
		m_connPhysical = conn;
		m_iAssignCount = 0;
		m_tmCreateTime = System.currentTimeMillis();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(super.toString()).append(',');
		if (isValid()) {
			sb.append(m_connPhysical.toString()).append(',');
			sb.append("Using:").append(isUsing());
			sb.append("CreateTime:").append(m_tmCreateTime);
			sb.append("AssignCount:").append(m_iAssignCount);
		} else {
			sb.append("invalid");
		}
		return sb.toString();
	}
}
