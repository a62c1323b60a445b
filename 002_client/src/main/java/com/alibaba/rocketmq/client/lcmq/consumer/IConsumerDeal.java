/*
 * Per-message handler; ConsumerEexcute reads sendState, causeInfo and exceptionInfo from the
 * returned map.
 */
package com.alibaba.rocketmq.client.lcmq.consumer;

import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.Map;

public interface IConsumerDeal {
	public Map consumerDeal(MessageExt msg);
}
