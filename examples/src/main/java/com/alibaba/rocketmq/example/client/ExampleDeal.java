package com.alibaba.rocketmq.example.client;

import com.alibaba.rocketmq.client.lcmq.CommonState;
import com.alibaba.rocketmq.client.lcmq.consumer.IConsumerDeal;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.HashMap;
import java.util.Map;

/**
 * The deal class named in the example's settings: it prints each message and accepts it.
 */
public class ExampleDeal implements IConsumerDeal {
    public Map consumerDeal(MessageExt msg) {
        System.out.println("consumed " + msg.getKeys() + " from queue " + msg.getQueueId() + ": "
                + new String(msg.getBody()) + " (checked by " + msg.getUserProperty("checkedBy") + ")");
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("sendState", CommonState.CONSUMER_SUCCESS);
        return result;
    }
}
