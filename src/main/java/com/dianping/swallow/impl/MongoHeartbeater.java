/*
 * Lets one queue consumer claim a target by writing a timestamp, and lets another wait until that
 * timestamp goes stale before taking over. beat() upserts the single document per target,
 * recording who beats and when, and waitUntilStopBeating() polls that document.
 */
package com.dianping.swallow.impl;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoInterruptedException;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Heartbeats kept in mongo as {target, by, lastbeat}, one per target.
 */
public class MongoHeartbeater implements Heartbeater {

	private static Logger log = Logger.getLogger(MongoHeartbeater.class);

	public static final String COLUMN_TARGET = "target";

	public static final String COLUMN_BY = "by";

	public static final String COLUMN_LASTBEAT = "lastbeat";

	private MongoClient mongo;

	/**
	 * The caller beats every updateInterval; this class keeps no timer of its own.
	 */
	public MongoHeartbeater(MongoClient mongo, long updateInterval) {
		this.mongo = mongo;
	}

	@Override
	public void beat(String target, String by) {
		DBObject update = new BasicDBObject("$set", new BasicDBObject(COLUMN_BY, by).append(COLUMN_LASTBEAT,
				new Date()));
		// The upsert matches on target alone, so each target keeps one document and a new owner
		// simply overwrites by and lastbeat.
		mongo.getHeartbeatCollection().update(new BasicDBObject(COLUMN_TARGET, target), update, true, false);
	}

	/**
	 * Returns once target has no heartbeat or its last beat is older than timeout. A mongo error
	 * is logged and checked again after interval.
	 */
	@Override
	public void waitUntilStopBeating(String target, long timeout, long interval) throws InterruptedException {
		while (true) {
			try {
				DBObject hb = mongo.getHeartbeatCollection().findOne(new BasicDBObject(COLUMN_TARGET, target));
				if (hb == null
						|| System.currentTimeMillis() - ((Date) hb.get(COLUMN_LASTBEAT)).getTime() > timeout) {
					return;
				}
				log.info(target + " is consumed by " + hb.get(COLUMN_BY) + ", waiting");
			} catch (MongoInterruptedException e) {
				throw new InterruptedException();
			} catch (RuntimeException e) {
				log.error("error check heartbeat of " + target, e);
			}
			Thread.sleep(interval);
		}
	}
}
