/*
 * Marks each concurrent listener's consumeMessage as a traced dispatcher entry and reports the
 * batch before the listener handles it. For a non-empty batch the size becomes message.count, and
 * only the first message is reported as consumed, names the transaction and is saved as consume
 * parameters.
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
 * <code>MessageListenerConcurrently_Inspected</code>
 *
 */
@Inspect(type = MatchType.Interface, originalName = "com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently")
public abstract class MessageListenerConcurrently_Inspected {
    @Trace(dispatcher = true, actionType = "web")
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
        // Any exception while recording is swallowed with no log, so the listener still runs.
        try {
            // 开始消费消息
            if (RocketMQUtil.isMqEnabled() && msgs != null && msgs.size() > 0) {
                AgentProxy.privateApi.addCustomAttribute("message.count", msgs.size());
                MessageExt message = msgs.get(0);
                RocketMQUtil.reportConsume(message, message.getBornHost(), AgentProxy.getAgent().getTracedMethod());
                RocketMQUtil.nameTransaction(message.getTopic());
                RocketMQUtil.saveConsumeParameters(message);
            }
        } catch (Exception e) {
        }

        // The listener's own status is returned unchanged.
        return (ConsumeConcurrentlyStatus) Inspecter.callOriginal();
    }
}
