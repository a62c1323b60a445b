/*
 * Records a consumer's send-back of a message to a broker address when RocketMQUtil.isMqEnabled
 * reports true, then performs the original send-back.
 */
package com.alibaba.rocketmq.client.impl;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.zenbevex.agent.plugin.rocketmq_3_2_6.RocketMQUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * <code>MQClientAPIImpl_Inspected</code>
 *
 */
@Inspect(type = MatchType.ExactClass, originalName = "com.alibaba.rocketmq.client.impl.MQClientAPIImpl")
public class MQClientAPIImpl_Inspected {

    @Trace(leaf = true)
    public void consumerSendMessageBack(final String addr, final MessageExt msg, final String consumerGroup,
            final int delayLevel, final long timeoutMillis) {
        try {
            if (RocketMQUtil.isMqEnabled()) {
                // The parameters are built from the addr argument and the result is not kept, so
                // no byte size is set here; any exception in this block is swallowed silently.
                RocketMQUtil.buildProduceParameters(msg, addr, AgentProxy.getAgent().getTracedMethod());
                RocketMQUtil.nameTransaction(msg.getTopic());
                RocketMQUtil.saveConsumeParameters(msg);
            }
        } catch (Exception e) {
        }
        Inspecter.callOriginal();
    }
}
