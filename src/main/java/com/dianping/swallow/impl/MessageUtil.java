/*
 * Converts messages to and from the Mongo documents of queue and topic collections, using the
 * short column names below. Encoding writes the content, a type tag, the current time as AT and
 * any properties. Queue documents also get the unconsumed status and, for backed-out messages, the
 * schedule and original add time. Decoding picks a string or binary message from the type tag and
 * restores the fields each kind of document carries.
 */
package com.dianping.swallow.impl;

import com.dianping.swallow.Message;
import com.dianping.swallow.StringMessage;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBObject;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * 
 * 统一文档格式和用来解析文档
 */
public class MessageUtil {

	private static Logger log = Logger.getLogger(MessageUtil.class);

	public static final String COLUMN_CONTENT = "C";

	public static final String COLUMN_TYPE = "T";

	public static final String COLUMN_STATUS = "S";

	public static final String COLUMN_ADDTIME = "AT";

	public static final String COLUMN_PROPERTIES = "PROPS";

	public static final String COLUMN_SEQ = "SEQ";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_SCHEDULE = "SCHEDULE";

	public static final String COLUMN_ORIGINALAT = "ORIGINALAT";

	public static final String MESSAGE_TYPE_STRING = "string";

	public static final String MESSAGE_TYPE_BINARY = "binary";

	/**
	 * Status values are bit flags: 0 unconsumed, 1 consuming, 2 consumed. msgToQueueDBObject
	 * writes only the unconsumed value.
	 */
	public static final int STATUS_UNCONSUMED = 0;

	public static final int STATUS_CONSUMING = (1 << 0);

	public static final int STATUS_CONSUMED = (1 << 1);

	public static DBObject msgToQueueDBObject(Message msg) {
		// AT is the time of encoding, not msg.getAddtime(), so a message resent to a backout queue
		// gets a new AT. Its first add time travels in ORIGINALAT instead.
		BasicDBObjectBuilder msgBuilder = BasicDBObjectBuilder.start().add(COLUMN_CONTENT, msg.getContent())
				.add(COLUMN_TYPE, msgToType(msg)).add(COLUMN_STATUS, STATUS_UNCONSUMED)
				.add(COLUMN_ADDTIME, new Date());

		if (msg.isBackout()) {
			// The cast needs a backed-out message to be an AbstractMessage, which is the type
			// BackoutMessageHandler takes.
			msgBuilder.add(COLUMN_SCHEDULE, ((AbstractMessage) msg).getScheduleTime());
			msgBuilder.add(COLUMN_ORIGINALAT, msg.getBackoutOriginalAddtime());
		}

		// PROPS is left out when there are no properties, and decoding treats a missing PROPS as
		// none.
		if (msg.getPropertyNames().size() > 0) {
			BasicDBObjectBuilder propsBuilder = BasicDBObjectBuilder.start();
			for (String name : msg.getPropertyNames()) {
				propsBuilder.add(name, msg.getProperty(name));
			}
			msgBuilder.add(COLUMN_PROPERTIES, propsBuilder.get());
		}

		return msgBuilder.get();
	}

	public static DBObject msgToTopicDBObject(Message msg) {
		BasicDBObjectBuilder msgBuilder = BasicDBObjectBuilder.start().add(COLUMN_CONTENT, msg.getContent())
				.add(COLUMN_TYPE, msgToType(msg)).add(COLUMN_ADDTIME, new Date());

		if (msg.getPropertyNames().size() > 0) {
			BasicDBObjectBuilder propsBuilder = BasicDBObjectBuilder.start();
			for (String name : msg.getPropertyNames()) {
				propsBuilder.add(name, msg.getProperty(name));
			}
			msgBuilder.add(COLUMN_PROPERTIES, propsBuilder.get());
		}

		return msgBuilder.get();
	}

	public static Message queueDBObjectToMsg(DBObject dbObj) {
		String type = (String) dbObj.get(COLUMN_TYPE);
		Object content = dbObj.get(COLUMN_CONTENT);
		AbstractMessage msg = null;
		// Any type other than "string", including a missing one, decodes as binary, and the
		// content must then be a byte array or the cast fails.
		if (MESSAGE_TYPE_STRING.equals(type)) {
			msg = new MongoStringMessage((String) content);
		} else {
			msg = new MongoBinaryMessage((byte[]) content);
		}

		msg.setObjectID((ObjectId) dbObj.get(COLUMN_ID));
		msg.setAddtime((Date) dbObj.get(COLUMN_ADDTIME));

		DBObject props = (DBObject) dbObj.get(COLUMN_PROPERTIES);
		if (props != null) {
			for (String name : props.keySet()) {
				msg.setProperty(name, (String) props.get(name));
			}
		}

		msg.setScheduleTime((Date) dbObj.get(COLUMN_SCHEDULE));
		if (msg.getScheduleTime() != null) {
			msg.setBackoutOriginalAddtime((Date) dbObj.get(COLUMN_ORIGINALAT));

			msg.setBackout(true);
			// A missing or unparsable count is logged and read as 0. For example, a BackoutFailCnt
			// of "2" gives getBackoutCnt() 2.
			int backoutCnt = 0;
			try {
				backoutCnt = Integer.parseInt(msg.getProperty(BackoutMessageHandler.PROPERTY_FAILCNT));
			} catch (Exception e) {
				log.error("error parse backoutcnt from property", e);
			}
			msg.setBackoutCnt(backoutCnt);
			msg.setBackoutReason(msg.getProperty(BackoutMessageHandler.PROPERTY_REASON));
			msg.setBackoutStackTrace(msg.getProperty(BackoutMessageHandler.PROPERTY_STACKTRACE));
		}

		return msg;
	}

	public static Message topicDBObjectToMsg(DBObject dbObj) {
		String type = (String) dbObj.get(COLUMN_TYPE);
		Object content = dbObj.get(COLUMN_CONTENT);
		AbstractMessage msg = null;
		if (MESSAGE_TYPE_STRING.equals(type)) {
			msg = new MongoStringMessage((String) content);
		} else {
			msg = new MongoBinaryMessage((byte[]) content);
		}

		msg.setAddtime((Date) dbObj.get(COLUMN_ADDTIME));
		// SEQ must be present, because a missing value fails unboxing with a NullPointerException.
		// Topic documents set no id or backout fields.
		msg.setSeq((Long) dbObj.get(COLUMN_SEQ));

		DBObject props = (DBObject) dbObj.get(COLUMN_PROPERTIES);
		if (props != null) {
			for (String name : props.keySet()) {
				msg.setProperty(name, (String) props.get(name));
			}
		}

		return msg;
	}

	/**
	 * Anything that is not a StringMessage is tagged binary, not only a BinaryMessage.
	 */
	private static String msgToType(Message msg) {
		if (msg instanceof StringMessage) {
			return MESSAGE_TYPE_STRING;
		} else {
			return MESSAGE_TYPE_BINARY;
		}
	}
}
