package com.dianping.swallow;

/**
 * 消息消费者
 */
public interface MessageConsumer {

	/**
	 * 设置消息监听器。当消息到来时，监听器会收到消息。
	 * 
	 * @param listener
	 *            消息监听器
	 */
	public void setMessageListener(MessageListener listener);

	/**
	 * 关闭当前消息消费者
	 */
	public void close();

}
