/*
 * Starts the monitor by loading the Spring context at jobXMLPath from the classpath; any startup
 * exception is only logged.
 */
package com.dianping.swallow.monitor;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MonitorStarter {
	
	private static Logger msgLog = Logger.getLogger(MonitorStarter.class);
	
	public static String jobXMLPath = "swallow-monitor.xml";
	
	public static void main(String[] args) {
		try {
            new ClassPathXmlApplicationContext(jobXMLPath);
        } catch (Exception e) {
        	msgLog.error(e);
        }
	}
}
