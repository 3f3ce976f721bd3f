/*
 * Lazily created cached thread pool shared by background tasks; execute recreates it on demand, so
 * tasks can still be submitted after release.
 */
package com.teltezo.comm.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享的后台线程池
 */
public class KExecutor {
	private static ExecutorService mPool = null;

	public static synchronized void initialize() {
		if (mPool == null) mPool = Executors.newCachedThreadPool();
	}

	public static void execute(Runnable task) {
		initialize();
		mPool.execute(task);
	}

	public static synchronized void release() {
		if (mPool != null) mPool.shutdown();
		mPool = null;
	}
}
