/*
 * Serializable map of broker statistics keyed by topic@brokername, which merge combines with
 * another item's map.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.HashMap;

public class TopicQueueStatsItem extends RemotingSerializable {
    HashMap<String /* topic@brokername */, BrokerStatsData> topicQueueTable = new HashMap<String, BrokerStatsData>();

    public HashMap<String, BrokerStatsData> getTopicQueueTable() {
        return topicQueueTable;
    }

    public void setTopicQueueTable(HashMap<String, BrokerStatsData> topicQueueTable) {
        this.topicQueueTable = topicQueueTable;
    }

    /**
     * Copies every entry in, and on a duplicate key the incoming value replaces the existing one.
     * A null argument throws NullPointerException.
     */
    public void merge(TopicQueueStatsItem topicQueueStatsItem) {
        topicQueueTable.putAll(topicQueueStatsItem.getTopicQueueTable());
    }

}
