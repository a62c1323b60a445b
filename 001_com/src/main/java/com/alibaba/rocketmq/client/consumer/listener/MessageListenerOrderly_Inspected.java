/*
 * Treats ordered listeners the same way as concurrent ones: each consumeMessage call is a traced
 * dispatcher entry. A non-empty batch is reported through its first message, with the batch size
 * as message.count, before the listener's own code runs.
 */
package com.alibaba.rocketmq.client.consumer.listener;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.zenbevex.agent.plugin.rocketmq_3_2_6.RocketMQUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import java.util.List;

/**
 * <code>MessageListenerOrderly_Inspected</code>
 *
 */
@Inspect(type = MatchType.Interface, originalName = "com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly")
public abstract class MessageListenerOrderly_Inspected {

    @Trace(dispatcher = true, actionType = "web")
    public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {

        // Failures here are logged at debug and dropped, so recording never changes what the
        // listener returns.
        try {
            // 开始消费消息
            if (RocketMQUtil.isMqEnabled() && msgs != null && msgs.size() > 0) {
                AgentProxy.privateApi.addCustomAttribute("message.count", msgs.size());
                // With a batch of 5, only index 0 supplies the born host and topic.
                MessageExt message = msgs.get(0);
                RocketMQUtil.reportConsume(message, message.getBornHost(), AgentProxy.getAgent().getTracedMethod());
                RocketMQUtil.nameTransaction(message.getTopic());
                RocketMQUtil.saveConsumeParameters(message);
            }
        } catch (Exception e) {
            AgentProxy.getAgent().getLogger().debug("Message MessageListenerOrderly consumeMessage exception : {}", e.getMessage());
        }
        return (ConsumeOrderlyStatus) Inspecter.callOriginal();
    }
}
