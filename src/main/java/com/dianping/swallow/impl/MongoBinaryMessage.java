/*
 * Binary message whose byte array is stored and returned as given, with no copy.
 */
package com.dianping.swallow.impl;

import com.dianping.swallow.BinaryMessage;

public class MongoBinaryMessage extends AbstractMessage implements BinaryMessage {

	private byte[] content;

	public MongoBinaryMessage(byte[] content) {
		this.content = content;
	}

	@Override
	public byte[] getContent() {
		return this.content;
	}
}
