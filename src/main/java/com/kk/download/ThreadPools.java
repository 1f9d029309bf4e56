package com.kk.download;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** 线程池 */
public class ThreadPools {

  private static Executor sExecutor;

  /**
   * 获取新建的线程池
   *
   * @param maxThreadCount the number of core threads kept in the pool; at most 10 threads run,
   * and further submissions are rejected once the queue of pending tasks is full.
   */
  public static Executor newExecutor(int maxThreadCount) {
    // Threads beyond the core count are only added once all 256 queue slots are full. After that
    // submissions are rejected. A maxThreadCount above 10 makes the constructor throw.
    int maximumPoolSize = 10;
    LinkedBlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(256);
    ThreadFactory threadFactory = new NewDownloadThreadFactory();
    // A keep-alive of 0 means threads above the core count exit as soon as they go idle.
    return new ThreadPoolExecutor(maxThreadCount, maximumPoolSize, 0, TimeUnit.SECONDS, poolWorkQueue,
        threadFactory);
  }

  /** 获取线程池 */
  public static Executor getExecutor() {
    // Built once on first call; later calls return the same pool.
    if (sExecutor == null) {
      // The same rule as newExecutor: 4 threads until the 256-slot queue fills, then up to 10.
      int corePoolSize = 4; // core thread count
      int maximumPoolSize = 10;
      LinkedBlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(256);
      ThreadFactory threadFactory = new DownloadThreadFactory();
      sExecutor =
          new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 0, TimeUnit.SECONDS, poolWorkQueue,
              threadFactory);
    }
    return sExecutor;
  }
}
