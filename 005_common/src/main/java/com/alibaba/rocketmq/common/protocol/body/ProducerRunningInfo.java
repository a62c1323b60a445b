/*
 * Collects a producer's runtime snapshot and renders it as a readable report; the snapshot holds
 * properties, per-topic publish info, per-topic route data and optional thread-dump text.
 * formatString walks the pieces in a fixed order: properties first, then each publish-info entry
 * with its queue table, then each route entry with broker and queue data, then the jstack text if
 * present. The maps start empty and are only read at format time, so the report shows whatever
 * they hold then.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.producer.TopicPublishInfo;
import com.alibaba.rocketmq.common.protocol.route.BrokerData;
import com.alibaba.rocketmq.common.protocol.route.QueueData;
import com.alibaba.rocketmq.common.protocol.route.TopicRouteData;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ProducerRunningInfo extends RemotingSerializable {
    /**
     * Property keys for the name server address and client version. The static getters just return
     * these constants.
     */
    public static final String PROP_NAMESERVER_ADDR = "PROP_NAMESERVER_ADDR";
    public static final String PROP_CLIENT_VERSION = "PROP_CLIENT_VERSION";
    private Properties properties = new Properties();

    /**
     * Keyed by topic, since formatString prints each key as the topic name. Package-private, so
     * code in the same package can reach it without the getter.
     */
    ConcurrentHashMap<String, TopicPublishInfo> topicPublishInfoTable = new ConcurrentHashMap<String, TopicPublishInfo>();
    ConcurrentHashMap<String, TopicRouteData> topicRouteTable = new ConcurrentHashMap<String, TopicRouteData>();

    /**
     * Free text appended as-is at the end of the report. When it is null, the jstack section is
     * left out.
     */
    private String jstack;

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public String getJstack() {
        return jstack;
    }

    public void setJstack(String jstack) {
        this.jstack = jstack;
    }

    public ConcurrentHashMap<String, TopicPublishInfo> getTopicPublishInfoTable() {
        return topicPublishInfoTable;
    }

    public void setTopicPublishInfoTable(ConcurrentHashMap<String, TopicPublishInfo> topicPublishInfoTable) {
        this.topicPublishInfoTable = topicPublishInfoTable;
    }

    public ConcurrentHashMap<String, TopicRouteData> getTopicRouteTable() {
        return topicRouteTable;
    }

    public void setTopicRouteTable(ConcurrentHashMap<String, TopicRouteData> topicRouteTable) {
        this.topicRouteTable = topicRouteTable;
    }

    public static String getPropNameserverAddr() {
        return PROP_NAMESERVER_ADDR;
    }

    public static String getPropClientVersion() {
        return PROP_CLIENT_VERSION;
    }

    public String formatString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#Producer Properties#\n");
        // Each property becomes one line with the key left-aligned in 40 columns, for example key
        // "a" and value "b" give "a" padded to 40 characters followed by ": b". Properties, like
        // Hashtable, rejects null keys and values, so these toString calls always have an object.
        Iterator<Map.Entry<Object, Object>> it = this.properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> next = it.next();
            String item = String.format("%-40s: %s\n", next.getKey().toString(), next.getValue().toString());
            sb.append(item);
        }

        // Sections follow the ConcurrentHashMap's iteration order, not insertion order, so topics
        // may appear in any order.
        for (String key : topicPublishInfoTable.keySet()) {
            TopicPublishInfo topicPublishInfo = topicPublishInfoTable.get(key);
            sb.append(String.format("\n#Producer Topic[%s] PublishInfo#\n", key));
            String item = String.format("orderTopic: %s\n", topicPublishInfo.isOrderTopic());
            sb.append(item);
            item = String.format("haveTopicRouterInfo: %s\n", topicPublishInfo.isHaveTopicRouterInfo());
            sb.append(item);
            item = String.format("sendWhichQueue: %s\n", topicPublishInfo.getSendWhichQueue());
            sb.append(item);

            // Header and rows share the widths 32, 32 and 4 so each queue lines up under its
            // heading. For example, topic T, broker B and queue 3 give T padded to 32, two spaces,
            // B padded to 32, two spaces, then 3 padded to 4.
            sb.append(String.format("%-32s  %-32s  %-4s\n", "#Topic", "#Broker Name", "#QID"));
            for (MessageQueue messageQueue : topicPublishInfo.getMessageQueueList()) {
                item = String.format("%-32s  %-32s  %-4d \n", messageQueue.getTopic(), messageQueue.getBrokerName(),
                    messageQueue.getQueueId());
                sb.append(item);
            }
            sb.append(String.format("\n===Producer Topic[%s] PublishInfo over#\n", key));
        }

        for (String key : topicRouteTable.keySet()) {
            TopicRouteData topicRouteData = topicRouteTable.get(key);
            sb.append(String.format("\n\n#Producer Topic[%s] topicRouteData#\n", key));
            sb.append(String.format("\n#orderTopicConf : %s#\n", topicRouteData.getOrderTopicConf()));
            sb.append(String.format("\n#Filter Server : %s#\n", topicRouteData.getFilterServerTable()));

            sb.append(String.format("\n#BrokerData\n brokername  brokerId  brokeraddr: #\n"));
            for (BrokerData bd : topicRouteData.getBrokerDatas()) {
                // Prints one line per address the broker holds, so a broker with two IDs prints
                // two lines, each with name, ID and address.
                for (Long brokerId : bd.getBrokerAddrs().keySet()) {
                    String item = String.format("%-32s  %-4d  %-32s \n", bd.getBrokerName(), brokerId, bd.getBrokerAddrs()
                        .get(brokerId));
                    sb.append(item);
                }
            }

            // Every column uses %s, which accepts any value type and prints null as "null". The
            // broker name is padded to 32 and the rest to 10.
            sb.append(String.format("\n\n#QueueData\nbrokername  readQueueNums writeQueueNums perm topicSynFlag: #\n"));
            for (QueueData qd : topicRouteData.getQueueDatas()) {
                String item = String.format("%-32s %-10s %-10s %-10s %-10s \n", qd.getBrokerName(),
                    qd.getReadQueueNums(), qd.getWriteQueueNums(), qd.getPerm(), qd.getTopicSynFlag());
                sb.append(item);
            }
            sb.append(String.format("\n===Producer Topic[%s] topicRouteData over#\n", key));
        }

        if (jstack != null) {
            sb.append("\n#Producer jstack#\n");
            sb.append(jstack);
        }
        return sb.toString();
    }
}
