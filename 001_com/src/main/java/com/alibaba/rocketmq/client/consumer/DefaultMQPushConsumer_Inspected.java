/*
 * Records a push consumer's sendMessageBack call as a message produce, using the consumer's name
 * server address and the method being traced. Each overload builds produce parameters from the
 * message and that address and then sets the message byte size on them, with getNamesrvAddr
 * supplying the address.
 */
package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.zenbevex.agent.plugin.rocketmq_3_2_6.RocketMQUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.datastore.MessageProduceParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * <code>DefaultMQPushConsumer_Inspected</code>
 *
 */
@Inspect(type = MatchType.ExactClass, originalName = "com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer")
public abstract class DefaultMQPushConsumer_Inspected{

    public abstract String getNamesrvAddr();
    
    @Trace(leaf = true)
    public void sendMessageBack(final MessageExt msg, final int delayLevel) {
        MessageProduceParameters parameters = RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(), AgentProxy.getAgent().getTracedMethod());
        RocketMQUtil.setProduceByteSize(msg, parameters);
        // In this overload, recording runs before the original call with no try around it, so an
        // exception while building the parameters keeps the original from running.
        Inspecter.callOriginal();
    }

    @Trace(leaf = true)
    public void sendMessageBack(final MessageExt msg, final int delayLevel, final String brokerName){
        // In this overload the original runs first, and the message body is then decoded with the
        // platform default charset for the debug line.
        Inspecter.callOriginal();
        String namesrvAddr=getNamesrvAddr();
        MessageProduceParameters produceParameters=RocketMQUtil.buildProduceParameters(msg, namesrvAddr, AgentProxy.getAgent().getTracedMethod());
        RocketMQUtil.setProduceByteSize(msg, produceParameters);
        AgentProxy.getAgent().getLogger().debug("Message DefaultMQPushConsumer Message topic Name : {}, Name server Address: {}, Message body: {}",msg.getTopic(),namesrvAddr,new String(msg.getBody()));
    }
   
}
