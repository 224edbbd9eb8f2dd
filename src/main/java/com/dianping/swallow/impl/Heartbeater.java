package com.dianping.swallow.impl;

/**
 * Per-topic consumer heartbeat. waitUntilStopBeating may block and lets InterruptedException
 * propagate.
 */
public interface Heartbeater {

	public void beat(String topicName, String consumerId);

	public void waitUntilStopBeating(String topicName, long timeout, long interval) throws InterruptedException;
}
