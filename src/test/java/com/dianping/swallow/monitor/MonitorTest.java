/*
 * Drives the monitoring programs with real traffic made through the core service. The first test
 * builds known pending counts, consumer counts and positions, runs MonitorStarter and reads them
 * back from the MongoStatusBean MBean; the second fills backout collections through ManualBackout
 * and checks BackoutMonitor's listing, counts by reason, paging and release.
 */
package com.dianping.swallow.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dianping.swallow.BackoutMessageException;
import com.dianping.swallow.BackoutMessageException.ScheduleType;
import com.dianping.swallow.Destination;
import com.dianping.swallow.Message;
import com.dianping.swallow.MessageProducer;
import com.dianping.swallow.TestMongo;
import com.dianping.swallow.TestMongo.Collector;
import com.dianping.swallow.impl.AbstractMessage;
import com.dianping.swallow.impl.MongoClient;
import com.dianping.swallow.monitor.backout.BackoutInfo;
import com.dianping.swallow.monitor.backout.BackoutMonitor;
import com.dianping.swallow.monitor.backout.ReasonSummary;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.bson.types.ObjectId;
import org.junit.Test;

public class MonitorTest extends TestMongo {

	/**
	 * Sends each content as a string message, in argument order, through one new producer.
	 */
	private void send(Destination dest, String... contents) throws Exception {
		MessageProducer producer = mq.createProducer(dest);
		for (String content : contents) {
			producer.send(producer.createStringMessage(content));
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void monitorStarterPollsHeartbeatsPendingsConsumersAndPositions() throws Exception {
		Collector queueGot = new Collector();
		mq.createConsumer(Destination.queue("m_queue")).setMessageListener(queueGot);
		send(Destination.queue("m_queue"), "one");
		// Waiting for delivery makes sure the heartbeat for queue-m_queue exists and m_queue is
		// empty before the poll.
		queueGot.take();
		send(Destination.queue("m_pending"), "a", "b");

		Destination topic = Destination.topic("m_topic");
		Collector durableGot = new Collector();
		TestMongo.subscribe(mq, "m_topic", "d", durableGot);
		// a non-durable subscriber saves its position on its 1000th pass; holding the first
		// message makes the passes after it read the rest in a row
		final CountDownLatch release = new CountDownLatch(1);
		// Overrides onMessage without calling super, so it only blocks and collects nothing.
		mq.createConsumer(topic).setMessageListener(new Collector() {
			public void onMessage(Message msg) {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});
		// The non-durable consumer only gets messages sent after it starts, so it is given time
		// first.
		Thread.sleep(300);
		String[] many = new String[1010];
		java.util.Arrays.fill(many, "x");
		send(topic, many);
		release.countDown();
		// Taking all 1010 from d moves its stored position to the last SEQ before the monitor
		// reads it.
		for (int i = 0; i < many.length; i++) {
			durableGot.take();
		}
		final DBObject position = new BasicDBObject("TOPIC", "m_topic");
		TestMongo.await("non-durable position", new Callable<Boolean>() {
			public Boolean call() {
				return TestMongo.start().getDB(MongoClient.META_DB).getCollection(MongoClient.NON_DURABLE_COLL)
						.count(position) == 1;
			}
		});
		final String uuid = (String) TestMongo.start().getDB(MongoClient.META_DB)
				.getCollection(MongoClient.NON_DURABLE_COLL).findOne(position).get("CUSTID");

		MonitorStarter.main(new String[0]);
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final ObjectName name = new ObjectName("com.dianping.hawk:type=MongoStatusBean");
		// main returns while polling goes on; the bean is registered and filled by a later poll,
		// awaited here until the non-durable key shows up.
		TestMongo.await("a poll", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server.isRegistered(name)
						&& ((Map<String, AtomicLong>) server.getAttribute(name, "NonDurableConsumeLoc"))
								.containsKey("m_topic&" + uuid);
			}
		});
		Map<String, String> hosts = (Map<String, String>) server.getAttribute(name, "Hosts");
		Map<String, Date> dates = (Map<String, Date>) server.getAttribute(name, "Dates");
		Map<String, AtomicLong> pendings = (Map<String, AtomicLong>) server.getAttribute(name, "Pendings");
		Map<String, AtomicLong> consumers = (Map<String, AtomicLong>) server.getAttribute(name, "ConsumerNumer");
		Map<String, AtomicLong> positions = (Map<String, AtomicLong>) server.getAttribute(name,
				"NonDurableConsumeLoc");
		assertTrue(hosts.get("queue-m_queue").startsWith("ip: "));
		assertTrue(System.currentTimeMillis() - dates.get("queue-m_queue").getTime() < 10000);
		assertEquals(2, pendings.get("m_pending").get());
		assertEquals(0, pendings.get("m_queue").get());
		// Pending for the topic counts every stored message, 1010, although d has read them all.
		assertEquals(1010, pendings.get("m_topic").get());
		assertEquals(2, consumers.get("m_topic").get());
		// The topic was empty before, so the last of 1010 messages has SEQ 1010.
		assertEquals(1010, positions.get("m_topic&d").get());
		assertTrue(positions.get("m_topic&" + uuid).get() > 1);
	}

	/**
	 * Backs out each new message manually, with its content as the reason, and keeps what comes
	 * back.
	 */
	static class ManualBackout extends Collector {
		/**
		 * Redelivered messages are collected; later is backed out as Delay with 3600, which the
		 * monitor counts as non-manual, and any other content as Manual with the content itself as
		 * reason.
		 */
		public void onMessage(Message msg) throws BackoutMessageException {
			if (msg.isBackout()) {
				super.onMessage(msg);
			} else if ("later".equals(msg.getContent())) {
				throw new BackoutMessageException("later", null, ScheduleType.Delay, 3600);
			} else {
				throw new BackoutMessageException((String) msg.getContent(), null, ScheduleType.Manual, 0);
			}
		}
	}

	/**
	 * mb_queue_backout gets four messages, full twice, later and late, and the topic's backout
	 * collection for subscriber c gets one; the monitor must map each back to its source and type,
	 * count 3 manual and 1 non-manual, and release only the manual ones.
	 */
	@Test
	public void backoutMonitorListsCountsPagesAndReleases() throws Exception {
		ManualBackout queueBacked = new ManualBackout();
		mq.createConsumer(Destination.queue("mb_queue")).setMessageListener(queueBacked);
		send(Destination.queue("mb_queue"), "full", "full", "later", "late");
		TestMongo.subscribe(mq, "mb_topic", "c", new ManualBackout());
		send(Destination.topic("mb_topic"), "full");
		TestMongo.await("backouts", new Callable<Boolean>() {
			public Boolean call() {
				return TestMongo.queue("mb_queue_backout").count() == 4
						&& TestMongo.queue("mb_topic_topicbackout_c").count() == 1;
			}
		});

		BackoutMonitor monitor = new BackoutMonitor(TestMongo.URI);
		Map<String, BackoutInfo> infos = new HashMap<String, BackoutInfo>();
		for (BackoutInfo info : monitor.getBackoutList()) {
			infos.put(info.getName(), info);
		}
		BackoutInfo queueInfo = infos.get("mb_queue_backout");
		assertEquals("mb_queue", queueInfo.getOriginalName());
		assertEquals(BackoutInfo.Type.Queue, queueInfo.getType());
		assertEquals(3, queueInfo.getManualCnt());
		assertEquals(1, queueInfo.getNonManualCnt());
		BackoutInfo topicInfo = infos.get("mb_topic_topicbackout_c");
		assertEquals("mb_topic", topicInfo.getOriginalName());
		assertEquals(BackoutInfo.Type.Topic, topicInfo.getType());
		assertEquals(1, topicInfo.getManualCnt());

		// Most frequent reason first: full with 2; the other two have 1 each, in an order not
		// checked.
		List<ReasonSummary> reasons = monitor.getReasonList("mb_queue_backout");
		assertEquals(3, reasons.size());
		assertEquals("full", reasons.get(0).getReason());
		assertEquals(2, reasons.get(0).getCnt());
		assertEquals(1, reasons.get(2).getCnt());

		assertEquals(2, monitor.getReasonDetailTotalCnt("mb_queue_backout", "full"));
		// Page 1 of size 2 holds both full messages, newer first by ObjectId.
		List<Message> both = monitor.getReasonDetail("mb_queue_backout", "full", 1, 2);
		ObjectId older = ((AbstractMessage) both.get(1)).getObjectID();
		assertTrue(((AbstractMessage) both.get(0)).getObjectID().compareTo(older) > 0);
		// Page 2 of size 1 skips one, leaving the older message, still marked backout.
		List<Message> page = monitor.getReasonDetail("mb_queue_backout", "full", 2, 1);
		assertEquals(1, page.size());
		assertEquals(older, ((AbstractMessage) page.get(0)).getObjectID());
		assertTrue(page.get(0).isBackout());

		// The three manual backouts come back to queueBacked flagged as backout; the delayed one
		// stays stored.
		monitor.enalbeManual("mb_queue_backout");
		for (int i = 0; i < 3; i++) {
			assertTrue(queueBacked.take().isBackout());
		}
		assertEquals(1, TestMongo.queue("mb_queue_backout").count());
	}
}
