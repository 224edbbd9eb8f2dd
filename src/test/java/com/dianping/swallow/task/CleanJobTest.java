/*
 * Tests the cleaning task against databases filled through the core service, with settings from
 * TaskConfig.load and ConfigManager: it fixes which queue statuses are deleted, how far topic
 * messages are kept behind the slowest subscriber, and how minimum positions come from durable and
 * non-durable rows.
 */
package com.dianping.swallow.task;

import static org.junit.Assert.assertEquals;

import com.dianping.swallow.Destination;
import com.dianping.swallow.MessageProducer;
import com.dianping.swallow.TestMongo;
import com.dianping.swallow.TestMongo.Collector;
import com.dianping.swallow.config.ConfigManager;
import com.dianping.swallow.impl.MongoClient;
import com.dianping.swallow.task.config.TaskConfig;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;

public class CleanJobTest extends TestMongo {

	private ConfigManager cm = ConfigManager.getInstance();

	/**
	 * Drops the configured queue, topic and meta databases before each test, so counts start empty
	 * and SEQ starts again at 1.
	 */
	@Before
	public void dropDatabases() {
		for (String db : new String[] { cm.getQueueDB(), cm.getTopicDB(), MongoClient.META_DB }) {
			TestMongo.start().dropDatabase(db);
		}
	}

	/**
	 * Returns what the logger writes from now on.
	 */
	static List<Object> capture(String logger) {
		final List<Object> logged = Collections.synchronizedList(new ArrayList<Object>());
		Logger.getLogger(logger).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(event.getMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		return logged;
	}

	private void publish(Destination dest, int count) throws Exception {
		MessageProducer producer = mq.createProducer(dest);
		for (int i = 0; i < count; i++) {
			producer.send(producer.createStringMessage("m" + i));
		}
	}

	private Set<Object> seqs(String topic) {
		return new HashSet<Object>(TestMongo.topic(topic).distinct("SEQ"));
	}

	/**
	 * Of five queue messages four are taken, S 1, and three of those finished, S 2; cleaning must
	 * delete the three finished ones with one log line each, keep the taken and the waiting one,
	 * and leave the topic without subscribers only its last message, SEQ 10.
	 */
	@Test
	public void cleanJobMainRemovesConsumedQueueMessagesAndUnneededTopicMessages() throws Exception {
		publish(Destination.queue("c_queue"), 5);
		MongoClient client = mq.getMongo();
		// a consumer took four and finished three of them
		for (int i = 0; i < 4; i++) {
			// Each call takes the oldest waiting message, so four calls take four different ones.
			DBObject taken = client.findTopOfQueue(cm.getQueueDB(), "c_queue");
			if (i < 3) {
				client.updateQueueMsgStatus(cm.getQueueDB(), "c_queue", (org.bson.types.ObjectId) taken.get("_id"), 2);
			}
		}
		publish(Destination.topic("c_topic"), 10);
		List<Object> logged = capture("com.dianping.swallow.task.CleanJobMsg");

		CleanJobMain.main(new String[0]);
		TestMongo.await("cleaning", new Callable<Boolean>() {
			public Boolean call() {
				return TestMongo.topic("c_topic").count() == 1 && TestMongo.queue("c_queue").count() == 2;
			}
		});
		assertEquals(1, TestMongo.queue("c_queue").count(new BasicDBObject("S", 1)));
		assertEquals(1, TestMongo.queue("c_queue").count(new BasicDBObject("S", 0)));
		assertEquals(3, logged.size());
		assertEquals(Collections.singleton((Object) 10L), seqs("c_topic"));
	}

	/**
	 * Worked numbers: the subscriber's position is 11 and effectiveNumber is 2, so 11 − 2 = 9 and
	 * cleanTopic keeps SEQ 9 and above.
	 */
	@Test
	public void cleanTopicKeepsEffectiveNumberBelowSlowestSubscriber() throws Exception {
		publish(Destination.topic("c_sub"), 10);
		TestMongo.subscribe(mq, "c_sub", "slow", new Collector());
		// the subscriber reads from 11 on; effectiveNumber 2 keeps 9 and 10
		new CleanJob(com.dianping.swallow.task.mongo.MongoClient.getInstance(), TaskConfig.load(), 1000).cleanTopic();
		assertEquals(new HashSet<Object>(Arrays.asList(9L, 10L)), seqs("c_sub"));
	}

	/**
	 * 22 messages lie below 23, more than the 10 passed to the constructor, so the deletion runs
	 * in several batches and must stop exactly at 23.
	 */
	@Test
	public void deleteToSeqRemovesBelowSeqInBatches() throws Exception {
		publish(Destination.topic("c_batch"), 25);
		new CleanJob(com.dianping.swallow.task.mongo.MongoClient.getInstance(), TaskConfig.load(), 10).deleteToSeq(
				"c_batch", 23);
		assertEquals(new HashSet<Object>(Arrays.asList(23L, 24L, 25L)), seqs("c_batch"));
	}

	/**
	 * No client is needed: empty sets give −1; the durable minimum is the smallest SEQ less 2 (30
	 * − 2 = 28), yet a lone 2 stays 2; non-durable rows older than 60 s are left out, so 40 − 2 =
	 * 38, and with only the old row left the answer is −1.
	 */
	@Test
	public void minPositionsKeepEffectiveNumberAndIgnoreExpiredSubscribers() {
		// effectiveNumber 2, effectiveTime 60 s
		CleanJob job = new CleanJob(null, TaskConfig.load(), 1000);
		Set<DBObject> none = Collections.emptySet();
		assertEquals(-1, job.getMinPosDurable(none));
		assertEquals(-1, job.getMinPosNonDurable(none));
		assertEquals(28, job.getMinPosDurable(positions(50L, 30L)));
		assertEquals(2, job.getMinPosDurable(positions(2L)));

		long now = System.currentTimeMillis();
		Set<DBObject> nonDurable = new HashSet<DBObject>();
		nonDurable.add(new BasicDBObject("SEQ", 40L).append("TIME", now));
		nonDurable.add(new BasicDBObject("SEQ", 10L).append("TIME", now - 120000));
		assertEquals(38, job.getMinPosNonDurable(nonDurable));
		// BasicDBObject equality compares contents, so this removes the recent row.
		nonDurable.remove(new BasicDBObject("SEQ", 40L).append("TIME", now));
		assertEquals(-1, job.getMinPosNonDurable(nonDurable));
	}

	private static Set<DBObject> positions(Long... seqs) {
		Set<DBObject> result = new HashSet<DBObject>();
		for (Long seq : seqs) {
			result.add(new BasicDBObject("CUSTID", "c" + seq).append("SEQ", seq));
		}
		return result;
	}
}
