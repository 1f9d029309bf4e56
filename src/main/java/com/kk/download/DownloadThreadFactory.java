/*
 * Names each new thread "Download AsyncTask #n", with n counting up from 1 through an atomic
 * per-factory counter.
 */
package com.kk.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class DownloadThreadFactory implements ThreadFactory {
  private final AtomicInteger mCount = new AtomicInteger(1);

  @Override
  public Thread newThread(Runnable r) {
    return new Thread(r, "Download AsyncTask #" + mCount.getAndIncrement());
  }
}
