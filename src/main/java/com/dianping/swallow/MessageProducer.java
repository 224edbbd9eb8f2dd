package com.dianping.swallow;

/**
 * 消息生产者
 */
public interface MessageProducer {

	/**
	 * 发送消息
	 * 
	 * @param msg
	 *            消息内容
	 * @throws MQException
	 *             底层消息队列错误，例如连接底层消息队列失败。
	 */
	public void send(Message msg) throws MQException;

	/**
	 * 构造一条消息，内容是String格式
	 * 
	 * @param content
	 *            消息内容
	 * @return 构造好的消息
	 */
	public StringMessage createStringMessage(String content);

	/**
	 * 构造一条消息，内容是binary byte[]格式
	 * 
	 * @param content
	 *            消息内容
	 * @return 构造好的消息
	 */
	public BinaryMessage createBinaryMessage(byte[] content);

	/**
	 * 设置生产者的消息不可达处理
	 * 
	 * @param undeliverableHandler
	 *            消息不可达处理
	 */
	public void setUndeliverableMessageHandler(UndeliverableMessageHandler undeliverableHandler);
}
