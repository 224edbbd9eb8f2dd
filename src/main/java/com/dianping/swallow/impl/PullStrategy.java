/*
 * Callbacks reporting a pull's outcome; fail may block and be interrupted.
 */
package com.dianping.swallow.impl;

public interface PullStrategy {
	void success();

	void fail() throws InterruptedException;
}
