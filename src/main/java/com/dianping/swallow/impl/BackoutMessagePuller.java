/*
 * Runs one background thread per consumer that drains its backout queue and feeds each message
 * back to the listener. The constructor assigns every field the runnable reads and only then
 * starts the thread through the service. Each pass fetches the top of the backout queue and hands
 * any message to the listener. A BackoutMessageException passes the message to the shared
 * BackoutMessageHandler, so it is backed out again with a higher fail count. An empty fetch calls
 * the pull strategy's fail, which may block; a delivered message calls success.
 */
package com.dianping.swallow.impl;

import com.dianping.swallow.BackoutMessageException;
import com.dianping.swallow.Destination;
import com.dianping.swallow.MessageListener;
import com.mongodb.DBObject;

import org.apache.log4j.Logger;

/**
 * 回退消息的拉取者，为每个队列消费者建立一个
 * <p>
 * 队列backout队列名称： queueName_backout
 * 
 */
public class BackoutMessagePuller {

	private static Logger log = Logger.getLogger(BackoutMessagePuller.class);

	private MongoMQService sqs;

	private Destination dest;

	private MessageListener listener;

	private PullStrategy pullStrategy;

	private BackoutMessageHandler backoutHandler;

	private String consumerID;

	/**
	 * 创建一个二次消息拉取器。创建完成后直接开始消息拉取
	 * 
	 * @param sqs
	 *            sqs实例
	 * @param dest
	 *            消费队列名称
	 * @param consumerId
	 *            消费者ID
	 * @param listener
	 *            消息监听器
	 */
	public BackoutMessagePuller(MongoMQService sqs, Destination dest, String consumerId, MessageListener listener,
			BackoutMessageHandler backoutHandler) {
		this.sqs = sqs;
		this.dest = dest;
		this.consumerID = consumerId;
		this.listener = listener;
		// The config manager supplies the delay bounds that fail() uses when the backout queue is
		// empty.
		this.pullStrategy = new DefaultPullStrategy(sqs.getConfigManager().getPullFailDelayBase(), sqs
				.getConfigManager().getPullFailDelayUpperBound());
		this.backoutHandler = backoutHandler;

		sqs.startBackoutConsumerThread(new BackoutRunnable(), dest);
	}

	private class BackoutRunnable implements Runnable {

		public void run() {

			MongoClient mongo = sqs.getMongo();

			// This must match the name BackoutMessageHandler sends to, so both use its static
			// generators.
			String backoutQueueName = null;
			if (dest.isQueue()) {
				backoutQueueName = BackoutMessageHandler.generateQueueBackoutQueueName(dest.getName());
			} else {
				backoutQueueName = BackoutMessageHandler.generateTopicBackoutQueueName(dest.getName(), consumerID);
			}

			// An index error is only logged, and the pull loop still starts.
			try {
				mongo.ensureBackoutQueueScheduleAndIDIndex(sqs.getConfigManager().getQueueDB(), backoutQueueName);
			} catch (Exception e) {
				log.error("error ensure index", e);
			}

			// Runs until the service closes or the thread is interrupted. A fetch error waits the
			// failover sleep and then retries.
			while (!sqs.isClose()) {

				DBObject dbObj = null;
				try {
					dbObj = mongo.findTopOfBackoutQueue(sqs.getConfigManager().getQueueDB(), backoutQueueName);
				} catch (Exception e) {
					log.error("error fetch backout message", e);

					try {
						Thread.sleep(sqs.getConfigManager().getMongoFailoverSleepTime());
					} catch (InterruptedException e1) {
						break;
					}

					continue;
				}

				if (dbObj != null) {
					AbstractMessage msg = (AbstractMessage) MessageUtil.queueDBObjectToMsg(dbObj);

					try {
						listener.onMessage(msg);
					} catch (BackoutMessageException e) {
						backoutHandler.handleListenerException(e, msg);
					} catch (Exception e) {
						log.error("message listener throws exception", e);
					}

					pullStrategy.success();
				} else {
					try {
						pullStrategy.fail();
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
	}

}
