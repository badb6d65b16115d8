package com.solsafen.bkdroid.tasks;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a few threads. Waiting tasks start in {@link Prioritizable} order, lowest priority
 * value first; other Runnables come last. Idle threads stop after a second.
 */
public class TaskExecutor extends ThreadPoolExecutor {

	private static final int POOL_SIZE = 3;

	private static final Comparator<Runnable> PRIORITY_ORDER = new Comparator<Runnable>() {
		@Override
		public int compare(Runnable lhs, Runnable rhs) {
			return Integer.compare(priorityOf(lhs), priorityOf(rhs));
		}
	};

	public TaskExecutor() {
		super(POOL_SIZE, POOL_SIZE, 1, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11, PRIORITY_ORDER));
		allowCoreThreadTimeOut(true);
	}

	private static int priorityOf(Runnable runnable) {
		return runnable instanceof Prioritizable ? ((Prioritizable) runnable).getPriority() : Integer.MAX_VALUE;
	}
}
