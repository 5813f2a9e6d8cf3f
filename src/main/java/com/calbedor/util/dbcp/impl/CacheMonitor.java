package com.calbedor.util.dbcp.impl;

/** 
 * 连接池监视器 
 * <p>
 * 按监视间隔定期调用连接池的监视处理。
 */
final class CacheMonitor extends Thread {
	
	/** 目标连接池实现 */
	private volatile CacheImpl m_aCacheImp;
	
	/** 是否继续运行的内部标志 */
	private volatile boolean m_zContinue;

	/** 构建指定连接池的监视器 
	 * @param cci 连接池实现
	 */
	CacheMonitor(CacheImpl cci) 
	{
		// The thread name is built from the pool's toString() once, at construction.
		super(new StringBuffer("Monitor_of_").append(cci.toString()).toString());
		
		m_aCacheImp = cci;
		m_zContinue = true;
	}
	
	/** 监视线程主循环 */
	public void run()
	{
		while(m_zContinue)
		{
			try
			{
				// The interval is in seconds; the long literal keeps the millisecond product out
				// of int overflow.
				sleep(m_aCacheImp.getMonitorInterval() * 1000L);
				
				// Checked again after sleeping, so a terminate() during the sleep skips this run.
				if(m_zContinue) m_aCacheImp.runMonitor();
			}
			catch(Throwable t)
			{
				// Catching Throwable keeps the monitor looping after any failure. A failure after
				// terminate() comes from the cleared pool reference, and the loop ends unlogged.
				CacheImpl cci = m_aCacheImp;
				if(cci != null) cci.log(CacheImpl.LOG_ERROR, null, t);
			}
		}
	}//end of run

	/** 终止后台监视线程 */
	void terminate()
	{
		m_zContinue = false;
		m_aCacheImp = null;
	}
}
