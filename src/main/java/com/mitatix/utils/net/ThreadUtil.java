/*
 * Holds one cached thread pool for every caller; it starts threads on demand and reuses idle ones.
 */
package com.mitatix.utils.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadUtil {
	private static final ExecutorService executorService = Executors.newCachedThreadPool();

	public static ExecutorService getExecutorService() {
		return executorService;
	}
}
