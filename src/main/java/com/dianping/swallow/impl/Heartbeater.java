package com.dianping.swallow.impl;

/**
 * Consumer heartbeat per target, such as "queue-orders", beaten by the consumer named in by.
 * waitUntilStopBeating may block and lets InterruptedException propagate.
 */
public interface Heartbeater {

	public void beat(String target, String by);

	public void waitUntilStopBeating(String target, long timeout, long interval) throws InterruptedException;
}
