/*
 * Reports on and manages backout collections in the queue database, for a monitoring view.
 * getBackoutList scans the collection names and keeps those ending with the queue suffix or
 * containing the topic marker after the first character. For each one it counts messages scheduled
 * exactly at BackoutMessageHandler.DATE_NEVER (manual) against those scheduled earlier. The reason
 * methods group, page and count a single backout collection by its PROPS.BackoutReason field.
 * enalbeManual reschedules the held messages to the current time.
 */
package com.dianping.swallow.monitor.backout;

import com.dianping.swallow.Message;
import com.dianping.swallow.config.ConfigManager;
import com.dianping.swallow.impl.BackoutMessageHandler;
import com.dianping.swallow.impl.MessageUtil;
import com.dianping.swallow.util.MongoUtil;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class BackoutMonitor {

	private static Logger log = Logger.getLogger(BackoutMonitor.class);

	private static final String QUEUE_PIVOT = "_backout";
	private static final String TOPIC_PIVOT = "_topicbackout_";

	/**
	 * Built from the URL given to the constructor; every query reads the queue database named by
	 * cm.
	 */
	Mongo mongo;
	ConfigManager cm;

	public BackoutMonitor(String mongoURL) {
		try {
			cm = ConfigManager.getInstance();
			mongo = new Mongo(MongoUtil.parseUri(mongoURL));
		} catch (Exception e) {
			log.error("error init Mongo", e);
			throw e;
		}
	}

	public List<BackoutInfo> getBackoutList() throws Exception {
		DB db = mongo.getDB(cm.getQueueDB());
		Set<String> colls = db.getCollectionNames();
		List<BackoutInfo> result = new ArrayList<BackoutInfo>();

		for (String coll : colls) {
			if (isBackout(coll)) {
				BackoutInfo info = new BackoutInfo();

				// SCHEDULE below DATE_NEVER counts as non-manual and exactly DATE_NEVER as manual,
				// so messages with a later or missing SCHEDULE fall in neither count.
				DBObject nonManualMsg = new BasicDBObject("SCHEDULE", new BasicDBObject("$lt",
						BackoutMessageHandler.DATE_NEVER));
				DBObject manualMsg = new BasicDBObject("SCHEDULE", BackoutMessageHandler.DATE_NEVER);
				long nonManualCnt = db.getCollection(coll).count(nonManualMsg);
				long manualCnt = db.getCollection(coll).count(manualMsg);

				info.setManualCnt(manualCnt);
				info.setNonManualCnt(nonManualCnt);
				info.setName(coll);
				info.setOriginalName(getOriginalName(coll));
				// A name matching both patterns is typed and trimmed as a queue, because both
				// helpers test the queue suffix first.
				info.setType(getBackoutType(coll));
				result.add(info);
			}
		}

		return result;
	}

	public List<ReasonSummary> getReasonList(String backoutQueueName) {
		List<ReasonSummary> result = new ArrayList<ReasonSummary>();

		DBCollection coll = mongo.getDB(cm.getQueueDB()).getCollection(backoutQueueName);

		// Groups by the reason field with no filter, adding one per document, so each group row
		// holds a reason and its cnt.
		DBObject key = new BasicDBObject("PROPS.BackoutReason", true);
		DBObject cond = new BasicDBObject();
		DBObject initial = new BasicDBObject("cnt", 0L);
		String reduce = "function(obj,prev) { prev.cnt += 1; }";

		BasicDBList groupList = (BasicDBList) coll.group(key, cond, initial, reduce);

		// sort
		if (groupList != null) {

			// Orders the groups by cnt, largest first.
			Collections.sort(groupList, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					Double cnt1 = (Double) ((DBObject) o1).get("cnt");
					Double cnt2 = (Double) ((DBObject) o2).get("cnt");
					return cnt2.compareTo(cnt1);
				}
			});

			for (Object obj : groupList) {
				DBObject dbObj = (DBObject) obj;
				ReasonSummary info = new ReasonSummary();
				info.setCnt(((Double) dbObj.get("cnt")).longValue());
				info.setReason((String) dbObj.get("PROPS.BackoutReason"));
				result.add(info);
			}
		}

		return result;
	}

	public List<Message> getReasonDetail(String backoutQueueName, String reason, int pageNo, int pageSize) {
		DBCollection coll = mongo.getDB(cm.getQueueDB()).getCollection(backoutQueueName);

		DBObject query = new BasicDBObject("PROPS.BackoutReason", reason);
		DBObject orderBy = new BasicDBObject("_id", -1);

		List<Message> result = new ArrayList<Message>();

		// pageNo starts at 1: pageNo 3 with pageSize 20 skips 40 documents and returns up to 20,
		// newest _id first.
		DBCursor cursor = coll.find(query).sort(orderBy).skip((pageNo - 1) * pageSize).limit(pageSize);

		while (cursor.hasNext()) {
			result.add(MessageUtil.queueDBObjectToMsg(cursor.next()));
		}

		cursor.close();

		return result;
	}

	/**
	 * Counts every message with the given reason, which sizes the paging done by getReasonDetail.
	 */
	public long getReasonDetailTotalCnt(String backoutQueueName, String reason) {
		DBCollection coll = mongo.getDB(cm.getQueueDB()).getCollection(backoutQueueName);

		DBObject query = new BasicDBObject("PROPS.BackoutReason", reason);
		return coll.count(query);
	}

	/**
	 * Sets SCHEDULE to the current time on every message held at DATE_NEVER in one multi-document
	 * update, so they stop matching the manual count.
	 */
	public void enalbeManual(String backoutQueueName) {
		DBCollection coll = mongo.getDB(cm.getQueueDB()).getCollection(backoutQueueName);
		DBObject query = new BasicDBObject("SCHEDULE", BackoutMessageHandler.DATE_NEVER);

		Date newSchedule = new Date();
		DBObject update = new BasicDBObject("$set", new BasicDBObject("SCHEDULE", newSchedule));
		coll.updateMulti(query, update);
	}

	private boolean isBackout(String queueName) {
		return isBackoutQueue(queueName) || isBackoutTopic(queueName);
	}

	private boolean isBackoutQueue(String queueName) {
		return queueName.endsWith(QUEUE_PIVOT);
	}

	private boolean isBackoutTopic(String queueName) {
		// The marker must appear after position 0, so a name that starts with it is not treated as
		// a topic backout.
		return queueName.indexOf(TOPIC_PIVOT) > 0;
	}

	private BackoutInfo.Type getBackoutType(String queueName) {
		if (isBackoutQueue(queueName)) {
			return BackoutInfo.Type.Queue;
		} else {
			return BackoutInfo.Type.Topic;
		}
	}

	/**
	 * Strips the suffix, or everything from the marker on: orders_backout gives orders, and
	 * news_topicbackout_c1 gives news.
	 */
	private String getOriginalName(String queueName) {
		if (isBackoutQueue(queueName)) {
			return queueName.substring(0, queueName.length() - QUEUE_PIVOT.length());
		} else {
			int idx = queueName.indexOf(TOPIC_PIVOT);
			return queueName.substring(0, idx);
		}
	}
}
