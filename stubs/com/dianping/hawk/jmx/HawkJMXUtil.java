package com.dianping.hawk.jmx;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.springframework.jmx.export.MBeanExporter;

/**
 * Stand-in for Hawk's JMX helper: registers a bean with the platform MBean server as
 * "com.dianping.hawk:type=<simple class name>", its getters read as attributes.
 */
public class HawkJMXUtil {

	private static Logger log = Logger.getLogger(HawkJMXUtil.class);

	public static void registerMBean(Object bean) {
		try {
			MBeanExporter exporter = new MBeanExporter();
			exporter.setServer(ManagementFactory.getPlatformMBeanServer());
			exporter.registerManagedResource(bean,
					new ObjectName("com.dianping.hawk:type=" + bean.getClass().getSimpleName()));
		} catch (Exception e) {
			log.error("error register mbean " + bean, e);
		}
	}
}
