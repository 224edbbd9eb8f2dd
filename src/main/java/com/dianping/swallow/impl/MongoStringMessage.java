/*
 * String-bodied message holding its content exactly as passed to the constructor.
 */
package com.dianping.swallow.impl;

import com.dianping.swallow.StringMessage;

public class MongoStringMessage extends AbstractMessage implements StringMessage {

	String content;

	public MongoStringMessage(String content) {
		this.content = content;
	}

	@Override
	public String getContent() {
		return this.content;
	}
}
