/*
 * Keeps every thread it makes in a concurrent queue. close() then sets a shared flag and
 * interrupts them all, whether they are still running or not.
 */
package com.dianping.swallow.impl;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes and remembers the service's threads, so that close() can interrupt them all.
 */
public class MQThreadFactory {

	/**
	 * One counter serves all prefixes, so numbers are unique per factory rather than per prefix:
	 * "heartbeat-1" may be followed by "pull-2".
	 */
	private AtomicInteger threadNumber = new AtomicInteger(1);

	private Queue<Thread> threads = new ConcurrentLinkedQueue<Thread>();

	private volatile boolean closed = false;

	/**
	 * The thread is named namePrefix plus a number, e.g. "heartbeat-3", and is not started.
	 */
	public Thread newThread(Runnable runnable, String namePrefix) {
		Thread t = new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
		threads.add(t);
		return t;
	}

	/**
	 * Loops that only end on an interrupt also check this, since the mongo driver may swallow the
	 * interrupt while it waits.
	 */
	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		for (Thread t : threads) {
			t.interrupt();
		}
	}
}
