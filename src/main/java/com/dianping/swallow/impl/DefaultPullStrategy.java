/*
 * One instance keeps the back-off state of one pulling loop, which calls fail() after an empty
 * pull and success() after a message.
 */
package com.dianping.swallow.impl;

/**
 * Backs off after empty pulls: each fail() sleeps the current delay, which then doubles up to
 * upperBound; success() sets it back to base.
 */
public class DefaultPullStrategy implements PullStrategy {

	private final long base;

	private final long upperBound;

	private long delay;

	public DefaultPullStrategy(long base, long upperBound) {
		this.base = base;
		this.upperBound = upperBound;
		this.delay = base;
	}

	@Override
	public void success() {
		delay = base;
	}

	@Override
	public void fail() throws InterruptedException {
		Thread.sleep(delay);
		// The sleep comes before the doubling, so the first failure waits base. With base 10 and
		// upper bound 1000 the sleeps run 10, 20, 40 and on up to 640, then 1000 for every later
		// failure, because 1280 is capped.
		delay = Math.min(delay * 2, upperBound);
	}
}
