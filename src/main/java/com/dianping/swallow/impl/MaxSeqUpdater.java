/*
 * Keeps a set of topic and consumer pairs and, on a thread started by the constructor, asks mongo
 * to update the max seq counter of each pair. It sleeps the configured interval between passes.
 * updateTopic only registers a pair, and no method here removes one, so each registered pair is
 * updated on every pass until the thread ends.
 */
package com.dianping.swallow.impl;

import com.dianping.swallow.config.ConfigManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 定时更新mongo内各topic与消费者对应的最大seq。
 */
public class MaxSeqUpdater {

	private static Logger log = Logger.getLogger(MaxSeqUpdater.class);

	private static final String DUMMY_STRING = "";

	/**
	 * Map key for one topic and consumer. equals and hashCode compare both fields and accept
	 * nulls, so ("t", "c") registered twice is one entry, and ("t", null) matches ("t", null).
	 */
	private static class Pair {
		String topicName;
		String consumerID;

		public Pair(String topicName, String consumerID) {
			this.topicName = topicName;
			this.consumerID = consumerID;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((consumerID == null) ? 0 : consumerID.hashCode());
			result = prime * result + ((topicName == null) ? 0 : topicName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Pair other = (Pair) obj;
			if (consumerID == null) {
				if (other.consumerID != null)
					return false;
			} else if (!consumerID.equals(other.consumerID))
				return false;
			if (topicName == null) {
				if (other.topicName != null)
					return false;
			} else if (!topicName.equals(other.topicName))
				return false;
			return true;
		}

	}

	/**
	 * Used as a concurrent set, with DUMMY_STRING as every value. Field initializers run before
	 * the constructor body, so the map already exists when the thread starts.
	 */
	private Map<Pair, String> checkListMap = new ConcurrentHashMap<Pair, String>();

	public MaxSeqUpdater(final MongoClient mongo, final ConfigManager configManager, MQThreadFactory threadFactory) {
		Runnable r = new Runnable() {
			public void run() {

				// If index setup fails, the error is logged and the update passes run anyway.
				try {
					mongo.ensureCounterIndex();
				} catch (Exception e) {
					log.error("error ensure index", e);
				}

				// Iterating the ConcurrentHashMap key set is weakly consistent: a pair added
				// mid-pass is updated now or in the next pass. Any mongo error skips the rest of
				// the pass and waits the failover sleep; an interrupt or the service's close ends
				// the thread.
				while (!threadFactory.isClosed()) {

					try {
						Set<Pair> checkList = checkListMap.keySet();
						for (Pair pair : checkList) {
							mongo.updateMaxSeqOfSubsCounter(pair.topicName, pair.consumerID);
						}
						Thread.sleep(configManager.getMaxSeqUpdateInterval());
					} catch (InterruptedException e) {
						break;
					} catch (Exception e) {
						try {
							Thread.sleep(configManager.getMongoFailoverSleepTime());
						} catch (InterruptedException e1) {
							break;
						}
					}

				}
			}

		};
		threadFactory.newThread(r, "maxSeqUpdater-").start();
	}

	public void updateTopic(String topicName, String consumerID) {
		checkListMap.put(new Pair(topicName, consumerID), DUMMY_STRING);
	}
}
