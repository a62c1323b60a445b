/*
 * Traces each TransactionCheckListener's checkLocalTransactionState as a leaf without recording
 * anything of its own.
 */
package com.alibaba.rocketmq.client.producer;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

/**
 * <code>TransactionCheckListener_Inspected</code>
 * Message Model of Transaction 
 *
 */
@Inspect(type = MatchType.Interface, originalName = "com.alibaba.rocketmq.client.producer.TransactionCheckListener")
public abstract class TransactionCheckListener_Inspected {
    @Trace(leaf = true)
    public LocalTransactionState checkLocalTransactionState(final MessageExt messageExt) {
        // The state the listener computes is returned as is.
        return (LocalTransactionState)Inspecter.callOriginal();
    }
}
