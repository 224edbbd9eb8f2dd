/*
 * Runs MongoStatusPollerJob on its own thread, feeding it the shared MongoClient, the status bean
 * and the poll interval. The bean is registered with Hawk's JMX helper in start. The bean must
 * therefore be set, and the interval chosen, before start. Changes made afterwards don't reach the
 * running job. stop only clears the job's run flag and needs start to have run first, since that
 * is where the job is created.
 */
package com.dianping.swallow.monitor;

import com.dianping.hawk.jmx.HawkJMXUtil;
import com.dianping.swallow.monitor.job.MongoStatusBean;
import com.dianping.swallow.monitor.job.MongoStatusPollerJob;
import com.dianping.swallow.task.mongo.MongoClient;

import org.apache.log4j.Logger;

public class MongoStatusPoller {
	
	private static Logger log = Logger.getLogger(MongoStatusPoller.class);
	
	// 轮询间隔，默认60秒
	private long pollInterval = 60 * 1000L;
	
	private MongoStatusPollerJob mongoStatusPollerJob = null;
	
	private MongoStatusBean mongoStatusBean = null;
	
	private Thread poller = null;
	
	public void start() {
		HawkJMXUtil.registerMBean(mongoStatusBean);
		MongoClient mongoClient = MongoClient.getInstance();
		mongoStatusPollerJob = new MongoStatusPollerJob(mongoStatusBean, pollInterval, mongoClient);
		poller = new Thread(mongoStatusPollerJob);
		poller.start();
	}
	
	public void stop() {
		mongoStatusPollerJob.setRun(false);
	    log.info("Stop command sent.");
	}

	public void setPollInterval(long pollInterval) {
		this.pollInterval = pollInterval;
	}
	
	public MongoStatusBean getMongoStatusBean() {
		return mongoStatusBean;
	}

	public void setMongoStatusBean(MongoStatusBean mongoStatusBean) {
		this.mongoStatusBean = mongoStatusBean;
	}
}
