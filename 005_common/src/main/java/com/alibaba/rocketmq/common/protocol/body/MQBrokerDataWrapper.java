/*
 * Bundles a broker snapshot for remoting serialization: a version string, a sequence string, topic
 * and subscription group configs, and the producer and consumer connections. Each table is a
 * ConcurrentHashMap held by reference. A getter therefore hands out the live map, and a setter
 * swaps the whole table. All fields start null until they are set.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.subscription.SubscriptionGroupConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.concurrent.ConcurrentHashMap;

public class MQBrokerDataWrapper extends RemotingSerializable {

    // broker version
    private String MQVersion;

    /**
     * An identifier kept as text; this class neither generates nor checks it.
     */
    private String serverSeq;
    private ConcurrentHashMap<String, TopicConfig> topicConfigTable;

    /**
     * A ConcurrentHashMap rejects null keys and values, so each group name and config put here
     * must be non-null.
     */
    private ConcurrentHashMap<String /* group name */, SubscriptionGroupConfig> subscriptionGroupConfigTable;

    // key: ip@port
    private ConcurrentHashMap<String, ProducerConnection> producerConnections;

    // key: group name
    private ConcurrentHashMap<String, ConsumerConnection> consumerConnections;

    public String getServerSeq() {
        return serverSeq;
    }

    public void setServerSeq(String serverSeq) {
        this.serverSeq = serverSeq;
    }

    public String getMQVersion() {
        return MQVersion;
    }

    public void setMQVersion(String mQVersion) {
        MQVersion = mQVersion;
    }

    public ConcurrentHashMap<String, TopicConfig> getTopicConfigTable() {
        return topicConfigTable;
    }

    public void setTopicConfigTable(ConcurrentHashMap<String, TopicConfig> topicConfigTable) {
        this.topicConfigTable = topicConfigTable;
    }

    public ConcurrentHashMap<String, SubscriptionGroupConfig> getSubscriptionGroupConfigTable() {
        return subscriptionGroupConfigTable;
    }

    /**
     * Replaces the table reference, so holders of the previous map no longer share state with this
     * wrapper.
     */
    public void setSubscriptionGroupConfigTable(
                                                ConcurrentHashMap<String, SubscriptionGroupConfig> subscriptionGroupConfigTable) {
        this.subscriptionGroupConfigTable = subscriptionGroupConfigTable;
    }

    public ConcurrentHashMap<String, ProducerConnection> getProducerConnections() {
        return producerConnections;
    }

    public void setProducerConnections(ConcurrentHashMap<String, ProducerConnection> producerConnections) {
        this.producerConnections = producerConnections;
    }

    public ConcurrentHashMap<String, ConsumerConnection> getConsumerConnections() {
        return consumerConnections;
    }

    public void setConsumerConnections(ConcurrentHashMap<String, ConsumerConnection> consumerConnections) {
        this.consumerConnections = consumerConnections;
    }

}
