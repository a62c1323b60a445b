/*
 * Visitor hook that a traversal hands one consume-queue message request at a time.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.consumequeue;

public interface TraverseConsumeQueueCallback {
    // 返回true表示继续处理下一条消息，返回false表示中断处理
    public boolean processOneMessage(ConsumeQueueMessageRequest consumeQueueMessageRequest);
}
