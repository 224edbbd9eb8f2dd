/*
 * Checks backout end to end: a listener throws BackoutMessageException, and the message must come
 * back or stay away according to the schedule. assertComesBackTwice runs the same delayed-backout
 * check over a queue and over a durable topic. The last test checks that a Manual backout never
 * returns on its own, and that a consumer with DisableBackoutConsumer stores backouts but starts
 * no thread to redeliver them.
 */
package com.dianping.swallow.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dianping.swallow.BackoutMessageException;
import com.dianping.swallow.BackoutMessageException.ScheduleType;
import com.dianping.swallow.Destination;
import com.dianping.swallow.MQService.ConsumerOptionKey;
import com.dianping.swallow.Message;
import com.dianping.swallow.MessageProducer;
import com.dianping.swallow.TestMongo;
import com.dianping.swallow.TestMongo.Collector;
import com.mongodb.BasicDBObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BackoutTest extends TestMongo {

	/**
	 * Backs out each of the first two deliveries with the schedule given, then takes the message.
	 */
	static class BackingOut extends Collector {

		private ScheduleType schedule;

		BackingOut(ScheduleType schedule) {
			this.schedule = schedule;
		}

		@Override
		public void onMessage(Message msg) throws BackoutMessageException {
			super.onMessage(msg);
			// Deliveries with counts 0 and 1 are backed out and the one with count 2 is kept, so
			// each message arrives three times.
			if (msg.getBackoutCnt() < 2) {
				// The one-second delay is what the 500 ms gap check below relies on, and the
				// cause's message "db down" must show up in the stored stack trace.
				throw new BackoutMessageException("busy", new IllegalStateException("db down"), schedule, 1);
			}
		}
	}

	private void assertComesBackTwice(Destination dest) throws Exception {
		BackingOut got = new BackingOut(ScheduleType.Delay);
		if (dest.isQueue()) {
			mq.createConsumer(dest).setMessageListener(got);
		} else {
			// The subscriber must have its counter before the send, because the counter starts one
			// above the topic's max seq and a later start would skip the message.
			TestMongo.subscribe(mq, dest.getName(), "c1", got);
		}
		MessageProducer producer = mq.createProducer(dest);
		producer.send(producer.createStringMessage("retry me"));

		// the handler marks the very message object as backed out, so its count tells the first
		Message first = got.take();
		assertEquals(0, first.getBackoutCnt());
		long lastArrival = System.currentTimeMillis();
		for (int cnt = 1; cnt <= 2; cnt++) {
			Message again = got.take();
			// Asserting at least 500 ms rather than 1000 leaves slack for timing while still
			// showing that the delay was applied.
			assertTrue(System.currentTimeMillis() - lastArrival >= 500);
			lastArrival = System.currentTimeMillis();
			assertEquals("retry me", again.getContent());
			assertTrue(again.isBackout());
			assertEquals(cnt, again.getBackoutCnt());
			assertEquals("busy", again.getBackoutReason());
			assertTrue(again.getBackoutStackTrace().contains("db down"));
			// Each redelivery keeps the addtime of the first delivery as its original addtime.
			assertEquals(first.getAddtime(), again.getBackoutOriginalAddtime());
		}
		// A fourth arrival within half a second would mean the delivery with count 2 was backed
		// out too.
		assertNull(got.poll());
	}

	@Test
	public void delayedQueueBackoutComesBackWithItsHistory() throws Exception {
		assertComesBackTwice(Destination.queue("bq_delay"));
	}

	@Test
	public void delayedDurableTopicBackoutComesBackWithItsHistory() throws Exception {
		assertComesBackTwice(Destination.topic("bt_delay"));
	}

	@Test
	public void manualBackoutWaitsAndDisabledBackoutConsumerPullsNothing() throws Exception {
		BackingOut manual = new BackingOut(ScheduleType.Manual);
		mq.createConsumer(Destination.queue("bq_manual")).setMessageListener(manual);
		Map<ConsumerOptionKey, Object> disabled = new HashMap<ConsumerOptionKey, Object>();
		disabled.put(ConsumerOptionKey.DisableBackoutConsumer, true);
		BackingOut delayed = new BackingOut(ScheduleType.Delay);
		mq.createConsumer(Destination.queue("bq_disabled"), disabled).setMessageListener(delayed);
		for (String queue : new String[] { "bq_manual", "bq_disabled" }) {
			MessageProducer producer = mq.createProducer(Destination.queue(queue));
			producer.send(producer.createStringMessage("wait"));
		}

		manual.take();
		delayed.take();
		TestMongo.await("manual backout", QueueTest.queueCount("bq_manual_backout", new BasicDBObject("SCHEDULE",
				BackoutMessageHandler.DATE_NEVER), 1));
		TestMongo.await("delayed backout", QueueTest.queueCount("bq_disabled_backout", new BasicDBObject(), 1));
		// Sleeping past the one-second delay gives a redelivery time to happen if one were going
		// to.
		Thread.sleep(1000);
		assertNull(manual.poll());
		assertNull(delayed.poll());
		// The delayed message stays in the backout queue, because nothing pulls it.
		assertEquals(1, TestMongo.queue("bq_disabled_backout").count());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The backout consumer's thread would carry a name with this prefix, so finding none
			// shows the thread was never made.
			assertFalse(t.getName().startsWith("queue-bq_disabled-backoutconsumer-"));
		}
	}
}
