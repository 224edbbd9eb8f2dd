/*
 * Finds queue messages left in the consuming state and resets them. Each pass of run calls check,
 * which loads the timeout properties file again. For every queue collection named in that file,
 * check fetches up to a limit of consuming messages and intersects them by _id with the list kept
 * from the previous pass. It logs the matches, updates their status to the configured value and
 * notifies observers. The current list then replaces the stored one, so a message is reset only
 * after two consecutive passes see it consuming. run sleeps a configured interval between passes
 * and stops when interrupted.
 */
package com.dianping.swallow.task;

import com.dianping.swallow.impl.MessageUtil;
import com.dianping.swallow.task.config.TaskConfig;
import com.dianping.swallow.task.mongo.MongoClient;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 用来检查出消息对象被取走，但是没有再继续发送出去的异常情况，并进行处理。
 * 
 * 该异常情况是指，一条消息对象被取出，放在了内存队列中，但是队列长时间无人取走（即无人消费），由于消息对象已经被取出，如果不进行状态恢复的话，
 * 则该消息永远不会被再次取出了，消息就凭空消失了。
 * 
 * 处理方法是，连续两次检查中都处于"Consuming"状态的消息对象，被重置为配置文件中指定的状态。
 */

public class OrphanMessageProcessor implements Runnable {

    private static Logger              log               = Logger.getLogger(OrphanMessageProcessor.class);
    private static Logger              msgLog            = Logger
                                                                 .getLogger(OrphanMessageProcessor.class.getName()
                                                                         + "MsgFile");
    private static final String        TIMEOUT_CONFIG_FILE = "swallow-task-timeout.properties";
    private static SimpleDateFormat    format              = new SimpleDateFormat("yyyy-MM-dd-");

    private MongoClient                mongo;

    /**
     * Per queue name, holds the consuming messages seen on that queue's last completed check; it
     * is read and written only by check.
     */
    private Map<String, List<DBObject>> queueNameToConsumingObjectIdSet = new HashMap<String, List<DBObject>>();

    public OrphanMessageProcessor(MongoClient mongo) {
        this.mongo = mongo;
    }

    /**
     * Observers receive a null Observable and one ObserveArg per checked queue, even when no
     * message was reset.
     */
    public List<Observer> obs = new ArrayList<Observer>();

    public void addObserver(Observer ob){
        obs.add(ob);
    }

    public static class ObserveArg{
        String dbName;
        String collName;
        List<DBObject> msgObj;
        int newStatus;
        public ObserveArg(String dbName, String collName, List<DBObject> msgObj, int newStatus) {
            this.dbName = dbName;
            this.collName = collName;
            this.msgObj = msgObj;
            this.newStatus = newStatus;
        }
        public String getDbName() {
            return dbName;
        }
        public String getCollName() {
            return collName;
        }
        public List<DBObject> getMsgObj() {
            return msgObj;
        }
        public int getNewStatus() {
            return newStatus;
        }
    }

    private void check(int msgCntLimit) {
        // The file is looked up on every pass; when it is absent, the whole pass is skipped.
        InputStream configFileIn = getClass().getClassLoader().getResourceAsStream(TIMEOUT_CONFIG_FILE);
        if (configFileIn == null) {
            log.info(TIMEOUT_CONFIG_FILE + " not found, skip consuming message check");
            return;
        }

        Properties timeoutConfig = new Properties();
        try {
            timeoutConfig.load(configFileIn);
            configFileIn.close();
        } catch (Exception e) {
            log.error("error load " + TIMEOUT_CONFIG_FILE + " skip consuming message check", e);
            try {
                configFileIn.close();
            } catch (Exception e1) {
            }
            return;
        }

        Set<DBCollection> queueColls = mongo.getQueueCollections();
        for (DBCollection coll : queueColls) {
            // Only queues listed as keys in the properties are checked; the value is the status to
            // reset to.
            if (!timeoutConfig.containsKey(coll.getName())) {
                continue;
            }
            
            log.info("checking collection " + coll.getName());
            // in case the data set is too large, we should limit the number of records to process
            DBCursor cursor = mongo.findQueueMsgOfState(coll, MessageUtil.STATUS_CONSUMING);
            List<DBObject> newConsumingObjectIdList = new ArrayList<DBObject>();
            // Messages beyond msgCntLimit are not seen on this pass, so they can be reset only
            // once they fall within the limit on two consecutive passes.
            for (int i = 0; cursor.hasNext() && i < msgCntLimit; i++) {
                DBObject msg = cursor.next();
                newConsumingObjectIdList.add(msg);
            }
            cursor.close();

            List<DBObject> lastSet = queueNameToConsumingObjectIdSet.get(coll.getName());
            lastSet = lastSet == null ? Collections.<DBObject> emptyList() : lastSet;

            // Example: the last pass saw A, B and C, and this pass sees B, C and D, so only B and
            // C are reset; D is reset only if it is still consuming on the next pass.
            List<DBObject> toProcessConsumingObjectIdList = findCommon(newConsumingObjectIdList, lastSet);

            int newStatus = 1;
            try {
                newStatus = Integer.parseInt(timeoutConfig.get(coll.getName()).toString().trim());
                // only 2 and 0 are accepted as reset targets
                if (newStatus != MessageUtil.STATUS_CONSUMED && newStatus != MessageUtil.STATUS_UNCONSUMED) {
                    log.error("invalid new status setting for " + coll.getName());
                    // Skipping here also skips the put below, so the previously stored list for
                    // this queue is kept.
                    continue;
                }
            } catch (Exception e) {
                log.error("error parsing new status setting of collection " + coll.getName(), e);
                continue;
            }

            writeMsgToFile(toProcessConsumingObjectIdList, newStatus);

            for (DBObject dbObject : toProcessConsumingObjectIdList) {
                mongo.updateQueueMsgStatus(coll, dbObject, newStatus);
            }

            for(Observer ob:obs){
                try{
                    // Exceptions from observers are ignored, so one failing observer does not stop
                    // the others or the loop over queues.
                    ob.update(null, new ObserveArg(coll.getDB().getName(), coll.getName(), toProcessConsumingObjectIdList, newStatus));
                }catch(Exception e){}
            }

            // Stores the full fetched list, not just the reset messages, as the baseline for the
            // next pass.
            queueNameToConsumingObjectIdSet.put(coll.getName(), newConsumingObjectIdList);
        }
    }

    /**
     * Returns the elements of the new list whose _id string also appears in lastSet, keeping the
     * new list's order.
     */
    private List<DBObject> findCommon(List<DBObject> newConsumingObjectIdList, List<DBObject> lastSet) {
        Comparator<DBObject> comparator = new Comparator<DBObject>() {

            @Override
            public int compare(DBObject o1, DBObject o2) {
                return o1.get("_id").toString().compareTo(o2.get("_id").toString());
            }
        };

        // Sorts lastSet in place with the same comparator, because binarySearch needs a sorted
        // list; each new message then costs one log n lookup.
        Collections.sort(lastSet, comparator);

        List<DBObject> commonList = new ArrayList<DBObject>();
        for (DBObject dbObject : newConsumingObjectIdList) {
            if (Collections.binarySearch(lastSet, dbObject, comparator) >= 0) {
                commonList.add(dbObject);
            }
        }

        return commonList;
    }

    @Override
    public void run() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The config is loaded once, so the limit and interval stay fixed for the life of the
        // thread.
        TaskConfig config = TaskConfig.load();

        while (true) {
            log.info("checking consuming message at " + format.format(new Date()));
            try {
                check(config.getConsumingMsgCheckLimit());
            } catch (Exception e) {
                log.error("error check consuming message", e);
            }

            try {
                Thread.sleep(config.getConsumingMsgCheckInterval());
            } catch (InterruptedException e) {
                log.error("checking thread is interrupted, stop running", e);
                // An interrupt during the sleep ends the loop, unlike a failed check, which is
                // logged and retried after the interval.
                return;
            }
        }
    }

    private void writeMsgToFile(Collection<DBObject> newConsumingObjectIdSet, int newStatus) {
        for (DBObject dbObject : newConsumingObjectIdSet) {
            log.info("resetting status of " + dbObject.get("_id") + " to " + newStatus);
            // The field is added to the same objects that are then passed to updateQueueMsgStatus
            // and to observers.
            dbObject.put("resettingToStatus", newStatus);
            msgLog.info(dbObject);
        }
    }

    public static void main(String[] args) {
        // Runs the loop on the calling thread with the MongoClient singleton, so main blocks until
        // the loop ends.
        OrphanMessageProcessor p = new OrphanMessageProcessor(MongoClient.getInstance());
        p.run();
    }

}
