package com.dianping.hawk;

import org.apache.log4j.Logger;

/**
 * Stand-in for the Hawk monitoring client, which is not served: each metric is written to the
 * "Hawk" log4j logger.
 */
public class Hawk {

	private static Logger log = Logger.getLogger(Hawk.class);

	public static void log(String key1, String key2, String key3, String key4, double value, long timeout) {
		if (log.isDebugEnabled()) {
			log.debug(key1 + "/" + key2 + "/" + key3 + "/" + key4 + " = " + value);
		}
	}
}
