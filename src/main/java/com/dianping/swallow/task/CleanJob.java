/*
 * Removes consumed messages from MongoDB queue and topic collections. cleanQueue pages through
 * each queue's delete candidates, writes each one to the message log and pauses a second per page,
 * then passes the first _id it saw to deleteQueueItemCollection. cleanTopic works out, per topic,
 * the lowest SEQ still needed by live subscribers minus a safety margin. It then deletes every
 * message below that SEQ in batches of removeBatchSize.
 */
package com.dianping.swallow.task;

import com.dianping.swallow.task.config.TaskConfig;
import com.dianping.swallow.task.mongo.MongoClient;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class CleanJob {
	private static Logger log = Logger.getLogger(CleanJob.class);
	private static Logger msgLog = Logger.getLogger(CleanJob.class.getName()+"Msg");
	private static final int MONGO_ORDER_ASC = 1;
	private MongoClient mongo;
	private TaskConfig config;

	private int removeBatchSize = 1000;

	public CleanJob(MongoClient mongo, TaskConfig config,int removeBatchSize) {
		this.mongo = mongo;
		this.config = config;
		this.removeBatchSize=removeBatchSize;
	}

	/**
	 * searchId carries the last _id of each page into the next fetch, and paging ends on the first
	 * null or empty page.
	 */
	public void cleanQueue() {
		Set<DBCollection> queueCollection = mongo.getQueueCollections();
		if (queueCollection != null) {
			for (DBCollection coll : queueCollection) {
				ObjectId maxId=null;
				ObjectId searchId=null;
				int index=0;
				List<DBObject> queueDeleteCollection;
				do {
					queueDeleteCollection = mongo.getQueueDeleteItemCollection(
							coll, config.getFetchNumber(),searchId);
					if (queueDeleteCollection != null
							&& queueDeleteCollection.size() > 0) {
						// Only the first page sets maxId, to the _id of its first element; a queue
						// with no candidates leaves it null, so nothing is deleted.
						if(index==0)
							maxId=(ObjectId) queueDeleteCollection.get(0).get("_id");
						searchId=(ObjectId) queueDeleteCollection.get(
								queueDeleteCollection.size() - 1).get("_id");
						for(DBObject object:queueDeleteCollection){
							msgLog.info(object);
						}
					}
					index++;
					try {
						// Sleeps one second after every page, including the final empty one.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						log.error(e);
					}
				} while (queueDeleteCollection != null
						&& queueDeleteCollection.size() > 0);
				
				if(maxId!=null)
					mongo.deleteQueueItemCollection(coll, maxId);
			}
		}

	}

	public void cleanTopic() {
		Set<DBCollection> topicColls = mongo.getTopicCollections();
		if (topicColls != null) {
			for (DBCollection coll : topicColls) {
				// get the min position of non durable subscriber				
				Set<DBObject> topicPosNonDurable = mongo
						.getNonConsumerPositionCollection(coll);
				// get the min position of durable subscriber
				Set<DBObject> topicPosDurable = mongo
						.getConsumerPositionCollection(coll);

				// clear to delete position
				long minPos = calMinPosition(coll,
						getMinPosNonDurable(topicPosNonDurable),
						getMinPosDurable(topicPosDurable));

				deleteToSeq(coll, minPos);

			}
		}

	}

	/**
	 * Topic消息至少保证maxSeq之前的消息被删除
	 */
	public void deleteToSeq(String coll, long maxSeqToDelete) {
		// Resolves the collection by name in the configured topic database and delegates to the
		// batch delete.
		deleteToSeq(mongo.getMongo().getDB(config.getTopicDB()).getCollection(coll), maxSeqToDelete);
	}

	private void deleteToSeq(DBCollection coll, long maxSeqToDelete) {

		// Finds the oldest SEQ below the limit so that the batch loop starts there rather than at
		// zero.
		DBObject query = new BasicDBObject("SEQ", new BasicDBObject("$lt",
				maxSeqToDelete));
		DBObject orderBy = new BasicDBObject("SEQ", MONGO_ORDER_ASC);
		DBCursor cursor = coll.find(query).sort(orderBy).limit(1);
		if (cursor.hasNext()) {
			long startSeq = (Long) cursor.next().get("SEQ");
			// Example with removeBatchSize 1000, oldest SEQ 2500 and limit 5200: removes
			// [2500,3500), then [3500,4500), then [4500,5200); SEQ 5200 itself is kept.
			for (; startSeq < maxSeqToDelete; startSeq += removeBatchSize) {
				long endSeq = startSeq + removeBatchSize;
				endSeq = Math.min(endSeq, maxSeqToDelete);
				// The range is a $where JavaScript expression that the server evaluates for each
				// document.
				DBObject queryRemove = new BasicDBObject("$where", "this.SEQ>="
						+ startSeq + " && this.SEQ<" + endSeq);
				coll.remove(queryRemove);
			}
		}
		cursor.close();
	}

	private long calMinPosition(DBCollection coll, long minPosNonDurable,
			long minPosDurable) {
		// -1 from either getter means there is no usable subscriber of that kind; when there is
		// neither kind, the topic's max SEQ becomes the limit.
		if (minPosDurable == -1 && minPosNonDurable == -1) {
			return mongo.findMaxSeqOfTopic(coll);
		} else if (minPosDurable == -1) {
			return minPosNonDurable;
		} else if (minPosNonDurable == -1) {
			return minPosDurable;
		} else {
			return Math.min(minPosDurable, minPosNonDurable);
		}

	}

	public long getMinPosDurable(Set<DBObject> positions) {
		if (positions.size() == 0)
			return -1;
		long minPosition = Long.MAX_VALUE;
		long seq = 0L;
		for (DBObject object : positions) {
			seq = (Long) object.get("SEQ");
			if (seq < minPosition) {
				minPosition = seq;
			}
		}
		// Keeps effectiveNumber messages behind the slowest consumer: with effectiveNumber 100, a
		// minimum of 350 gives 250, while a minimum of 80 is returned unchanged.
		if (minPosition > config.getEffectiveNumber()) {
			return minPosition - config.getEffectiveNumber();
		}
		return minPosition;
	}

	public long getMinPosNonDurable(Set<DBObject> positions) {
		if (positions.size() == 0)
			return -1;
		long minPosition = Long.MAX_VALUE;
		long seq = 0L;
		long time = 0L;
		long currentTime = System.currentTimeMillis();
		for (DBObject object : positions) {
			seq = (Long) object.get("SEQ");
			time = (Long) object.get("TIME");
			if (seq < minPosition) {
				// Only subscribers whose TIME is within effectiveTime milliseconds of now count,
				// so stale ones do not hold back deletion.
				if (currentTime - time < config.getEffectiveTime()) {
					minPosition = seq;
				}
			}
		}
		// all non durable subscribers expired: treat as having none
		if (minPosition == Long.MAX_VALUE)
			return -1;
		if (minPosition > config.getEffectiveNumber()) {
			return minPosition - config.getEffectiveNumber();
		}
		return minPosition;
	}
}
