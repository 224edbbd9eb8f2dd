package com.dianping.swallow.impl;

/**
 * fail declares InterruptedException, so an implementation may block before returning.
 */
public interface PullStrategy {
	void succeess();

	void fail() throws InterruptedException;
}
