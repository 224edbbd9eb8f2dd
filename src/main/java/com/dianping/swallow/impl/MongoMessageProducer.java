/*
 * Writes messages into MongoDB for one destination, using the queue or the topic collection
 * depending on the destination type. send first checks that the service is open. It then calls
 * innerSend once, a fixed number of times, or until it succeeds, sleeping the configured interval
 * between failed attempts. Each outcome is reported to Hawk with the time since send began. A
 * failure also goes to the undeliverable handler before an MQException is thrown. Database names
 * are read from the service config once, in the constructor.
 */
package com.dianping.swallow.impl;

import com.dianping.hawk.Hawk;
import com.dianping.swallow.BinaryMessage;
import com.dianping.swallow.Destination;
import com.dianping.swallow.MQException;
import com.dianping.swallow.MQService;
import com.dianping.swallow.Message;
import com.dianping.swallow.MessageProducer;
import com.dianping.swallow.StringMessage;
import com.dianping.swallow.UndeliverableMessageHandler;

import java.util.Map;

import org.apache.log4j.Logger;

public class MongoMessageProducer implements MessageProducer {

	private static final Logger log = Logger.getLogger(MongoMessageProducer.class);

	private Destination dest;

	private MongoClient mongo;

	private MongoMQService sqs;

	/**
	 * Total number of attempts when positive, so 1 acts the same as 0; it is set only from the
	 * MsgSendRetryCount option.
	 */
	private int retryCount = 0;

	private final String QUEUE_DB;
	private final String TOPIC_DB;

	private UndeliverableMessageHandler undeliverableMessageHandler;

	MongoMessageProducer(Destination dest, MongoClient mongo, MongoMQService sqs, Map<MQService.ProducerOptionKey, Object> options) {
		this.dest = dest;
		this.mongo = mongo;
		this.sqs = sqs;

		QUEUE_DB = sqs.getConfigManager().getQueueDB();
		TOPIC_DB = sqs.getConfigManager().getTopicDB();

		if (options != null && options.containsKey(MQService.ProducerOptionKey.MsgSendRetryCount)) {
			// The option value goes through toString, so an Integer or a numeric String both work;
			// anything else fails with NumberFormatException.
			this.retryCount = Integer.parseInt(options.get(MQService.ProducerOptionKey.MsgSendRetryCount).toString());
		}

		// The default handler only logs the destination name and content at info level;
		// setUndeliverableMessageHandler replaces it.
		undeliverableMessageHandler = new UndeliverableMessageHandler() {

			@Override
			public void handleUndeliverableMessage(Destination dest, Message msg) {
				log.info("[Dest][" + dest.getName() + "]" + msg.getContent());
			}
		};
	}

	@Override
	public BinaryMessage createBinaryMessage(byte[] content) {
		if (content == null || content.length == 0) {
			throw new IllegalArgumentException("Can not create empty message");
		}

		return new MongoBinaryMessage(content);
	}

	@Override
	public StringMessage createStringMessage(String content) {
		if (content == null || content.length() == 0) {
			throw new IllegalArgumentException("Can not create empty message");
		}

		return new MongoStringMessage(content);
	}

	@Override
	public void send(Message msg) throws MQException {
		if (sqs.isClose()) {
			throw new MQException("MQ has been closed!");
		}

		if (msg == null) {
			throw new MQException("Can not send null message");
		}

		// Taken once before any attempt, so the reported time includes every retry sleep.
		long startTime = System.currentTimeMillis();

		// 0 means no retry, a negative count means retry forever
		if (this.retryCount == 0) {
			try {
				innerSend(msg);
			} catch (Exception e) {
				logToHawk(startTime, false, msg);
				throw new MQException("Error send message", e);
			}
		} else {
			if (this.retryCount > 0) {
				// With retryCount 3, failures at i = 0 and 1 sleep and continue, and a failure at
				// i = 2 reports and throws; a success at any point breaks out early.
				for (int i = 0; i < retryCount; i++) {
					try {
						innerSend(msg);
					} catch (Exception e) {
						// Only the last failed attempt reports and throws; earlier failures sleep
						// and try again, and an interrupt in that sleep reports and throws at once.
						if (i == retryCount - 1) {
							logToHawk(startTime, false, msg);
							throw new MQException("Error send message", e);
						} else {
							try {
								// The interval is read from config again on each sleep rather than
								// cached.
								Thread.sleep(sqs.getConfigManager().getProducerSendRetryInterval());
							} catch (InterruptedException e1) {
								// Restores the interrupt flag for the caller; the thrown exception
								// carries the send failure as its cause, not the interrupt.
								Thread.currentThread().interrupt();
								logToHawk(startTime, false, msg);
								throw new MQException("Error send message", e);
							}
						}

						continue;
					}

					break;
				}
			} else {
				// A negative count loops until a send succeeds; only an interrupt in the retry
				// sleep ends it, and that reports a failure and throws.
				while (true) {
					try {
						innerSend(msg);
					} catch (Exception e) {
						try {
							Thread.sleep(sqs.getConfigManager().getProducerSendRetryInterval());
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							logToHawk(startTime, false, msg);
							throw new MQException("Error send message", e);
						}

						continue;
					}

					break;
				}
			}
		}

		// Reached only after a send succeeded, since each failure path has already reported and
		// thrown.
		logToHawk(startTime, true, msg);
	}

	/**
	 * Sends two Hawk records per call, the elapsed time and a count of 1, under success or fail
	 * names; a failure also passes the message to the undeliverable handler.
	 */
	private void logToHawk(long startTime, boolean successfullySend, Message msg) {
		long endTime = System.currentTimeMillis();

		String type = dest.isQueue() ? "queue" : "topic";

		Hawk.log("swallow", type, dest.getName(), (successfullySend ? "produceTimeSuccess" : "produceTimeFail"), endTime
				- startTime, 2000L);

		// count of messages sent
		Hawk.log("swallow", type, dest.getName(), (successfullySend ? "produceNumSuccess" : "produceNumFail"), 1.0, 2000L);
		
		if (!successfullySend) {
			handleUndeliverableMessage(msg);
		}
	}

	private void handleUndeliverableMessage(Message msg) {
		// Handler errors are logged and swallowed so they don't replace the MQException that send
		// throws next.
		try {
			undeliverableMessageHandler.handleUndeliverableMessage(this.dest, msg);
		} catch (Exception e) {
			log.error("error processing undeliverable message", e);
		}
	}

	private void innerSend(Message msg) {
		if (dest.isQueue()) {
			sendQueue(msg);
		} else {
			sendTopic(msg);
		}

	}

	private void sendQueue(Message msg) {
		// Queues and topics use different document conversions and database names; the collection
		// is the destination name.
		mongo.saveQueue(QUEUE_DB, dest.getName(), MessageUtil.msgToQueueDBObject(msg));
	}

	private void sendTopic(Message msg) {
		mongo.saveTopic(TOPIC_DB, dest.getName(), MessageUtil.msgToTopicDBObject(msg));
	}

	@Override
	public void setUndeliverableMessageHandler(UndeliverableMessageHandler handler) {
		this.undeliverableMessageHandler = handler;
	}
}
