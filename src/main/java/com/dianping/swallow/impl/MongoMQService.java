/*
 * Creates message producers and consumers that share one MongoClient, one ConfigManager, one
 * thread factory and one MaxSeqUpdater. The constructor resolves the config, sets the Mongo
 * timeout system properties, and only then builds the client and the updater. Consumer threads and
 * heartbeat threads poll isClose() to decide when to stop. close() raises that flag, closes the
 * thread factory, waits a configured pause so those loops can notice, and only then closes the
 * Mongo client.
 */
package com.dianping.swallow.impl;

import com.dianping.swallow.Destination;
import com.dianping.swallow.MQService;
import com.dianping.swallow.MessageConsumer;
import com.dianping.swallow.MessageProducer;
import com.dianping.swallow.config.ConfigManager;

import java.util.Map;

public class MongoMQService implements MQService{

	private MongoClient mongo;
	
	/**
	 * Volatile so that consumer and heartbeat threads polling isClose() see the value set by
	 * close() without locking.
	 */
	volatile private boolean close = false;
	
	private ConfigManager configManager;
	
	private MaxSeqUpdater maxSeqUpdater;
	
	private MQThreadFactory threadFactory = new MQThreadFactory();
	
	public MQThreadFactory getThreadFactory() {
		return threadFactory;
	}

	public MongoMQService(String mongoUri){
		this(mongoUri, null);
	}
	
	public MongoClient getMongo() {
		return mongo;
	}

	private MongoMQService(String mongoUri, ConfigManager configManager) {
		if (configManager == null) {
			this.configManager = ConfigManager.getInstance();
		} else {
			this.configManager = configManager;
		}
		// use the configured mongo timeouts
		System.setProperty("com.mongodb.updaterConnectTimeoutMS",
				Integer.toString(this.configManager.getMongoConnectTimeout()));
		System.setProperty("com.mongodb.updaterSocketTimeoutMS", 
				Integer.toString(this.configManager.getMongoSocketTimeout()));
		// The client is built after the timeout properties are set, and before MaxSeqUpdater,
		// which is given this client.
		mongo = new MongoClient(mongoUri, this.configManager);
		maxSeqUpdater = new MaxSeqUpdater(mongo, this.configManager, threadFactory);
	}
	
	ConfigManager getConfigManager() {
		return configManager;
	}
	
	void startConsumerThread(Runnable runnable, Destination dest) {
		String destType = dest.isQueue() ? "queue-" : "topic-"; 
		// For a queue named "orders", the name passed is "queue-orders-consumer-"; a topic gets
		// the "topic-" prefix instead.
		Thread t = threadFactory.newThread(runnable, destType + dest.getName() + "-consumer-");
		t.start();  
	}
	
	void startBackoutConsumerThread(Runnable runnable, Destination dest) {
		String destType = dest.isQueue() ? "queue-" : "topic-"; 
		Thread t = threadFactory.newThread(runnable, destType + dest.getName() + 
				"-backoutconsumer-");
		t.start();  
	}
	
	public boolean isClose() {
		return close;
	}
	
	@Override
	public MessageConsumer createConsumer(Destination dest, 
			Map<ConsumerOptionKey, Object> options) {
		// New consumers are refused once close() has raised the flag; consumers created earlier
		// stop on their own by polling isClose().
		if (close) throw new IllegalStateException("MQService has been closed");
		return new MongoMessageConsumer(dest, mongo, this, options);
	}

	@Override
	public MessageConsumer createConsumer(Destination dest) {
		return createConsumer(dest, null);
	}

	@Override
	public MessageProducer createProducer(Destination dest, 
			Map<ProducerOptionKey, Object> options) {
		if (close) throw new IllegalStateException("MQService has been closed");
		return new MongoMessageProducer(dest, mongo, this, options);
	}

	@Override
	public MessageProducer createProducer(Destination dest) {
		return createProducer(dest, null);
	}

	@Override
	public void close() {
		close = true;
		// all other thread must be aware of the close flag
		threadFactory.close();
		try {
			// The pause gives the pulling loops, which check the flag between pulls, time to stop
			// before the client is closed; an interrupt only cuts the pause short.
			Thread.sleep(configManager.getCloseSleepTime());
		} catch (InterruptedException e) {
			
		}
		mongo.close();
	}
	
	public MaxSeqUpdater getMaxSeqUpdater() {
		return maxSeqUpdater;
	}

}
