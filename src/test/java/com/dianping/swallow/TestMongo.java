/*
 * Base class for tests against a local mongo on port 27019. The server and a raw driver client
 * start once per JVM and are shared, while each test gets a fresh MongoMQService that is closed
 * afterwards. The static helpers reach the same databases the service uses, since both take their
 * names from ConfigManager. await() polls a condition and fails the test after ten seconds, and
 * Collector queues delivered messages for the test thread to take.
 */
package com.dianping.swallow;

import static org.junit.Assert.fail;

import com.dianping.swallow.MQService.ConsumerOptionKey;
import com.dianping.swallow.config.ConfigManager;
import com.dianping.swallow.impl.MongoClient;
import com.dianping.swallow.impl.MongoMQService;
import com.dianping.swallow.util.MongoUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import standin.MongoStandIn;

/**
 * Starts the MongoDB stand-in once per test run, on the port that the test settings name, and a
 * service for each test.
 */
public class TestMongo {

	public static final String URI = "mongodb://127.0.0.1:27019";

	/**
	 * Shared by all tests and never closed; start() creates it together with the server.
	 */
	private static com.mongodb.MongoClient mongo;

	protected MongoMQService mq;

	@Before
	public void startService() {
		start();
		mq = new MongoMQService(URI);
	}

	@After
	public void closeService() {
		// Closes only the service of this test; the shared server and raw client stay up for the
		// next test.
		mq.close();
	}

	public static synchronized com.mongodb.MongoClient start() {
		if (mongo == null) {
			MongoStandIn.start("127.0.0.1", 27019);
			mongo = new com.mongodb.MongoClient(MongoUtil.parseUri(URI));
		}
		return mongo;
	}

	public static DBCollection queue(String name) {
		return start().getDB(ConfigManager.getInstance().getQueueDB()).getCollection(name);
	}

	public static DBCollection topic(String name) {
		return start().getDB(ConfigManager.getInstance().getTopicDB()).getCollection(name);
	}

	/**
	 * Starts a durable subscriber and waits until it has taken its first position.
	 */
	public static void subscribe(MQService service, final String topic, final String consumerID,
			MessageListener listener) throws Exception {
		Map<ConsumerOptionKey, Object> options = new HashMap<ConsumerOptionKey, Object>();
		options.put(ConsumerOptionKey.ConsumerID, consumerID);
		service.createConsumer(Destination.topic(topic), options).setMessageListener(listener);
		await("counter of " + consumerID, new Callable<Boolean>() {
			public Boolean call() {
				// The _id must match MongoClient's counterID form, topic&consumerID, and a count
				// of 1 means the subscriber's counter exists.
				return start().getDB(MongoClient.META_DB).getCollection(MongoClient.COUNTER_COLL)
						.count(new BasicDBObject("_id", topic + "&" + consumerID)) == 1;
			}
		});
	}

	public static void await(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is ten seconds, checked every 20 ms; fail throws AssertionError, which ends
		// the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * A listener that keeps what arrives.
	 */
	public static class Collector implements MessageListener {

		private BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

		@Override
		public void onMessage(Message msg) throws BackoutMessageException {
			messages.add(msg);
		}

		public Message take() throws InterruptedException {
			// Waits up to ten seconds so that slow redeliveries still arrive, and fails the test
			// rather than returning null.
			Message msg = messages.poll(10, TimeUnit.SECONDS);
			if (msg == null) {
				fail("no message arrived");
			}
			return msg;
		}

		/**
		 * Null unless a message arrives within half a second.
		 */
		public Message poll() throws InterruptedException {
			return messages.poll(500, TimeUnit.MILLISECONDS);
		}
	}
}
