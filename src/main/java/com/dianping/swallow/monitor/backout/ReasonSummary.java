/*
 * A plain bean that pairs one backout reason with the number of backout messages that carry it.
 */
package com.dianping.swallow.monitor.backout;

/**
 * The number of backout messages with one reason.
 */
public class ReasonSummary {

	private String reason;
	private long cnt;

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public long getCnt() {
		return cnt;
	}

	public void setCnt(long cnt) {
		this.cnt = cnt;
	}
}
