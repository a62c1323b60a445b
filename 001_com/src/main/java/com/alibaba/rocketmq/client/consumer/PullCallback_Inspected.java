/*
 * Reports a successful pull as a consume before the implementing callback's own onSuccess runs.
 * Only the first found message is reported, names the transaction and is saved, while the size of
 * the whole list goes into the message.count attribute.
 */
package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.zenbevex.agent.plugin.rocketmq_3_2_6.RocketMQUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * <code>PullCallback_Inspected</code>
 *
 */
@Inspect(type = MatchType.Interface, originalName = "com.alibaba.rocketmq.client.consumer.PullCallback")
public abstract class PullCallback_Inspected {

    @Trace(leaf = true)
    public void onSuccess(PullResult pullResult) {

        try {
            // A null result, a null list or an empty list skips recording; a pull of 3 messages
            // records a count of 3 but uses the born host and topic of message 0 only.
            if (RocketMQUtil.isMqEnabled() && pullResult != null && pullResult.getMsgFoundList() != null
                    && pullResult.getMsgFoundList().size() > 0) {
                AgentProxy.privateApi.addCustomAttribute("message.count", pullResult.getMsgFoundList().size());
                MessageExt msg = pullResult.getMsgFoundList().get(0);
                RocketMQUtil.reportConsume(msg, msg.getBornHost(), AgentProxy.getAgent().getTracedMethod());
                RocketMQUtil.nameTransaction(msg.getTopic());
                RocketMQUtil.saveConsumeParameters(msg);
            }
        } catch (Exception e) {
            AgentProxy.getAgent().getLogger().debug("Message PullCallback onSuccess exception : {}", e.getMessage());
        }

        // This call sits outside the try, so a recording failure, logged only at debug, still lets
        // the callback run.
        Inspecter.callOriginal();
    }

}
