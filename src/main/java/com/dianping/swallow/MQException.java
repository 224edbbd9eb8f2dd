/*
 * A checked exception for failures of the store underneath, with an optional cause.
 */
package com.dianping.swallow;

/**
 * 底层消息队列错误
 */
public class MQException extends Exception {

	private static final long serialVersionUID = 1L;

	public MQException(String message) {
		super(message);
	}

	public MQException(String message, Throwable cause) {
		super(message, cause);
	}
}
