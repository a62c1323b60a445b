/*
 * Contract for handlers that take a whole message batch and return a result map.
 */
package com.alibaba.rocketmq.client.lcmq.consumer;

import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.List;
import java.util.Map;

public interface IBatchConsumerDeal {
	public Map consumerDeal(List<MessageExt> list);
}
