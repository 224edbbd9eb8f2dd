/*
 * Starts the cleanup job by building a Spring context from spring-cleanJob.xml on the classpath;
 * any startup failure is only logged.
 */
package com.dianping.swallow.task;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 启动清理Job的Main函数
 */
public class CleanJobMain {
	
	private static Logger msgLog = Logger.getLogger(CleanJobMain.class);
	
	public static String jobXMLPath = "spring-cleanJob.xml";
	public static void main(String[] args) {
		try {
			new ClassPathXmlApplicationContext(jobXMLPath);
		} catch (Exception e) {
			msgLog.error(e);
		}
	}
}
