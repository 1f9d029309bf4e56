/*
 * Counts up from 1 on one atomic counter shared by the whole process, so concurrent next() calls
 * get distinct sync ids.
 */
package com.kk.sync;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * process-wide increasing sync id, from 1<br>
 */
public final class SyncIdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger(0);

	private SyncIdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
