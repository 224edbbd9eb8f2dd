/*
 * Carries a listener's request to back out a message: the schedule chooses between redelivery
 * after a delay and a manual hold. The exception's own message and cause travel with it as the
 * backout reason.
 */
package com.dianping.swallow;

/**
 * Thrown by a listener to send the message back: it comes again after the given seconds, or with
 * Manual it waits until it is released. The message is the backout reason.
 */
public class BackoutMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ScheduleType {
		Delay, Manual
	}

	private ScheduleType schedule;

	private int seconds;

	/**
	 * seconds is read only for Delay.
	 */
	public BackoutMessageException(String reason, Throwable cause, ScheduleType schedule, int seconds) {
		// The cause is kept by Exception, so its stack trace can go with the backed-out message;
		// BackoutTest checks that a cause's "db down" shows up there.
		super(reason, cause);
		this.schedule = schedule;
		this.seconds = seconds;
	}

	public ScheduleType getSchedule() {
		return schedule;
	}

	public int getSeconds() {
		return seconds;
	}
}
