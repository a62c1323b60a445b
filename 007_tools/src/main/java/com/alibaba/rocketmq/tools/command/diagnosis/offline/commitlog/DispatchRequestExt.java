package com.alibaba.rocketmq.tools.command.diagnosis.offline.commitlog;

import com.alibaba.rocketmq.store.DispatchRequest;

/**
 * A commit log message's dispatch data, and where in its file's buffer its stored queue offset (8
 * bytes) lies.
 */
public class DispatchRequestExt extends DispatchRequest {
    private final int queueOffsetPosition;


    public DispatchRequestExt(String topic, int queueId, long commitLogOffset, int msgSize, long tagsCode,
            long storeTimestamp, long consumeQueueOffset, String keys, int sysFlag, long preparedTransactionOffset,
            int queueOffsetPosition) {
        super(topic, queueId, commitLogOffset, msgSize, tagsCode, storeTimestamp, consumeQueueOffset, keys, sysFlag,
            preparedTransactionOffset);
        this.queueOffsetPosition = queueOffsetPosition;
    }


    public int getQueueOffsetPosition() {
        return queueOffsetPosition;
    }
}
