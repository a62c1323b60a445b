package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.annotation.CFNotNull;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

/**
 * Asks a broker for the per-queue stats of a topic: the messages put, or the messages the group
 * pulled when a group is given.
 */
public class GetConsumerGroupTopicQueueStatsRequestHeader implements CommandCustomHeader {

    private String consumerGroup;

    @CFNotNull
    private String topic;


    @Override
    public void checkFields() throws RemotingCommandException {
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
