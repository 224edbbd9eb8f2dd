/*
 * Gives the task programs and the monitor one shared connection, built from TaskConfig on the
 * first getInstance call, and reads the same collections the client library writes. Collection
 * listings skip mongo's system collections, and subscriber positions are found by a TOPIC field
 * that matches the topic collection's name. The queue helpers support cleanup in pages: fetch
 * consumed messages newest first, delete up to a chosen _id, and reset messages that are stuck in
 * the consuming state.
 */
package com.dianping.swallow.task.mongo;

import com.dianping.swallow.impl.MessageUtil;
import com.dianping.swallow.task.config.TaskConfig;
import com.dianping.swallow.util.MongoUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;

/**
 * The task programs' and the monitor's access to what the client library keeps in mongo.
 */
public class MongoClient {

	private static final String META_DB = com.dianping.swallow.impl.MongoClient.META_DB;

	private static final String ID = MessageUtil.COLUMN_ID;

	private static final String STATUS = MessageUtil.COLUMN_STATUS;

	private static MongoClient instance;

	private Mongo mongo;

	private TaskConfig config;

	private MongoClient(TaskConfig config) {
		this.config = config;
		mongo = new com.mongodb.MongoClient(MongoUtil.parseUri(config.getMongoUri()));
	}

	public static synchronized MongoClient getInstance() {
		if (instance == null) {
			// A missing config file or key makes TaskConfig throw here, which leaves instance null
			// so a later call retries.
			instance = new MongoClient(TaskConfig.load());
		}
		return instance;
	}

	public Mongo getMongo() {
		return mongo;
	}

	public Set<DBCollection> getQueueCollections() {
		return getCollections(config.getQueueDB());
	}

	public Set<DBCollection> getTopicCollections() {
		return getCollections(config.getTopicDB());
	}

	private Set<DBCollection> getCollections(String dbName) {
		DB db = mongo.getDB(dbName);
		Set<DBCollection> result = new HashSet<DBCollection>();
		for (String name : db.getCollectionNames()) {
			// Skips mongo's own collections, such as system.indexes, which are neither queues nor
			// topics.
			if (!name.startsWith("system.")) {
				result.add(db.getCollection(name));
			}
		}
		return result;
	}

	/**
	 * Heartbeats of queue consumers: target, by, lastbeat.
	 */
	public DBCollection getHBCollections() {
		return mongo.getDB(META_DB).getCollection(com.dianping.swallow.impl.MongoClient.HEARTBEAT_COLL);
	}

	/**
	 * Durable subscribers of the topic: CUSTID, SEQ.
	 */
	public Set<DBObject> getConsumerPositionCollection(DBCollection topicColl) {
		return findOfTopic(com.dianping.swallow.impl.MongoClient.COUNTER_COLL, topicColl);
	}

	/**
	 * Non-durable subscribers of the topic: CUSTID, SEQ, TIME.
	 */
	public Set<DBObject> getNonConsumerPositionCollection(DBCollection topicColl) {
		return findOfTopic(com.dianping.swallow.impl.MongoClient.NON_DURABLE_COLL, topicColl);
	}

	private Set<DBObject> findOfTopic(String collName, DBCollection topicColl) {
		DBCursor cursor = mongo.getDB(META_DB).getCollection(collName)
				.find(new BasicDBObject(com.dianping.swallow.impl.MongoClient.COLUMN_TOPIC, topicColl.getName()));
		// Drains the cursor into a set and closes it, so callers are left holding no open cursor.
		Set<DBObject> result = new HashSet<DBObject>(cursor.toArray());
		cursor.close();
		return result;
	}

	public long findMaxSeqOfTopic(DBCollection coll) {
		return com.dianping.swallow.impl.MongoClient.findMaxSeqOfTopic(coll);
	}

	/**
	 * At most fetchNumber consumed messages, newest first, below searchId when it is given.
	 */
	public List<DBObject> getQueueDeleteItemCollection(DBCollection coll, int fetchNumber, ObjectId searchId) {
		BasicDBObject query = new BasicDBObject(STATUS, MessageUtil.STATUS_CONSUMED);
		if (searchId != null) {
			// For paging, pass the smallest _id of the previous page to get the next, older page:
			// after ids 90 down to 81, pass 81.
			query.append(ID, new BasicDBObject("$lt", searchId));
		}
		DBCursor cursor = coll.find(query).sort(new BasicDBObject(ID, -1)).limit(fetchNumber);
		List<DBObject> result = cursor.toArray();
		cursor.close();
		return result;
	}

	public void deleteQueueItemCollection(DBCollection coll, ObjectId maxId) {
		// Removes every consumed message with an _id up to maxId in one call; messages below maxId
		// that are in other states stay.
		coll.remove(new BasicDBObject(STATUS, MessageUtil.STATUS_CONSUMED).append(ID,
				new BasicDBObject("$lte", maxId)));
	}

	public DBCursor findQueueMsgOfState(DBCollection coll, int state) {
		// Returns an open cursor, and closing it is left to the caller.
		return coll.find(new BasicDBObject(STATUS, state));
	}

	/**
	 * Sets the status by _id, only while the message is still consuming.
	 */
	public void updateQueueMsgStatus(DBCollection coll, DBObject msg, int status) {
		// The status condition makes this a compare-and-set: if a consumer finished the message
		// after it was read, nothing changes.
		coll.update(new BasicDBObject(ID, msg.get(ID)).append(STATUS, MessageUtil.STATUS_CONSUMING),
				new BasicDBObject("$set", new BasicDBObject(STATUS, status)));
	}
}
