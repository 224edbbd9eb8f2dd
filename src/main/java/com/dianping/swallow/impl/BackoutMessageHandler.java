/*
 * Turns a listener's backout request into a new message on a backout queue. The constructor picks
 * that queue and opens a producer on it: the name plus "_backout" for a queue, or the name plus
 * "_topicbackout_" plus the consumer id for a topic. BackoutMessagePuller reads from the same name
 * through the same two static methods. handleListenerException marks the message, raises its fail
 * count, records the cause and reason as properties, sets when it may be delivered again, and
 * sends it.
 */
package com.dianping.swallow.impl;

import com.dianping.swallow.BackoutMessageException;
import com.dianping.swallow.Destination;
import com.dianping.swallow.MessageProducer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * queue的backout功能由消费端发起。消费端收到消息后会进行业务处理，业务处理失败后若抛出
 * {@link BackoutMessageException},都会导致backout发送。
 * <p>
 * backout的消息会先存入队列相关的backout队列中。
 */
public class BackoutMessageHandler {

	private static Logger log = Logger.getLogger(BackoutMessageHandler.class);

	public static final String PROPERTY_FAILCNT = "BackoutFailCnt";

	public static final String PROPERTY_STACKTRACE = "BackoutStackTrace";

	public static final String PROPERTY_REASON = "BackoutReason";

	/**
	 * 用来表示不会被调度的消息的调度时间
	 */
	public static final Date DATE_NEVER = new Date(4102329600000L);

	private MessageProducer p;

	private MongoMQService sqs;

	/**
	 * 创建一个backout消息发送器
	 * 
	 * @param sqs
	 * @param originalDest
	 *            原始的队列目的地
	 * @param consumerID
	 *            消费者ID
	 */
	public BackoutMessageHandler(MongoMQService sqs, Destination originalDest, String consumerID) {
		String queueName = null;
		if (originalDest.isQueue()) {
			queueName = generateQueueBackoutQueueName(originalDest.getName());
		} else {
			queueName = generateTopicBackoutQueueName(originalDest.getName(), consumerID);
		}

		Destination dest = Destination.queue(queueName);
		p = sqs.createProducer(dest);
		this.sqs = sqs;

	}

	/**
	 * 处理backout异常，
	 * 
	 * @param backoutE
	 * @param msg
	 */
	public void handleListenerException(BackoutMessageException backoutE, AbstractMessage msg) {
		msg.setBackout(true);

		// Keeps the first add time across repeated backouts. On the first backout this is the
		// message's own add time; later it is the decoded ORIGINALAT, because each resend gets a
		// fresh AT.
		Date originalAddtime = msg.getBackoutOriginalAddtime() == null ? msg.getAddtime() : msg
				.getBackoutOriginalAddtime();
		msg.setBackoutOriginalAddtime(originalAddtime);

		// A missing or non-numeric count parses as 0, so the first backout stores "1", and a
		// message carrying "2" is resent with "3".
		int totalFailCnt = 0;
		try {
			totalFailCnt = Integer.parseInt(msg.getProperty(PROPERTY_FAILCNT));
		} catch (Exception e) {
		}
		totalFailCnt++;
		msg.setProperty(PROPERTY_FAILCNT, Integer.toString(totalFailCnt));

		Throwable cause = backoutE.getCause();
		if (cause != null) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream pout = new PrintStream(bout);
			cause.printStackTrace(pout);
			pout.close();

			try {
				// If the charset is not supported, the error is logged and no trace property is
				// set.
				msg.setProperty(PROPERTY_STACKTRACE, bout.toString("iso8859-1"));
			} catch (Exception e) {
				log.error("", e);
			}
		}

		String backoutCause = backoutE.getMessage();
		// A null or empty exception message leaves any reason from an earlier backout in the
		// properties.
		if (backoutCause != null && !"".equals(backoutCause)) {
			msg.setProperty(PROPERTY_REASON, backoutCause);
		}

		// A Manual backout gets DATE_NEVER. Otherwise the time is now plus getSeconds(); for
		// example, 30 gives a moment 30 seconds ahead.
		if (backoutE.getSchedule() == BackoutMessageException.ScheduleType.Manual) {
			msg.setScheduleTime(DATE_NEVER);
		} else {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, backoutE.getSeconds());
			msg.setScheduleTime(c.getTime());
		}

		// A failed send is logged and not retried. The sleep slows the calling puller while mongo
		// is failing; an interrupt ends the sleep early and stays set for the puller.
		try {
			p.send(msg);
		} catch (Exception e) {
			log.error("error save backout message to mongo", e);
			try {
				Thread.sleep(sqs.getConfigManager().getMongoFailoverSleepTime());
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public static String generateQueueBackoutQueueName(String originalName) {
		return originalName + "_backout";
	}

	public static String generateTopicBackoutQueueName(String originalName, String consumerID) {
		return originalName + "_topicbackout_" + consumerID;

	}

}
