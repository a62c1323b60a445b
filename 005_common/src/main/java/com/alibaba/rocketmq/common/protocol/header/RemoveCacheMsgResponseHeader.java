/*
 * Response header reporting one minimum queue offset after cached messages are removed; it is both
 * a command header and serializable as a body.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

public class RemoveCacheMsgResponseHeader extends RemotingSerializable implements CommandCustomHeader {
    /**
     * Reads 0 if the sender never sets it; no bounds are enforced, because checkFields is empty.
     */
    private long minMsgQueueOffset;

    @Override
    public void checkFields() throws RemotingCommandException {

    }

    public long getMinMsgQueueOffset() {
        return minMsgQueueOffset;
    }

    public void setMinMsgQueueOffset(long minMsgQueueOffset) {
        this.minMsgQueueOffset = minMsgQueueOffset;
    }
}
