package com.dianping.swallow;

/**
 * 
 * binary消息类型，内容为byte[]。
 */
public interface BinaryMessage extends Message {

	/**
	 * 获取消息内容
	 * 
	 * @return 消息内容
	 */
	public byte[] getContent();
}
