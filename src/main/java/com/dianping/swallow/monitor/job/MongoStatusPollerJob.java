/*
 * Polls MongoDB in a loop and copies monitoring figures into a shared MongoStatusBean, also
 * sending each figure to Hawk. Each pass reads heartbeat documents to get the host and last-beat
 * time per target, and counts the documents in every queue collection as pending. For every topic
 * it counts durable plus non-durable consumer positions, the topic's document count and each
 * consumer's SEQ. A pass that throws is logged, and the loop sleeps pollInterval before the next
 * one. The loop checks for setRun(false) only at the top of an iteration, so a stop can lag by up
 * to one pass plus one sleep.
 */
package com.dianping.swallow.monitor.job;

import com.dianping.hawk.Hawk;
import com.dianping.swallow.task.mongo.MongoClient;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * read server status info from MongoDB.
 */
public class MongoStatusPollerJob implements Runnable {

	private static Logger log = Logger.getLogger(MongoStatusPollerJob.class);

	private MongoClient taskMongoClient = null;
	private MongoStatusBean mongoStatusBean = null;

	/**
	 * volatile so that setRun(false) called from another thread is seen by the polling loop.
	 */
	private volatile boolean isRun = true;
	private long pollInterval = 60 * 1000L;

	public MongoStatusPollerJob(MongoStatusBean mongoStatusBean,
			long pollInterval, MongoClient taskMongoClient) {
		this.mongoStatusBean = mongoStatusBean;
		this.pollInterval = pollInterval;
		this.taskMongoClient=taskMongoClient;
	}

	@Override
	public void run() {

		while (isRun) {
			try {
				
				DBCollection hbDBCollection=taskMongoClient.getHBCollections();
				DBCursor dbCursor= hbDBCollection.find();
				while(dbCursor.hasNext()){
					DBObject hbDBObject= dbCursor.next();
					String byWho=(String) hbDBObject.get("by");
					String destName=(String) hbDBObject.get("target");
					// Later heartbeat documents for the same target overwrite earlier ones, so the
					// bean holds only the last one read per target.
					mongoStatusBean.getHosts().put(destName, byWho);
					Date lastBeat=(Date) hbDBObject.get("lastbeat");
					mongoStatusBean.getDates().put(destName, lastBeat);
				}
				dbCursor.close();
				
				
				Set<DBCollection> queueCollections=taskMongoClient.getQueueCollections();
				Iterator<DBCollection> queueIte=queueCollections.iterator();
				while(queueIte.hasNext()){
					DBCollection queueDBCollection=queueIte.next();
					// The whole collection count is treated as pending; for example, 40 documents
					// left in the queue gives a pending value of 40.
					long pendingNum=queueDBCollection.getCount();
					mongoStatusBean.getPendings().put(queueDBCollection.getName(),new AtomicLong(pendingNum));
					Hawk.log("swallow", "default", queueDBCollection.getName(),
							"conRemain", pendingNum,2000L);
				}
				
				
				
				Set<DBCollection> topicCollections=taskMongoClient.getTopicCollections();
				for(DBCollection topicCollection:topicCollections){
					Set<DBObject> topicDuraConsumerLocations=taskMongoClient.getConsumerPositionCollection(topicCollection);
					Set<DBObject> topicNonDuraConsumerLocations=taskMongoClient.getNonConsumerPositionCollection(topicCollection);
					// Example: 3 durable and 2 non-durable position documents report 5 consumers
					// for the topic.
					int topicConsumerNumber=topicDuraConsumerLocations.size()+topicNonDuraConsumerLocations.size();
					Hawk.log("swallow", "default", topicCollection.getName(),
							"conNum", topicConsumerNumber,2000L);
					mongoStatusBean.getConsumerNumer().put(topicCollection.getName(), new AtomicLong(topicConsumerNumber));
					Hawk.log("swallow", "default", topicCollection.getName(),
							"conRemain", topicCollection.count(),2000L);
					mongoStatusBean.getPendings().put(topicCollection.getName(), new AtomicLong(topicCollection.count()));
					
					for(DBObject duraConsumerLoc:topicDuraConsumerLocations){
						String cusID= (String) duraConsumerLoc.get("CUSTID");
						// A missing CUSTID becomes "default", so several such positions share one
						// key and the last one read wins.
						if(cusID==null)
							cusID="default";
						// Both durable and non-durable SEQ are stored as Long.
						long consumeLoc= (Long) duraConsumerLoc.get("SEQ");
						Hawk.log("swallow", cusID, topicCollection.getName(),
								"conLoc", consumeLoc,2000L);
						// The key joins topic name and consumer id with "&". Durable and
						// non-durable positions go into the same map, so a non-durable entry with
						// the same id, read later, replaces the durable one.
						mongoStatusBean.getNonDurableConsumeLoc().put(topicCollection.getName()+"&"+cusID, new AtomicLong(consumeLoc));
					}
					
					for(DBObject nonDuraConsumerLoc:topicNonDuraConsumerLocations){
						String cusID= (String) nonDuraConsumerLoc.get("CUSTID");
						if(cusID==null)
							cusID="default";
						long consumeLoc= (Long) nonDuraConsumerLoc.get("SEQ");
						Hawk.log("swallow", cusID, topicCollection.getName(),
								"conLoc", consumeLoc,2000L);
						mongoStatusBean.getNonDurableConsumeLoc().put(topicCollection.getName()+"&"+cusID, new AtomicLong(consumeLoc));
					}
						
				}
				
			} catch (Exception e) {
				log.error("Exception happens when query the mongo status.", e);
			}

			try {
				// An interrupt is only logged; the loop carries on while isRun is true.
				Thread.sleep(pollInterval);
			} catch (InterruptedException e) {
				log.error("Thread interupted.");
			}
		}

		log.info("Stopped.");
	}

	public boolean isRun() {
		return isRun;
	}

	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}

	public MongoClient getTaskMongoClient() {
		return taskMongoClient;
	}

	public void setTaskMongoClient(MongoClient taskMongoClient) {
		this.taskMongoClient = taskMongoClient;
	}

	public MongoStatusBean getMongoStatusBean() {
		return mongoStatusBean;
	}

	public void setMongoStatusBean(MongoStatusBean mongoStatusBean) {
		this.mongoStatusBean = mongoStatusBean;
	}

}
