package com.dianping.swallow;

/**
 * 消息监听器
 */
public interface MessageListener {

	/**
	 * 消息到达时回调
	 * 
	 * @param msg
	 *            到达的消息
	 * @throws BackoutMessageException
	 *             特殊异常，对消息进行回退。
	 */
	public void onMessage(Message msg) throws BackoutMessageException;
}
