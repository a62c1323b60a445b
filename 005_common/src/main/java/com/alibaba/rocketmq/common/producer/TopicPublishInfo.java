package com.alibaba.rocketmq.common.producer;

import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * A producer's publish view of one topic, as reported in ProducerRunningInfo: whether the topic
 * is ordered, whether its route is known, the counter that picks the next queue, and the queues.
 */
public class TopicPublishInfo {
    private boolean orderTopic = false;
    private boolean haveTopicRouterInfo = false;
    private int sendWhichQueue = 0;
    private List<MessageQueue> messageQueueList = new ArrayList<MessageQueue>();


    public boolean isOrderTopic() {
        return orderTopic;
    }


    public void setOrderTopic(boolean orderTopic) {
        this.orderTopic = orderTopic;
    }


    public boolean isHaveTopicRouterInfo() {
        return haveTopicRouterInfo;
    }


    public void setHaveTopicRouterInfo(boolean haveTopicRouterInfo) {
        this.haveTopicRouterInfo = haveTopicRouterInfo;
    }


    public int getSendWhichQueue() {
        return sendWhichQueue;
    }


    public void setSendWhichQueue(int sendWhichQueue) {
        this.sendWhichQueue = sendWhichQueue;
    }


    public List<MessageQueue> getMessageQueueList() {
        return messageQueueList;
    }


    public void setMessageQueueList(List<MessageQueue> messageQueueList) {
        this.messageQueueList = messageQueueList;
    }
}
