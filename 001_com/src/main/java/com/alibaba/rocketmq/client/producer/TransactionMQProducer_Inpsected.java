/*
 * Records a transactional send from this producer as a message produce against its name server
 * address, then runs the original send and returns its result.
 */
package com.alibaba.rocketmq.client.producer;

import com.alibaba.rocketmq.common.message.Message;
import com.zenbevex.agent.plugin.rocketmq_3_2_6.RocketMQUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * <code>TransactionMQProducer_Inpsected</code>
 *
 */
@Inspect(type = MatchType.ExactClass, originalName = "com.alibaba.rocketmq.client.producer.TransactionMQProducer")
public abstract class TransactionMQProducer_Inpsected {

    public abstract String getNamesrvAddr();

    @Trace(leaf = true)
    public TransactionSendResult sendMessageInTransaction(final Message msg, final LocalTransactionExecuter tranExecuter, final Object arg) {
        // The address is read before the try, so an exception from getNamesrvAddr is not caught.
        String namesrvAddr = getNamesrvAddr();
        try {
            // This path calls updateProduceByteSize where the default producer calls
            // setProduceByteSize, and any exception is logged at debug so the send still goes
            // ahead.
            RocketMQUtil.updateProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, namesrvAddr, AgentProxy.getAgent().getTracedMethod()));
        } catch (Exception e) {
            AgentProxy.getAgent().getLogger().debug("com.alibaba.rocketmq.client.producer.TransactionMQProducer sendMessageInTransaction Exception : {}", e.getMessage());
        }
        return (TransactionSendResult) Inspecter.callOriginal();
    }
}
