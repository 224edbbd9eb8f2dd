/*
 * Checks orphan handling: messages stuck consuming are reset, after two checks, to the status
 * configured for their queue, while unconfigured queues stay as they are; the processor runs on
 * its own thread and is watched through its Observable notifications and its log.
 */
package com.dianping.swallow.task;

import static org.junit.Assert.assertEquals;

import com.dianping.swallow.Destination;
import com.dianping.swallow.MessageProducer;
import com.dianping.swallow.TestMongo;
import com.dianping.swallow.config.ConfigManager;
import com.dianping.swallow.task.OrphanMessageProcessor.ObserveArg;
import com.dianping.swallow.task.mongo.MongoClient;
import com.mongodb.BasicDBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.junit.Test;

public class OrphanMessageProcessorTest extends TestMongo {

	/**
	 * Each queue keeps one taken message at S 1 and one waiting; after the checks orphan_reset's
	 * returns to 0 and orphan_done's to 2, while orphan_bad, configured with 5, and the unlisted
	 * queue keep 1.
	 */
	@Test
	public void messagesConsumingInTwoChecksAreResetToTheConfiguredStatus() throws Exception {
		String db = ConfigManager.getInstance().getQueueDB();
		// swallow-task-timeout.properties: orphan_reset=0, orphan_done=2, orphan_bad=5
		for (String queue : new String[] { "orphan_reset", "orphan_done", "orphan_bad", "orphan_unlisted" }) {
			MessageProducer producer = mq.createProducer(Destination.queue(queue));
			producer.send(producer.createStringMessage("taken"));
			producer.send(producer.createStringMessage("waiting"));
			// taken by a consumer that died
			mq.getMongo().findTopOfQueue(db, queue);
		}
		// Closes the core service, leaving the taken messages with no consumer to finish them.
		mq.close();
		List<Object> logged = CleanJobTest.capture("com.dianping.swallow.task.OrphanMessageProcessorMsgFile");

		OrphanMessageProcessor processor = new OrphanMessageProcessor(MongoClient.getInstance());
		final Map<String, ObserveArg> observed = new HashMap<String, ObserveArg>();
		processor.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				ObserveArg observeArg = (ObserveArg) arg;
				synchronized (observed) {
					// Notifications with no messages are dropped, so only collections where a
					// reset happened are kept.
					if (!observeArg.getMsgObj().isEmpty()) {
						observed.put(observeArg.getCollName(), observeArg);
					}
				}
			}
		});
		Thread checker = new Thread(processor);
		checker.start();
		TestMongo.await("reset", new Callable<Boolean>() {
			public Boolean call() {
				synchronized (observed) {
					// Two entries, orphan_reset and orphan_done: the other queues never give a
					// non-empty notification.
					return observed.size() == 2;
				}
			}
		});
		checker.interrupt();

		assertEquals(2, TestMongo.queue("orphan_reset").count(new BasicDBObject("S", 0)));
		assertEquals(1, TestMongo.queue("orphan_done").count(new BasicDBObject("S", 2)));
		assertEquals(1, TestMongo.queue("orphan_bad").count(new BasicDBObject("S", 1)));
		assertEquals(1, TestMongo.queue("orphan_unlisted").count(new BasicDBObject("S", 1)));
		assertEquals(0, observed.get("orphan_reset").getNewStatus());
		assertEquals(2, observed.get("orphan_done").getNewStatus());
		assertEquals(db, observed.get("orphan_done").getDbName());
		assertEquals(1, observed.get("orphan_done").getMsgObj().size());
		// One log line per reset message.
		assertEquals(2, logged.size());
	}
}
