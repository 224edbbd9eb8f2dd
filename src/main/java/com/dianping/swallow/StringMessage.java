package com.dianping.swallow;

/**
 * String消息类型
 */
public interface StringMessage extends Message {

	/**
	 * 获取消息内容
	 * 
	 * @return 消息内容
	 */
	public String getContent();
}
