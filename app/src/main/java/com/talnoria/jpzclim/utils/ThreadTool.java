/*
 * Hands out one process-wide fixed pool of 100 threads for background tasks. I() creates the
 * singleton under LOCK_OBJ; the pool is created lazily by init or poll and dropped by release,
 * after which the next call builds a new one.
 */
package com.talnoria.jpzclim.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadTool
{
    private static final Object LOCK_OBJ = new Object();
    
    private static ThreadTool instance = null;
    
    /**
     * newFixedThreadPool starts threads on demand up to this limit; further tasks wait in an
     * unbounded queue.
     */
    private static final int MAX_THREADS = 100;

    public static ThreadTool I()
    {
        synchronized (LOCK_OBJ)
        {
            if (instance == null)
            {
            	instance = new ThreadTool();
            }
            return instance;
        }
    }

    /**
     * 线程池管理
     */
    private ExecutorService threadPool;

    private ThreadTool()
    {
       
    }

    /**
     * Does nothing if a pool already exists. Synchronized, so concurrent first calls still create
     * only one pool.
     */
    public synchronized void init()
    {
    	
        if (threadPool == null)
        {

        	threadPool = Executors.newFixedThreadPool(MAX_THREADS);
        }
    }
    
    /**
     * <p>Title: release</p>
     * <p>Description: 释放线程</p>
     */
    public synchronized void release()
    {
    	if(threadPool != null)
    	{
    		// shutdownNow interrupts running tasks and discards queued ones; nulling the field
    		// lets poll create a fresh pool later.
    		threadPool.shutdownNow();
    	}
    	threadPool = null;
    }
   
    public synchronized ExecutorService poll()
    {
        if (threadPool == null)
        {
        	threadPool = Executors.newFixedThreadPool(MAX_THREADS);
        }
        return threadPool;
    }

    /**
     * <p>Title: executeSafe</p>
     * <p>Description: 在线程池中执行任务</p>
     */
    public boolean executeSafe(Runnable runnable)
    {
    	init();
    	poll().execute(runnable);
    	return true;
    }
    
}
