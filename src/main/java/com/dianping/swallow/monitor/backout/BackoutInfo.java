/*
 * A plain bean that describes one backout queue for monitoring: the queue or topic it backs out,
 * and its message counts split into manual and non-manual.
 */
package com.dianping.swallow.monitor.backout;

/**
 * One backout queue: its name, the queue or topic it backs out, and its message counts.
 */
public class BackoutInfo {

	public enum Type {
		Queue, Topic
	}

	private String name;
	private String originalName;
	private Type type;
	/**
	 * The two counts are set independently and are never checked against each other or against a
	 * total.
	 */
	private long manualCnt;
	private long nonManualCnt;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public long getManualCnt() {
		return manualCnt;
	}

	public void setManualCnt(long manualCnt) {
		this.manualCnt = manualCnt;
	}

	public long getNonManualCnt() {
		return nonManualCnt;
	}

	public void setNonManualCnt(long nonManualCnt) {
		this.nonManualCnt = nonManualCnt;
	}
}
