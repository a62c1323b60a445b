/*
 * Hook that may change or replace a message before the deal classes see it.
 */
package com.alibaba.rocketmq.client.lcmq.consumer;

import com.alibaba.rocketmq.common.message.MessageExt;

public interface IConsumerHook {
	public MessageExt consumerHook(MessageExt msg);
}
