package com.dianping.swallow;

import java.util.Date;
import java.util.Set;

/**
 * 消息类型接口
 */
public interface Message {

	/**
	 * 获取消息创建时间
	 * 
	 * @return 消息创建时间
	 */
	public Date getAddtime();

	/**
	 * 获取消息内容。可能是String，也可能是byte[]。
	 * 
	 * @return 消息内容
	 */
	public Object getContent();

	/**
	 * 设置消息属性。
	 * 
	 * @param name
	 *            属性名
	 * @param value
	 *            属性值
	 */
	public void setProperty(String name, String value);

	/**
	 * 根据属性名获取消息属性。如果不存在则返回null
	 * 
	 * @param name
	 *            属性名
	 * @return 属性值
	 */
	public String getProperty(String name);

	/**
	 * 获取所有属性名
	 * 
	 * @return 所有属性名
	 */
	public Set<String> getPropertyNames();

	
	/**
	 * Backout state, set when a listener rejected this message and it was re-queued; the reason,
	 * original addtime and stack trace may be null.
	 */
	public boolean isBackout();
	public int getBackoutCnt();
	public String getBackoutReason();
	public Date getBackoutOriginalAddtime();
	public String getBackoutStackTrace();
	
}
