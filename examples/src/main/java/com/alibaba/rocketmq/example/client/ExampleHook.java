package com.alibaba.rocketmq.example.client;

import com.alibaba.rocketmq.client.lcmq.consumer.IConsumerHook;
import com.alibaba.rocketmq.common.message.MessageExt;

/**
 * The hook named in the example's settings: it runs on each message before the deal classes.
 */
public class ExampleHook implements IConsumerHook {
    public MessageExt consumerHook(MessageExt msg) {
        msg.putUserProperty("checkedBy", "ExampleHook");
        return msg;
    }
}
