/*
 * Exercises the Mongo-backed queue end to end on the TestMongo database: producers write documents
 * into one collection per queue, consumers pull them on background threads into a Collector, and
 * each test checks the result in the collection, the status field S, the meta database's
 * heartbeats, send timing or the live thread names.
 */
package com.dianping.swallow.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dianping.swallow.Destination;
import com.dianping.swallow.MQException;
import com.dianping.swallow.MQService.ConsumerOptionKey;
import com.dianping.swallow.MQService.ProducerOptionKey;
import com.dianping.swallow.Message;
import com.dianping.swallow.MessageConsumer;
import com.dianping.swallow.MessageProducer;
import com.dianping.swallow.StringMessage;
import com.dianping.swallow.TestMongo;
import com.dianping.swallow.TestMongo.Collector;
import com.dianping.swallow.UndeliverableMessageHandler;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class QueueTest extends TestMongo {

	/**
	 * Builds a condition for TestMongo.await that is true once the number of documents in the
	 * queue's collection matching query equals expected; an empty BasicDBObject matches every
	 * document.
	 */
	static Callable<Boolean> queueCount(final String queue, final BasicDBObject query, final long expected) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return TestMongo.queue(queue).count(query) == expected;
			}
		};
	}

	/**
	 * Both messages are sent before any consumer exists, so they wait in the collection; the
	 * consumer must hand them over in send order, each once, with properties kept, and by default
	 * delete them, while ShouldRemoveMessage false leaves the consumed document in place with S
	 * set to 2.
	 */
	@Test
	public void queueDeliversEachMessageOnceOldestFirstThenRemovesOrKeepsIt() throws Exception {
		MessageProducer producer = mq.createProducer(Destination.queue("q_deliver"));
		StringMessage text = producer.createStringMessage("first");
		text.setProperty("k", "v");
		producer.send(text);
		producer.send(producer.createBinaryMessage(new byte[] { 1, 2 }));
		Collector got = new Collector();
		mq.createConsumer(Destination.queue("q_deliver")).setMessageListener(got);

		Message first = got.take();
		assertEquals("first", first.getContent());
		assertEquals("v", first.getProperty("k"));
		assertFalse(first.isBackout());
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) got.take().getContent());
		assertNull(got.poll());
		// Awaited rather than asserted at once, as the deletion may land after the listener has
		// run.
		TestMongo.await("removal", queueCount("q_deliver", new BasicDBObject(), 0));

		Map<ConsumerOptionKey, Object> keep = new HashMap<ConsumerOptionKey, Object>();
		keep.put(ConsumerOptionKey.ShouldRemoveMessage, false);
		// Created by the q_deliver producer but sent by a q_keep producer, so a message is not
		// bound to the producer that built it.
		mq.createProducer(Destination.queue("q_keep")).send(producer.createStringMessage("kept"));
		Collector kept = new Collector();
		mq.createConsumer(Destination.queue("q_keep"), keep).setMessageListener(kept);
		assertEquals("kept", kept.take().getContent());
		TestMongo.await("status 2", queueCount("q_keep", new BasicDBObject("S", 2), 1));
	}

	/**
	 * Empty content is refused when the message is built, with IllegalArgumentException; a null
	 * send and any send after close fail with MQException; making producers or consumers on a
	 * closed service throws IllegalStateException.
	 */
	@Test
	public void emptyNullAndClosedAreRefused() throws Exception {
		MessageProducer producer = mq.createProducer(Destination.queue("q_refuse"));
		try {
			producer.createStringMessage("");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			producer.createBinaryMessage(new byte[0]);
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			producer.send(null);
			fail();
		} catch (MQException e) {
		}
		StringMessage late = producer.createStringMessage("late");
		mq.close();
		try {
			producer.send(late);
			fail();
		} catch (MQException e) {
		}
		try {
			mq.createProducer(Destination.queue("q_refuse"));
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			mq.createConsumer(Destination.queue("q_refuse"));
			fail();
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Targets a port that was free a moment ago, so every connect fails; with MsgSendRetryCount 3
	 * the send must try three times, then throw MQException and give the handler the destination
	 * and the very message sent, once.
	 */
	@Test
	public void unreachableMongoRetriesThenHandsMessageToHandler() throws Exception {
		// Port 0 makes the OS pick a free port; after close nothing listens there.
		ServerSocket socket = new ServerSocket(0);
		int freePort = socket.getLocalPort();
		socket.close();
		MongoMQService down = new MongoMQService("mongodb://127.0.0.1:" + freePort);
		try {
			Map<ProducerOptionKey, Object> options = new HashMap<ProducerOptionKey, Object>();
			options.put(ProducerOptionKey.MsgSendRetryCount, 3);
			MessageProducer producer = down.createProducer(Destination.queue("q_down"), options);
			final List<Object> handled = Collections.synchronizedList(new ArrayList<Object>());
			producer.setUndeliverableMessageHandler(new UndeliverableMessageHandler() {
				public void handleUndeliverableMessage(Destination dest, Message msg) {
					handled.add(dest.getName());
					handled.add(msg);
				}
			});
			Message msg = producer.createStringMessage("lost");
			long start = System.currentTimeMillis();
			try {
				producer.send(msg);
				fail();
			} catch (MQException e) {
			}
			// three attempts, each waiting the 500 ms connect timeout, and two 300 ms sleeps
			long elapsed = System.currentTimeMillis() - start;
			// Worked bound: 3 × 500 + 2 × 300 = 2100 ms, less 100 ms of slack, so at least 2000 ms
			// must pass.
			assertTrue("took " + elapsed, elapsed >= 3 * 500 + 2 * 300 - 100);
			assertEquals(Arrays.asList("q_down", msg), handled);
		} finally {
			down.close();
		}
	}

	/**
	 * A second service runs the master consumer; once its heartbeat row for queue-q_takeover
	 * exists, a slave on the same destination starts in mq. The master keeps the queue and the
	 * heartbeat while it lives; after its service closes, the slave takes the next message, but no
	 * sooner than 800 ms.
	 */
	@Test
	public void slaveTakesOverOnceMasterHeartbeatStops() throws Exception {
		final Destination dest = Destination.queue("q_takeover");
		final DBCollection heartbeats = TestMongo.start().getDB(MongoClient.META_DB).getCollection(
				MongoClient.HEARTBEAT_COLL);
		final BasicDBObject target = new BasicDBObject("target", "queue-q_takeover");
		MongoMQService master = new MongoMQService(TestMongo.URI);
		// The producer belongs to mq, which outlives master, so sending still works after
		// master.close().
		MessageProducer producer = mq.createProducer(dest);
		Collector masterGot = new Collector();
		Map<ConsumerOptionKey, Object> options = new HashMap<ConsumerOptionKey, Object>();
		options.put(ConsumerOptionKey.ConsumerID, "master");
		master.createConsumer(dest, options).setMessageListener(masterGot);
		TestMongo.await("master heartbeat", new Callable<Boolean>() {
			public Boolean call() {
				return heartbeats.count(target) == 1;
			}
		});

		options.put(ConsumerOptionKey.ConsumerID, "slave");
		options.put(ConsumerOptionKey.IsSlaveConsumer, "true");
		Collector slaveGot = new Collector();
		mq.createConsumer(dest, options).setMessageListener(slaveGot);
		// the slave checks every 20 ms and leaves the queue to the master while it beats
		for (int i = 0; i < 50; i++) {
			// Fifty rounds of 20 ms, about a second, during which the by field must still end with
			// the master's ID.
			assertTrue(heartbeats.findOne(target).get("by").toString().endsWith("consumerID: master"));
			Thread.sleep(20);
		}
		producer.send(producer.createStringMessage("one"));
		assertEquals("one", masterGot.take().getContent());

		long closing = System.currentTimeMillis();
		master.close();
		producer.send(producer.createStringMessage("two"));
		assertEquals("two", slaveGot.take().getContent());
		// the last beat is at most one 200 ms interval old, and the max stop time is 1000 ms
		assertTrue(System.currentTimeMillis() - closing >= 800);
		assertNull(slaveGot.poll());
	}

	/**
	 * Closing a consumer stops its pulling, so a later message stays in the collection; closing
	 * the service ends every thread named queue-q_close-, heartbeat- or maxSeqUpdater-.
	 */
	@Test
	public void closeStopsPullingAndEveryServiceThread() throws Exception {
		Destination dest = Destination.queue("q_close");
		MessageProducer producer = mq.createProducer(dest);
		Collector got = new Collector();
		MessageConsumer consumer = mq.createConsumer(dest);
		consumer.setMessageListener(got);
		producer.send(producer.createStringMessage("before"));
		got.take();

		consumer.close();
		Thread.sleep(300);
		producer.send(producer.createStringMessage("after"));
		assertNull(got.poll());
		assertEquals(1, TestMongo.queue("q_close").count());

		mq.close();
		TestMongo.await("threads to end", new Callable<Boolean>() {
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					String name = t.getName();
					if (t.isAlive() && (name.startsWith("queue-q_close-") || name.startsWith("heartbeat-")
							|| name.startsWith("maxSeqUpdater-"))) {
						return false;
					}
				}
				return true;
			}
		});
	}
}
