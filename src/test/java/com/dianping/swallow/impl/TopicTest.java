/*
 * Tests topic delivery across several MongoMQService instances on one database: durable
 * subscribers join through TestMongo.subscribe under a name, non-durable ones through
 * createConsumer with none. The first test checks SEQ numbering with two concurrent producers,
 * load sharing between subscribers with one name and resuming after a restart; the second checks
 * that a non-durable consumer skips older messages and records its position in the meta database.
 */
package com.dianping.swallow.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dianping.swallow.Destination;
import com.dianping.swallow.Message;
import com.dianping.swallow.MessageListener;
import com.dianping.swallow.MessageProducer;
import com.dianping.swallow.TestMongo;
import com.dianping.swallow.TestMongo.Collector;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class TopicTest extends TestMongo {

	/**
	 * Subscriber all must get all 40 in rising SEQ; the two shared subscribers, in different
	 * services, must split the messages so each arrives once in total. After first closes, a new
	 * service subscribing as all gets only the message sent meanwhile.
	 */
	@Test
	public void durableSubscribersGetEveryMessageSplitSharedIdsAndResume() throws Exception {
		final String topic = "t_durable";
		MongoMQService first = new MongoMQService(TestMongo.URI);
		final MongoMQService other = new MongoMQService(TestMongo.URI);
		Collector all = new Collector();
		final Set<Object> shared = Collections.synchronizedSet(new HashSet<Object>());
		// shared holds distinct contents and sharedArrivals every delivery, so a duplicate shows
		// as more than 40 arrivals.
		final List<Object> sharedArrivals = Collections.synchronizedList(new ArrayList<Object>());
		MessageListener sharing = new MessageListener() {
			public void onMessage(Message msg) {
				shared.add(msg.getContent());
				sharedArrivals.add(msg.getContent());
			}
		};
		TestMongo.subscribe(first, topic, "all", all);
		TestMongo.subscribe(mq, topic, "shared", sharing);
		TestMongo.subscribe(other, topic, "shared", sharing);

		// two producers in two services publish at once
		Thread second = new Thread() {
			public void run() {
				MessageProducer producer = other.createProducer(Destination.topic(topic));
				try {
					for (int i = 0; i < 20; i++) {
						producer.send(producer.createStringMessage("b" + i));
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		second.start();
		MessageProducer producer = mq.createProducer(Destination.topic(topic));
		for (int i = 0; i < 20; i++) {
			producer.send(producer.createStringMessage("a" + i));
		}
		second.join();

		Set<Object> contents = new HashSet<Object>();
		long lastSeq = 0;
		for (int i = 0; i < 40; i++) {
			AbstractMessage msg = (AbstractMessage) all.take();
			contents.add(msg.getContent());
			assertTrue(msg.getSeq() > lastSeq);
			lastSeq = msg.getSeq();
		}
		assertEquals(40, contents.size());
		// One distinct stored SEQ per message: the two producers never drew the same number.
		assertEquals(40, TestMongo.topic(topic).distinct("SEQ").size());
		TestMongo.await("shared messages", new Callable<Boolean>() {
			public Boolean call() {
				return shared.size() == 40;
			}
		});
		// Gives any late duplicate time to arrive before arrivals are counted.
		Thread.sleep(300);
		assertEquals(40, sharedArrivals.size());

		first.close();
		producer.send(producer.createStringMessage("while away"));
		MongoMQService again = new MongoMQService(TestMongo.URI);
		try {
			Collector back = new Collector();
			TestMongo.subscribe(again, topic, "all", back);
			assertEquals("while away", back.take().getContent());
			assertNull(back.poll());
		} finally {
			again.close();
			other.close();
		}
	}

	/**
	 * The consumer must miss old, sent before it started, get the 1010 later ones in order, and
	 * leave a row with CUSTID a UUID string, a SEQ in range and a TIME under a minute old.
	 */
	@Test
	public void nonDurableGetsOnlyNewMessagesAndSavesItsPositionUnderUuid() throws Exception {
		final String topic = "t_nondurable";
		MessageProducer producer = mq.createProducer(Destination.topic(topic));
		producer.send(producer.createStringMessage("old"));
		final CountDownLatch release = new CountDownLatch(1);
		final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
		mq.createConsumer(Destination.topic(topic)).setMessageListener(new MessageListener() {
			public void onMessage(Message msg) {
				got.add(msg.getContent());
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});
		// Lets the consumer start, and fix its starting point, before the new messages are sent.
		Thread.sleep(300);
		// the listener holds the first message, so that the rest are read in a row and the
		// 1000th pass of the puller, which saves the position, reads a message
		for (int i = 0; i < 1010; i++) {
			producer.send(producer.createStringMessage("new" + i));
		}
		release.countDown();
		TestMongo.await("new messages", new Callable<Boolean>() {
			public Boolean call() {
				return got.size() == 1010;
			}
		});
		assertEquals("new0", got.get(0));
		assertFalse(got.contains("old"));

		DBObject position = TestMongo.start().getDB(MongoClient.META_DB).getCollection(MongoClient.NON_DURABLE_COLL)
				.findOne(new BasicDBObject("TOPIC", topic));
		// Throws, failing the test, unless CUSTID parses as a UUID.
		UUID.fromString((String) position.get("CUSTID"));
		long seq = (Long) position.get("SEQ");
		// old took SEQ 1, so the new messages hold 2 to 1011 and the saved position must lie
		// there.
		assertTrue(seq > 1 && seq <= 1011);
		assertTrue(System.currentTimeMillis() - (Long) position.get("TIME") < 60000);
	}
}
