/*
 * Loads the client settings once, through a lazily made singleton. The field initialisers hold the
 * defaults, and the constructor overwrites each one with the property of the same name when
 * swallow.properties exists. Numbers go through get(), which trims and parses them, and the two
 * timeouts are narrowed to int for the mongo driver. Once built, the values never change, since
 * the class has only getters.
 */
package com.dianping.swallow.config;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Client settings, read from an optional swallow.properties on the classpath. Each key is named
 * after its getter (queueDB, heartbeatMaxStopTime, ...); times are in milliseconds.
 */
public class ConfigManager {

	private static Logger log = Logger.getLogger(ConfigManager.class);

	private static final String CONFIG_FILE = "swallow.properties";

	/**
	 * Built on the first call of getInstance and shared after that; the synchronized getter keeps
	 * two threads from building it twice.
	 */
	private static ConfigManager instance;

	private String queueDB = "swallow_queue";
	private String topicDB = "swallow_topic";
	private int mongoConnectTimeout = 5000;
	private int mongoSocketTimeout = 10000;
	private long mongoFailoverSleepTime = 1000;
	private long pullFailDelayBase = 10;
	private long pullFailDelayUpperBound = 1000;
	private long heartbeatUpdateInterval = 2000;
	private long heartbeatCheckInterval = 2000;
	private long heartbeatMaxStopTime = 10000;
	private long maxSeqUpdateInterval = 1000;
	private long closeSleepTime = 1000;
	private long producerSendRetryInterval = 500;
	private long topicSeqMismatchSleepTime = 100;

	/**
	 * Stays empty when the file is missing, so every getter then returns its default.
	 */
	private Properties props = new Properties();

	private ConfigManager() {
		InputStream in = getClass().getClassLoader().getResourceAsStream(CONFIG_FILE);
		if (in == null) {
			log.info(CONFIG_FILE + " not found, using defaults");
			// Returning here skips every override and leaves the field defaults in place.
			return;
		}
		try {
			props.load(in);
			in.close();
		} catch (Exception e) {
			log.error("error load " + CONFIG_FILE + ", using defaults", e);
		}
		// Runs even after a failed load; any key absent from props keeps its default.
		queueDB = props.getProperty("queueDB", queueDB).trim();
		topicDB = props.getProperty("topicDB", topicDB).trim();
		// The cast narrows to int because the driver's option builder takes int milliseconds.
		mongoConnectTimeout = (int) get("mongoConnectTimeout", mongoConnectTimeout);
		mongoSocketTimeout = (int) get("mongoSocketTimeout", mongoSocketTimeout);
		mongoFailoverSleepTime = get("mongoFailoverSleepTime", mongoFailoverSleepTime);
		pullFailDelayBase = get("pullFailDelayBase", pullFailDelayBase);
		pullFailDelayUpperBound = get("pullFailDelayUpperBound", pullFailDelayUpperBound);
		heartbeatUpdateInterval = get("heartbeatUpdateInterval", heartbeatUpdateInterval);
		heartbeatCheckInterval = get("heartbeatCheckInterval", heartbeatCheckInterval);
		heartbeatMaxStopTime = get("heartbeatMaxStopTime", heartbeatMaxStopTime);
		maxSeqUpdateInterval = get("maxSeqUpdateInterval", maxSeqUpdateInterval);
		closeSleepTime = get("closeSleepTime", closeSleepTime);
		producerSendRetryInterval = get("producerSendRetryInterval", producerSendRetryInterval);
		topicSeqMismatchSleepTime = get("topicSeqMismatchSleepTime", topicSeqMismatchSleepTime);
	}

	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	/**
	 * A key that is present must hold a decimal long once trimmed. " 3000 " gives 3000, while "3s"
	 * throws NumberFormatException out of the constructor and out of getInstance, which leaves
	 * instance null so the next call tries again.
	 */
	private long get(String key, long defaultValue) {
		String value = props.getProperty(key);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	public String getQueueDB() {
		return queueDB;
	}

	public String getTopicDB() {
		return topicDB;
	}

	public int getMongoConnectTimeout() {
		return mongoConnectTimeout;
	}

	public int getMongoSocketTimeout() {
		return mongoSocketTimeout;
	}

	public long getMongoFailoverSleepTime() {
		return mongoFailoverSleepTime;
	}

	public long getPullFailDelayBase() {
		return pullFailDelayBase;
	}

	public long getPullFailDelayUpperBound() {
		return pullFailDelayUpperBound;
	}

	public long getHeartbeatUpdateInterval() {
		return heartbeatUpdateInterval;
	}

	public long getHeartbeatCheckInterval() {
		return heartbeatCheckInterval;
	}

	public long getHeartbeatMaxStopTime() {
		return heartbeatMaxStopTime;
	}

	public long getMaxSeqUpdateInterval() {
		return maxSeqUpdateInterval;
	}

	public long getCloseSleepTime() {
		return closeSleepTime;
	}

	public long getProducerSendRetryInterval() {
		return producerSendRetryInterval;
	}

	public long getTopicSeqMismatchSleepTime() {
		return topicSeqMismatchSleepTime;
	}
}
