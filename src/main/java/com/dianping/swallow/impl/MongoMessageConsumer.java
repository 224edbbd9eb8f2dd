/*
 * Consumes a queue or topic stored in Mongo. The constructor reads options; the first
 * setMessageListener starts a single puller thread. QueuePuller lets one master poll the queue,
 * with slaves waiting on heartbeats; it removes or marks each message after dispatch. TopicPuller
 * walks messages by sequence number: durable subscribers (with a consumer ID) claim sequences
 * through a shared subscriber record, and non-durable ones start after the current maximum and
 * keep their position in memory. Empty pulls back off through PullStrategy, Mongo errors sleep a
 * fixed failover time, and loops end when close() or the service's close is seen.
 */
package com.dianping.swallow.impl;

import com.dianping.hawk.Hawk;
import com.dianping.swallow.BackoutMessageException;
import com.dianping.swallow.Destination;
import com.dianping.swallow.MQService;
import com.dianping.swallow.MQService.ConsumerOptionKey;
import com.dianping.swallow.MessageConsumer;
import com.dianping.swallow.MessageListener;
import com.mongodb.DBObject;

import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class MongoMessageConsumer implements MessageConsumer{
	
	private static Logger log = Logger.getLogger(MongoMessageConsumer.class);
	
	private static final String HAWK_KEY1 = "swallow";
	
	private static final String HAWK_KEY2_QUEUE = "queue";
	
	private static final String HAWK_KEY2_TOPIC = "topic";

	private static final String HAWK_KEY4_LISTENER_TIME = "listenerTime";
	
	private static final String HAWK_KEY4_MSG_DELAY = "msgDelay";
	
	private static final long HAWK_DEFAULT_TIMEOUT = 10000L;
	
	private Destination dest;
	
	private MongoClient mongo;
	
	private MongoMQService sqs;
	
	/**
	 * Volatile because setMessageListener can swap the listener while the puller thread reads it
	 * on each dispatch.
	 */
	private volatile MessageListener listener;
	
	/**
	 * Guarded by the synchronized setMessageListener, so only one puller thread is ever started
	 * per consumer.
	 */
	private boolean listenerStarted = false;
	
	/**
	 * For topics, null selects the non-durable puller; otherwise it names the durable subscriber
	 * and its backout handling.
	 */
	private String consumerID;
	
	private boolean isSlave = false;
	
	/**
	 * True deletes each queue message after dispatch; false keeps it with status STATUS_CONSUMED.
	 */
	private boolean removeMessage = true; 
	
	private final String QUEUE_DB;
	
	private final String TOPIC_DB;
	
	/**
	 * The non-durable position is written when a message is handled on a loop pass whose count is
	 * a multiple of 1000, e.g. pass 1000 or 2000. Empty pulls also count as passes.
	 */
	private final int POSITION_UPDATE = 1000;
	
	private boolean disableBackoutConsumer = false;
	
	private volatile boolean closed = false;
	
	MongoMessageConsumer(Destination dest, MongoClient mongo, 
			MongoMQService sqs, Map<ConsumerOptionKey, Object> options) {
		this.dest = dest;
		this.mongo = mongo;
		this.sqs = sqs;
		QUEUE_DB = sqs.getConfigManager().getQueueDB();
		TOPIC_DB = sqs.getConfigManager().getTopicDB();
		// Null options keep every default. Values are read via toString(), so Boolean.TRUE and
		// "true" both enable a flag, and any other text disables it.
		if (options != null) {
			consumerID = (String) options.get(ConsumerOptionKey.ConsumerID);
			if (options.containsKey(ConsumerOptionKey.IsSlaveConsumer)) {
				isSlave = Boolean.parseBoolean(options.get(
						ConsumerOptionKey.IsSlaveConsumer).toString());
			}
			if (options.containsKey(ConsumerOptionKey.ShouldRemoveMessage)) {
				removeMessage = Boolean.parseBoolean(options.get(
						ConsumerOptionKey.ShouldRemoveMessage).toString());
			}
			if (options.containsKey(ConsumerOptionKey.DisableBackoutConsumer)) {
				disableBackoutConsumer = Boolean.parseBoolean(options.get(
						ConsumerOptionKey.DisableBackoutConsumer).toString());
			}
		}
	}

	@Override
	public synchronized void setMessageListener(MessageListener listener) {
		this.listener = listener;
		// Later calls only replace the listener; the running puller picks the new one up on its
		// next message.
		if (!listenerStarted) {
			listenerStarted = true;
			if (dest.isQueue()) {
				sqs.startConsumerThread(new QueuePuller(), dest);
			} else {
				sqs.startConsumerThread(new TopicPuller(), dest);
			}
			Hawk.log(HAWK_KEY1, (dest.isQueue() ? HAWK_KEY2_QUEUE : HAWK_KEY2_TOPIC), 
					dest.getName(), "consumeNum", 1.0, 2000L);
		}
	}
	
	private class QueuePuller implements Runnable {
		/**
		 * fail() sleeps with a delay bounded by the configured base and upper bound, and can throw
		 * InterruptedException, which ends the loop.
		 */
		private PullStrategy pullStrategy = new DefaultPullStrategy(sqs.getConfigManager()
				.getPullFailDelayBase(), sqs.getConfigManager().getPullFailDelayUpperBound());
		private Heartbeater heartbeater = new MongoHeartbeater(mongo, sqs.getConfigManager()
				.getHeartbeatUpdateInterval());
		private BackoutMessageHandler backoutHandler = new BackoutMessageHandler(
				sqs, dest, null);

		public void run() {
			try {
				// Index failures are only logged; pulling still proceeds.
				mongo.ensureQueueStatusAndIDIndex(
						QUEUE_DB, dest.getName());
			} catch (Exception e) {
				log.error("Error ensure queue index", e); 
			}
			
			String qid = "queue-" + dest.getName();
			// A slave blocks until the master's heartbeat on qid has stopped for the configured
			// maximum time; an interrupt ends the thread without consuming.
			if(isSlave){
				try {
					heartbeater.waitUntilStopBeating(qid, 
							sqs.getConfigManager().getHeartbeatMaxStopTime(), 
							sqs.getConfigManager().getHeartbeatCheckInterval());
				} catch (InterruptedException e1) {
					return;
				}
			}
			// From here this thread acts as master and beats on qid, so that slaves keep waiting.
			startHeartbeater(qid);
			if (!disableBackoutConsumer) {
				// Queues pass a null consumer ID; the puller object is not kept.
				new BackoutMessagePuller(sqs, dest, null, 
						listener, backoutHandler);
			}
			while (!shouldClose()) {
				try{
					DBObject dbObj = mongo.findTopOfQueue(
										QUEUE_DB, dest.getName());
					if(dbObj != null){
						AbstractMessage msg = (AbstractMessage) MessageUtil.queueDBObjectToMsg(dbObj);
						log.debug("dispatch to consumer listener");
						long startTime = System.currentTimeMillis();
						try {
							// Whatever the listener throws, the message is still removed or marked
							// below; a BackoutMessageException is first given to the backout
							// handler.
							listener.onMessage(msg);
						} catch (BackoutMessageException e) {
							backoutHandler.handleListenerException(e, msg);
						} catch (Exception e) {
							log.error("message listener throws exception", e);
						}
						logToHawk(msg, startTime);		
						log.debug("consumer listener done");
						if (removeMessage){
							mongo.removeMsg(
									QUEUE_DB, dest.getName(), msg.getObjectID());
						} else {
							mongo.updateQueueMsgStatus(
									QUEUE_DB, dest.getName(), msg.getObjectID(), MessageUtil.STATUS_CONSUMED);
						}
						pullStrategy.success();
					} else {
						try{
							pullStrategy.fail();
						} catch (InterruptedException e){
							break;
						}
					}
				} catch (Exception e) {
					log.error("error processing message", e);
					try{
						// Mongo errors use the fixed failover sleep instead of the pull strategy's
						// backoff.
						Thread.sleep(sqs.getConfigManager().getMongoFailoverSleepTime());
					} catch (InterruptedException e1){
						break;
					}
				}
			}
			log.info("consumer closed " + dest.getName() + " " + consumerID);
		}
		
		private void startHeartbeater(final String qid){
			final String byWho = generateMasterID();
			Runnable runnable = new Runnable() {
				public void run() {
					// Beating continues until the service, not this consumer, is closed; each
					// failed beat is logged and retried.
					while(!sqs.isClose()){
						try {
							heartbeater.beat(qid, byWho);
							Thread.sleep(sqs.getConfigManager().getHeartbeatUpdateInterval());
						} catch (Exception e) {
							log.error("Error update heart beat", e);
						} 
					}
				}
			};
			Thread heartbeatThread = sqs.getThreadFactory().newThread(runnable, "heartbeat-");
			// Daemon, so the heartbeat thread does not keep the JVM alive.
			heartbeatThread.setDaemon(true);
			heartbeatThread.start();
		}
		
		/**
		 * Gives "ip: <host address> consumerID: c1", or "ip: unknown" without the ID part when the
		 * lookup fails and no ID is set.
		 */
		private String generateMasterID() { // ip:consumerID
			String ip = "unknown";
			try {
				InetAddress thisIp = InetAddress.getLocalHost();
				ip = thisIp.getHostAddress();
			} catch (Exception e) {
				log.error("Error get localhost or localaddress", e);
			} 
			String cid = consumerID == null ? "" : " consumerID: " + consumerID;
			return "ip: " + ip + cid;
		}
	}
	
	private class TopicPuller implements Runnable {
		/**
		 * Set when the non-durable puller starts, and used as that subscriber's key when its
		 * position is recorded.
		 */
		private UUID uuid;
		private PullStrategy pullStrategy = new DefaultPullStrategy(sqs.getConfigManager()
				.getPullFailDelayBase(), sqs.getConfigManager().getPullFailDelayUpperBound());
		private BackoutMessageHandler backoutHandler = new BackoutMessageHandler(
				sqs, dest, consumerID);

		public TopicPuller() {
		}

		public void run() {
			try {
				mongo.ensureTopicSeqIndex(
						TOPIC_DB, dest.getName());
			} catch (Exception e) {
				log.error("error ensure topic seq index", e); 
			}
			if (consumerID == null) {
				startNonDurablePuller();
			} else {
				startDurablePuller();
			}
		}
		
		private void startDurablePuller() {
			// seqMismatch records that one mismatch has already been waited on; tryNextSeq says
			// whether the next pass claims a fresh sequence or retries the one already held.
			boolean seqMismatch = false;
			boolean tryNextSeq = true;
			long nextSeq = 0;
			startMaxSeqUpdater(dest.getName(), consumerID);
			if (!disableBackoutConsumer) {
				new BackoutMessagePuller(sqs, dest, consumerID, 
						listener, backoutHandler);
			}
			while (!shouldClose()) {
				try{
					if (tryNextSeq) {
						// A result of 0 means no subscriber record exists yet, so one is created.
						// A result of -1 backs off, and tryNextSeq stays true so the claim is
						// retried.
						nextSeq = mongo.findAndUpdateSeqOfClusterSubscriber(
												TOPIC_DB, dest.getName(), consumerID);
						if (nextSeq == 0) { // not exist
							nextSeq = mongo.initSeqOfClusterSubscriber(
										TOPIC_DB, dest.getName(), consumerID);
						}
						if (nextSeq == -1) { // other problem
							pullStrategy.fail();
							continue;
						}
					}
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					log.error("error claiming next seq", e);
					try{
						Thread.sleep(sqs.getConfigManager().getMongoFailoverSleepTime());
						continue;
					} catch (InterruptedException e1){
						break;
					}
				}
				DBObject dbObj = null;
				try {
					dbObj = mongo.findTopOfTopic(
								TOPIC_DB, dest.getName(), nextSeq);
				} catch (Exception e) {
					log.error("error processing message", e);
					try{
						Thread.sleep(sqs.getConfigManager().getMongoFailoverSleepTime());
						// A failed read keeps the claimed sequence, so the next pass reads it
						// again instead of claiming another.
						tryNextSeq = false;
						continue;
					} catch (InterruptedException e1){
						break;
					}
				}
				try {
					if(dbObj != null){
						AbstractMessage msg = (AbstractMessage) MessageUtil.topicDBObjectToMsg(dbObj);
						long gotSeq = msg.getSeq();
						// Example: claimed 42 but found 43. The first time, sleep and retry 42. If
						// 43 is found again, drop 42 and claim a new sequence.
						if(gotSeq != nextSeq){
							// mismatch may happen
							if (seqMismatch) { // mismatch 2 times, seq may be larger than max
								seqMismatch = false;
								tryNextSeq = true;
								continue;
							}
							Thread.sleep(sqs.getConfigManager().getTopicSeqMismatchSleepTime());
							seqMismatch = true;
							tryNextSeq = false;
							continue;
						}
						log.debug("dispatch to consumer listener");
						long startTime = System.currentTimeMillis();
						try {
							listener.onMessage(msg);
						} catch (BackoutMessageException e) {
							backoutHandler.handleListenerException(e, msg);
						} catch (Exception e) {
							log.error("message listener throws exception", e);
						}
						logToHawk(msg, startTime);	
						log.debug("consumer listener done");
						// everything ok, reset parameter
						seqMismatch = false;
						tryNextSeq = true;
						pullStrategy.success();
					} else {
						// An empty result keeps the same claimed sequence and backs off before
						// reading it again.
						tryNextSeq = false;
						pullStrategy.fail();
					}
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					log.error("error processing message", e);
					try{
						Thread.sleep(sqs.getConfigManager().getMongoFailoverSleepTime());
					} catch (InterruptedException e1){
						break;
					}
				}
			}
			log.info("consumer closed " + dest.getName() + " " + consumerID);
		}
		
		// call maxSeq updater
		private void startMaxSeqUpdater(String topicName, String consumerID){
			sqs.getMaxSeqUpdater().updateTopic(topicName, consumerID);
		}
		
		// nonDurable consumer won't get back out message
		private void startNonDurablePuller() { 
			// Starts one past the current maximum, so a non-durable subscriber sees only messages
			// added after it starts.
			long startSeq = mongo.findMaxSeqOfTopic(TOPIC_DB, dest.getName()) + 1;
			uuid = UUID.randomUUID();
			long nextSeq = startSeq;
			boolean waitOnSeqMismatch = true;
			int index = 0;
			while (!shouldClose()) {
				++index;
				try{
					DBObject dbObj = mongo.findTopOfTopic(
							TOPIC_DB, dest.getName(), nextSeq);
					if(dbObj != null){
						AbstractMessage msg = (AbstractMessage) MessageUtil.topicDBObjectToMsg(dbObj);
						long gotSeq = msg.getSeq();
						// Example: expecting 10, got 12. The first time, sleep and retry 10. On
						// the next mismatch, log a warning and deliver 12 anyway.
						if(gotSeq != nextSeq){
							// mismatch may happen
							if (waitOnSeqMismatch) {
								Thread.sleep(sqs.getConfigManager().getTopicSeqMismatchSleepTime());
								waitOnSeqMismatch = false;
								pullStrategy.success();
								continue;
							} else {
								log.warn("expecting seq " + nextSeq + " but got " + gotSeq);
							}
						}
						waitOnSeqMismatch = true;
						long startTime = System.currentTimeMillis();
						try {
							// Every listener exception is only logged; this path has no backout
							// handling.
							listener.onMessage(msg);
						} catch (Exception e) {
							log.error("message listener throws exception", e);
						}
						logToHawk(msg, startTime);		
						// Advancing from gotSeq rather than nextSeq skips any gap accepted above,
						// so after delivering 12 the next read asks for 13.
						nextSeq = gotSeq + 1;
						if (index % POSITION_UPDATE == 0) {
							mongo.updateSeqOfNonDurableSubscriber(
									TOPIC_DB, dest.getName(), uuid.toString(), gotSeq, 
									System.currentTimeMillis());
						}
						pullStrategy.success();
					} else {
						pullStrategy.fail();
					}
				}catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					log.error("error processing message", e);
					try{
						Thread.sleep(sqs.getConfigManager().getMongoFailoverSleepTime());
					} catch (InterruptedException e1){
						break;
					}
				}
			}
			log.info("consumer closed " + dest.getName() + " " + consumerID);
		}
	}
	
	private boolean shouldClose() {
		// Either this consumer's close() or the service's close stops the pulling loops.
		return closed || sqs.isClose();
	}
	
	@Override
	public void close() {
		// Loops see the flag at the top of their next pass, so a listener call already in progress
		// runs to completion.
		closed = true;
	}
	
	private void logToHawk(AbstractMessage msg, long startTime) {
		long endTime = System.currentTimeMillis();
		String key2 = dest.isQueue() ? HAWK_KEY2_QUEUE : HAWK_KEY2_TOPIC;
		Hawk.log(HAWK_KEY1, key2, dest.getName(), HAWK_KEY4_LISTENER_TIME, 
				endTime - startTime, HAWK_DEFAULT_TIMEOUT);
		if (!msg.isBackout()) {
			// Delay from the message's add time to the end of the listener call; backout messages
			// log only the listener time.
			double delay = endTime - msg.getAddtime().getTime();
			Hawk.log(HAWK_KEY1, key2, dest.getName(), HAWK_KEY4_MSG_DELAY, delay, HAWK_DEFAULT_TIMEOUT);
		}
	}

}
