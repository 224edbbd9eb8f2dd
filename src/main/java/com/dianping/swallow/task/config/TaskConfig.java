/*
 * Loads swallow-task.properties for the task programs. Unlike the client settings there are no
 * defaults, so a missing file, an unreadable file or a missing key each throws
 * IllegalStateException. Each getter reads and parses its key at the moment it is called.
 */
package com.dianping.swallow.task.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the task programs, from swallow-task.properties on the classpath; times in ms.
 */
public class TaskConfig {

	private static final String CONFIG_FILE = "swallow-task.properties";

	private Properties props = new Properties();

	private TaskConfig() {
	}

	/**
	 * Every call makes a new instance and reads the file again, so callers that want one copy must
	 * keep it.
	 */
	public static TaskConfig load() {
		TaskConfig config = new TaskConfig();
		InputStream in = TaskConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		if (in == null) {
			throw new IllegalStateException(CONFIG_FILE + " not found on the classpath");
		}
		try {
			config.props.load(in);
			in.close();
		} catch (Exception e) {
			throw new IllegalStateException("error load " + CONFIG_FILE, e);
		}
		return config;
	}

	/**
	 * Trims the value, so " 100 " parses as 100 in the numeric getters; a value that is not a
	 * number throws NumberFormatException from the getter instead.
	 */
	private String get(String key) {
		String value = props.getProperty(key);
		if (value == null) {
			throw new IllegalStateException(key + " missing in " + CONFIG_FILE);
		}
		return value.trim();
	}

	public String getMongoUri() {
		return get("mongoUri");
	}

	public String getQueueDB() {
		return get("queueDB");
	}

	public String getTopicDB() {
		return get("topicDB");
	}

	public int getFetchNumber() {
		return Integer.parseInt(get("fetchNumber"));
	}

	public long getEffectiveNumber() {
		return Long.parseLong(get("effectiveNumber"));
	}

	public long getEffectiveTime() {
		return Long.parseLong(get("effectiveTime"));
	}

	public int getConsumingMsgCheckLimit() {
		return Integer.parseInt(get("consumingMsgCheckLimit"));
	}

	public long getConsumingMsgCheckInterval() {
		return Long.parseLong(get("consumingMsgCheckInterval"));
	}
}
