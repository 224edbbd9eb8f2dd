/*
 * Holds the state shared by the Mongo-backed message types: add time, topic sequence, queue
 * document id, string properties, schedule time and backout details. Subclasses supply only the
 * content. MessageUtil fills these fields when it decodes a stored document. BackoutMessageHandler
 * sets the backout flag, original add time and schedule time before a message is resent to a
 * backout queue.
 */
package com.dianping.swallow.impl;

import com.dianping.swallow.Message;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

public abstract class AbstractMessage implements Message {


	private Date addtime;
	private long seq;
	private ObjectId objectID;
	/**
	 * Each property name maps to one value, and a repeated name overwrites the old one.
	 * getPropertyNames returns the map's live key set, so later setProperty calls show up in it.
	 */
	private Map<String, String> props = new HashMap<String, String>(3);
	
	/**
	 * Queue documents store this only for backed-out messages; a non-null value read back is what
	 * marks a message as backed out.
	 */
	private Date scheduleTime;

	private boolean backout = false;
	private int backoutCnt = 0;
	private String backoutReason;
	private Date backoutOriginalAddtime;
	private String backoutStackTrace;

	public ObjectId getObjectID() {
		return objectID;
	}

	public void setObjectID(ObjectId objectID) {
		this.objectID = objectID;
	}

	public void setAddtime(Date addtime) {
		this.addtime = addtime;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public Date getAddtime() {
		return addtime;
	}

	public String getProperty(String name) {
		return props.get(name);
	}

	public void setProperty(String name, String value) {
		if (name == null) {
			throw new IllegalArgumentException("Message property name can not be null");
		}

		props.put(name, value);
	}

	public Set<String> getPropertyNames() {
		return props.keySet();
	}

	public Date getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(Date scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public boolean isBackout() {
		return backout;
	}

	public int getBackoutCnt() {
		return backoutCnt;
	}

	public String getBackoutReason() {
		return backoutReason;
	}

	public Date getBackoutOriginalAddtime() {
		return backoutOriginalAddtime;
	}

	public String getBackoutStackTrace() {
		return backoutStackTrace;
	}

	public void setBackoutStackTrace(String backoutStackTrace) {
		this.backoutStackTrace = backoutStackTrace;
	}

	public void setBackout(boolean backout) {
		this.backout = backout;
	}

	public void setBackoutCnt(int backoutCnt) {
		this.backoutCnt = backoutCnt;
	}

	public void setBackoutReason(String backoutReason) {
		this.backoutReason = backoutReason;
	}

	public void setBackoutOriginalAddtime(Date backoutOriginalAddtime) {
		this.backoutOriginalAddtime = backoutOriginalAddtime;
	}

}
