/*
 * Records each send variant of the default producer as a message produce against the producer's
 * name server address and the traced method. Every variant builds parameters with
 * RocketMQUtil.buildProduceParameters and fills their byte size with setProduceByteSize, and none
 * catches exceptions from that work. Variants that return a result record before the original
 * send, except send(Message), which builds first and sets the size after. Callback and oneway
 * variants, which return nothing, send first and record afterwards.
 */
package com.alibaba.rocketmq.client.producer;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.zenbevex.agent.plugin.rocketmq_3_2_6.RocketMQUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.datastore.MessageProduceParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * <code>DefaultMQProducer_Inspected</code>
 *
 */
@Inspect(type = MatchType.ExactClass, originalName = "com.alibaba.rocketmq.client.producer.DefaultMQProducer")
public abstract class DefaultMQProducer_Inspected {

    /**
     * Every variant reads the address through this method.
     */
    public abstract String getNamesrvAddr();

    @Trace(leaf = true)
    public SendResult send(final Message msg) throws MQClientException, RemotingException, MQBrokerException,
            InterruptedException {
        // Parameters are built before the send, but the byte size is set only once the original
        // has returned, so a send that throws leaves it unset.
        MessageProduceParameters messageProduceParameters = RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod());
        SendResult sendResult = (SendResult) Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, messageProduceParameters);
        return sendResult;
    }

    @Trace(leaf = true)
    public SendResult send(final Message msg, final long timeout) {
        // Parameters and byte size are both handled before the original, so an exception while
        // recording prevents the send.
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
        return (SendResult) Inspecter.callOriginal();
    }

    @Trace(leaf = true)
    public void send(Message msg, SendCallback sendCallback) {
        // The original runs first, so a callback send is recorded after the send call returns; if
        // the original throws, nothing is recorded.
        Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
    }

    @Trace(leaf = true)
    public void send(Message msg, SendCallback sendCallback, long timeout) {
        Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
    }

    @Trace(leaf = true)
    public void sendOneway(Message msg) {
        // Oneway sends follow the same send-then-record order.
        Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
    }

    @Trace(leaf = true)
    public SendResult send(Message msg, final MessageQueue mq) {
        // Sends to an explicit queue record first, like send(Message, long).
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
        return (SendResult) Inspecter.callOriginal();
    }

    @Trace(leaf = true)
    public SendResult send(Message msg, final MessageQueue mq, final long timeout) {
        // This keeps the same order as the two-argument queue overload; the timeout is passed only
        // to the original.
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
        return (SendResult) Inspecter.callOriginal();
    }

    @Trace(leaf = true)
    public void send(Message msg, MessageQueue mq, SendCallback sendCallback) {
        // Queue plus callback variants send first and record after, as the plain callback
        // overloads do.
        Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
    }

    @Trace(leaf = true)
    public void send(Message msg, MessageQueue mq, SendCallback sendCallback, long timeout) {
        // This adds only a timeout to the previous overload and keeps its order.
        Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));

    }

    @Trace(leaf = true)
    public void sendOneway(Message msg, final MessageQueue mq) {
        // A oneway send to a chosen queue also records after the send.
        Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
    }

    @Trace(leaf = true)
    public SendResult send(Message msg, final MessageQueueSelector selector, final Object arg) {
        // Selector-based sends pass selector and arg untouched to the original; only the message
        // feeds recording, which happens first.
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
        return (SendResult) Inspecter.callOriginal();
    }

    @Trace(leaf = true)
    public SendResult send(Message msg, final MessageQueueSelector selector, final Object arg, final long timeout) {
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
        return (SendResult) Inspecter.callOriginal();
    }

    @Trace(leaf = true)
    public void send(Message msg, final MessageQueueSelector selector, final Object arg,
            final SendCallback sendCallback) {
        // Selector with callback sends first, then records.
        Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
    }

    @Trace(leaf = true)
    public void send(final Message msg, final MessageQueueSelector selector, final Object arg,
            final SendCallback sendCallback, final long timeout) {
        // The record-after order also holds with the added timeout.
        Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
    }

    @Trace(leaf = true)
    public void sendOneway(Message msg, final MessageQueueSelector selector, final Object arg) {
        // Oneway with a selector records after the send.
        Inspecter.callOriginal();
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
    }

    @Trace(leaf = true)
    public TransactionSendResult sendMessageInTransaction(final Message msg,
            final LocalTransactionExecuter tranExecuter, final Object arg) {
        // The transactional send records before the original runs, leaving the executer and arg to
        // it.
        RocketMQUtil.setProduceByteSize(msg, RocketMQUtil.buildProduceParameters(msg, getNamesrvAddr(),
                AgentProxy.getAgent().getTracedMethod()));
        return (TransactionSendResult) Inspecter.callOriginal();
    }
}
