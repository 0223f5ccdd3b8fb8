/*
 * Tasks run on a fixed pool of threads named name-1, name-2 and so on. The pending set holds the
 * ids of tasks that are waiting or running, and it is guarded by its own lock. Each task calls
 * onStart, then the task itself; a throwable goes to onError, or to a printed stack trace if there
 * is none. Finally the id is freed and onDone is called.
 */
package ru.normevel.core.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs queued tasks in order on a fixed number of threads. A task whose id is already waiting or
 * running is not queued again. close() takes no more tasks; the queued ones still run.
 */
public class QueueHandler {
	private final ThreadPoolExecutor executor;
	private final Set<String> pending = new HashSet<String>();
	private final IDataReceiver<String> onStart;
	private final IDataReceiver<String> onDone;
	private final IDataReceiver<Throwable> onError;

	public QueueHandler(int threads, final String name, IDataReceiver<String> onStart, IDataReceiver<String> onDone,
			IDataReceiver<Throwable> onError, final boolean daemon) {
		this.onStart = onStart;
		this.onDone = onDone;
		this.onError = onError;
		final AtomicInteger count = new AtomicInteger();
		// Core and maximum sizes are equal and the queue is unbounded, so at most "threads" tasks
		// run at once and extra tasks wait in FIFO order.
		executor = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
				r -> {
					Thread t = new Thread(r, name + "-" + count.incrementAndGet());
					t.setDaemon(daemon);
					return t;
				});
	}

	public boolean add(final String id, final Runnable task) {
		synchronized (pending) {
			// The method returns false after close or while the same id is still pending; the
			// check and the insert happen under one lock.
			if (executor.isShutdown() || !pending.add(id)) {
				return false;
			}
		}
		executor.execute(() -> {
			try {
				if (onStart != null) {
					onStart.onReceive(id);
				}
				task.run();
			} catch (Throwable t) {
				if (onError != null) {
					onError.onReceive(t);
				} else {
					t.printStackTrace();
				}
			} finally {
				// The id is freed before onDone, even after a failure, so onDone can queue the
				// same id again.
				synchronized (pending) {
					pending.remove(id);
				}
				if (onDone != null) {
					onDone.onReceive(id);
				}
			}
		});
		return true;
	}

	public void close() {
		executor.shutdown();
	}
}
