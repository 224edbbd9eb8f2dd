package com.dianping.swallow;

/**
 * 消息不可达处理，用于生产者消息发送不成功处理
 */
public interface UndeliverableMessageHandler {

	/**
	 * 当消息不能发送到达时回调，会提供消息本身和要发送的地址。
	 * 
	 * @param dest
	 *            要发送到的地址
	 * @param msg
	 *            要发送的消息
	 */
	public void handleUndeliverableMessage(Destination dest, Message msg);
}
