package com.dianping.swallow.monitor.job;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Latest monitoring values filled in by MongoStatusPollerJob, keyed by destination or collection
 * name. The poller thread puts entries while JMX and other threads read them, hence the concurrent
 * maps.
 */
public class MongoStatusBean {

    private volatile Map<String, String> hosts = new ConcurrentHashMap<String, String>();
    private volatile Map<String, Date> dates = new ConcurrentHashMap<String, Date>();
    private volatile Map<String, AtomicLong> pendings = new ConcurrentHashMap<String, AtomicLong>();

    // 消费者数量
    private volatile Map<String, AtomicLong> consumerNumer = new ConcurrentHashMap<String, AtomicLong>();
    // 记录消费者消费到哪条消息, key为topicName&consumerId, 不同订阅者都有一份
    private volatile Map<String, AtomicLong> NonDurableConsumeLoc = new ConcurrentHashMap<String, AtomicLong>();

    public Map<String, String> getHosts() {
        return hosts;
    }

    public Map<String, Date> getDates() {
        return dates;
    }

    public Map<String, AtomicLong> getPendings() {
        return pendings;
    }

    /**
     * Returns null until a heartbeat for destName has been polled.
     */
    public Date getLastHeartBeatTime(String destName) {
        return dates.get(destName);
    }

    public Map<String, AtomicLong> getConsumerNumer() {
        return consumerNumer;
    }

    public Map<String, AtomicLong> getNonDurableConsumeLoc() {
        return NonDurableConsumeLoc;
    }
}
