/*
 * Wraps one mongo connection for producers, consumers and heartbeats. Queue messages move by
 * status: findTopOfQueue flips the oldest unconsumed one to consuming in one step, and the caller
 * later removes it or sets another status. Topic messages carry a unique, growing SEQ. Durable
 * subscribers sharing a consumer ID split a topic through a counter document whose SEQ they
 * advance by compare-and-set, while updateMaxSeqOfSubsCounter raises the ceiling they may claim up
 * to. Backout queues are read by due SCHEDULE, and the message found is removed in the same step.
 */
package com.dianping.swallow.impl;

import com.dianping.swallow.config.ConfigManager;
import com.dianping.swallow.util.MongoUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.Mongo;
import com.mongodb.MongoClientOptions;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.types.ObjectId;

/**
 * The client library's access to mongo. Queues and topics are collections of the queue and topic
 * databases; the counters, non-durable positions and heartbeats live in META_DB.
 */
public class MongoClient {

	public static final String META_DB = "swallow_meta";

	/**
	 * Durable subscribers: {_id: topic&consumerID, TOPIC, CUSTID, SEQ (last claimed), MAXSEQ}.
	 */
	public static final String COUNTER_COLL = "counter";

	/**
	 * Non-durable subscribers: {TOPIC, CUSTID (a UUID), SEQ, TIME (ms)}.
	 */
	public static final String NON_DURABLE_COLL = "nondurable";

	public static final String HEARTBEAT_COLL = "heartbeat";

	public static final String COLUMN_TOPIC = "TOPIC";

	public static final String COLUMN_CUSTID = "CUSTID";

	public static final String COLUMN_MAXSEQ = "MAXSEQ";

	public static final String COLUMN_TIME = "TIME";

	private static final String SEQ = MessageUtil.COLUMN_SEQ;

	private static final String ID = MessageUtil.COLUMN_ID;

	private Mongo mongo;

	private ConfigManager configManager;

	/**
	 * Holds the db.topic keys whose unique SEQ index was already requested, so saveTopic asks
	 * mongo once per topic per client. Two threads racing here both create the index, which is
	 * harmless because createIndex on an existing index does nothing.
	 */
	private Set<String> seqIndexedTopics = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public MongoClient(String uri, ConfigManager configManager) {
		this.configManager = configManager;
		// maxWaitTime also bounds the wait for a reachable server, so a send fails in time
		MongoClientOptions options = MongoClientOptions.builder()
				.connectTimeout(configManager.getMongoConnectTimeout())
				.maxWaitTime(configManager.getMongoConnectTimeout())
				.socketTimeout(configManager.getMongoSocketTimeout()).build();
		mongo = new com.mongodb.MongoClient(MongoUtil.parseUri(uri), options);
	}

	private DBCollection getCollection(String db, String name) {
		return mongo.getDB(db).getCollection(name);
	}

	DBCollection getHeartbeatCollection() {
		return getCollection(META_DB, HEARTBEAT_COLL);
	}

	public void saveQueue(String db, String queue, DBObject msg) {
		getCollection(db, queue).insert(msg);
	}

	/**
	 * The message gets the topic's max seq + 1. SEQ is a unique index, so of two producers that
	 * take the same seq one fails and tries the next; a seq is seen only once its message is stored.
	 */
	public void saveTopic(String db, String topic, DBObject msg) {
		String key = db + "." + topic;
		if (!seqIndexedTopics.contains(key)) {
			ensureTopicSeqIndex(db, topic);
			seqIndexedTopics.add(key);
		}
		while (true) {
			// The max is read again on every retry; an empty topic gives seq 1.
			msg.put(SEQ, findMaxSeqOfTopic(db, topic) + 1);
			try {
				// Without the unique index, two racing producers would both store the same seq
				// instead of one of them failing here.
				getCollection(db, topic).insert(msg);
				return;
			} catch (DuplicateKeyException e) {
				// another producer took this seq
			}
		}
	}

	public void ensureQueueStatusAndIDIndex(String db, String queue) {
		getCollection(db, queue).createIndex(
				new BasicDBObject(MessageUtil.COLUMN_STATUS, 1).append(ID, 1));
	}

	/**
	 * Takes the oldest unconsumed message and marks it consuming.
	 */
	public DBObject findTopOfQueue(String db, String queue) {
		DBObject update = new BasicDBObject("$set", new BasicDBObject(MessageUtil.COLUMN_STATUS,
				MessageUtil.STATUS_CONSUMING));
		// Sorting by _id ascending picks the oldest message, and returnNew hands back the document
		// already marked consuming. The select and the update are one atomic step, so two
		// consumers never get the same message.
		return getCollection(db, queue).findAndModify(
				new BasicDBObject(MessageUtil.COLUMN_STATUS, MessageUtil.STATUS_UNCONSUMED), null,
				new BasicDBObject(ID, 1), false, update, true, false);
	}

	public void removeMsg(String db, String queue, ObjectId id) {
		getCollection(db, queue).remove(new BasicDBObject(ID, id));
	}

	public void updateQueueMsgStatus(String db, String queue, ObjectId id, int status) {
		getCollection(db, queue).update(new BasicDBObject(ID, id),
				new BasicDBObject("$set", new BasicDBObject(MessageUtil.COLUMN_STATUS, status)));
	}

	public void ensureBackoutQueueScheduleAndIDIndex(String db, String queue) {
		getCollection(db, queue).createIndex(new BasicDBObject(MessageUtil.COLUMN_SCHEDULE, 1).append(ID, 1));
	}

	/**
	 * Removes and returns the due message with the earliest schedule.
	 */
	public DBObject findTopOfBackoutQueue(String db, String queue) {
		DBObject due = new BasicDBObject(MessageUtil.COLUMN_SCHEDULE, new BasicDBObject("$lte", new Date()));
		// remove=true deletes the chosen document in the same atomic step, so a message is handed
		// out once, earliest SCHEDULE first and then oldest _id. A null result means nothing is
		// due yet.
		return getCollection(db, queue).findAndModify(due, null,
				new BasicDBObject(MessageUtil.COLUMN_SCHEDULE, 1).append(ID, 1), true, null, false, false);
	}

	public void ensureTopicSeqIndex(String db, String topic) {
		getCollection(db, topic).createIndex(new BasicDBObject(SEQ, 1), new BasicDBObject("unique", true));
	}

	/**
	 * The first message with SEQ >= seq.
	 */
	public DBObject findTopOfTopic(String db, String topic, long seq) {
		// The ascending sort makes this the lowest seq at or above the one asked for, so gaps are
		// skipped: asking for 7 when only 6 and 9 exist returns 9.
		return getCollection(db, topic).findOne(new BasicDBObject(SEQ, new BasicDBObject("$gte", seq)), null,
				new BasicDBObject(SEQ, 1));
	}

	public long findMaxSeqOfTopic(String db, String topic) {
		return findMaxSeqOfTopic(getCollection(db, topic));
	}

	/**
	 * 0 for an empty topic; the task programs read it too.
	 */
	public static long findMaxSeqOfTopic(DBCollection topic) {
		DBObject top = topic.findOne(new BasicDBObject(), new BasicDBObject(SEQ, 1), new BasicDBObject(SEQ, -1));
		// The projection and the descending sort fetch only the highest SEQ. The value must be
		// stored as a long, since it is cast to Long.
		return top == null ? 0 : (Long) top.get(SEQ);
	}

	private DBCollection getCounters() {
		return getCollection(META_DB, COUNTER_COLL);
	}

	/**
	 * The _id joins topic and consumer ID with '&', as in orders&c1; TestMongo waits on this same
	 * form.
	 */
	private BasicDBObject counterID(String topic, String consumerID) {
		return new BasicDBObject(ID, topic + "&" + consumerID);
	}

	public void ensureCounterIndex() {
		getCounters().createIndex(new BasicDBObject(COLUMN_TOPIC, 1));
	}

	public void updateMaxSeqOfSubsCounter(String topic, String consumerID) {
		// Reads the max from the configured topic database and writes it as the counter's ceiling.
		// A counter that does not exist is left alone, because this update does not upsert.
		long maxSeq = findMaxSeqOfTopic(configManager.getTopicDB(), topic);
		getCounters().update(counterID(topic, consumerID),
				new BasicDBObject("$set", new BasicDBObject(COLUMN_MAXSEQ, maxSeq)));
	}

	/**
	 * Claims the seq after the last claimed one, if it is not above the recorded max. Returns it,
	 * 0 when the counter does not exist, -1 when nothing can be claimed now.
	 */
	public long findAndUpdateSeqOfClusterSubscriber(String db, String topic, String consumerID) {
		DBObject counter = getCounters().findOne(counterID(topic, consumerID));
		if (counter == null) {
			return 0;
		}
		// Worked case: SEQ 5 with MAXSEQ 8 claims 6, while SEQ 8 with MAXSEQ 8 gives -1 until the
		// ceiling rises.
		long seq = (Long) counter.get(SEQ);
		if (seq >= (Long) counter.get(COLUMN_MAXSEQ)) {
			return -1;
		}
		// only one of the consumers sharing this ID moves SEQ on from seq
		DBObject claimed = getCounters().findAndModify(counterID(topic, consumerID).append(SEQ, seq),
				new BasicDBObject("$set", new BasicDBObject(SEQ, seq + 1)));
		// A null result means another consumer of this ID moved SEQ first, so this caller gets -1
		// and tries later.
		return claimed == null ? -1 : seq + 1;
	}

	/**
	 * Creates the counter at the topic's max seq + 1 and returns that seq, or -1 when another
	 * consumer of the same ID created it first.
	 */
	public long initSeqOfClusterSubscriber(String db, String topic, String consumerID) {
		long maxSeq = findMaxSeqOfTopic(db, topic);
		try {
			// SEQ starts one above MAXSEQ. With a topic max of 10, init returns 11 and the counter
			// reads SEQ 11, MAXSEQ 10, so claims return -1 until MAXSEQ reaches 12 and 12 can be
			// taken.
			getCounters().insert(counterID(topic, consumerID).append(COLUMN_TOPIC, topic)
					.append(COLUMN_CUSTID, consumerID).append(SEQ, maxSeq + 1).append(COLUMN_MAXSEQ, maxSeq));
		} catch (DuplicateKeyException e) {
			return -1;
		}
		return maxSeq + 1;
	}

	public void updateSeqOfNonDurableSubscriber(String db, String topic, String uuid, long seq, long time) {
		// Upserts one document per topic and UUID, so the first call creates the position and
		// later calls move it.
		getCollection(META_DB, NON_DURABLE_COLL).update(
				new BasicDBObject(COLUMN_TOPIC, topic).append(COLUMN_CUSTID, uuid),
				new BasicDBObject("$set", new BasicDBObject(SEQ, seq).append(COLUMN_TIME, time)), true, false);
	}

	public void close() {
		mongo.close();
	}
}
