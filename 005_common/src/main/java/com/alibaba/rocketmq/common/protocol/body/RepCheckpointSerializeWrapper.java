/*
 * Serializable pair of a checkpoint time and a synchronized offset. Both are primitive longs that
 * read 0 until set, and this class neither relates nor checks the two.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

public class RepCheckpointSerializeWrapper extends RemotingSerializable {
    
    private long checkpointTime;
    
    private long synchronizedOffset;

    public long getCheckpointTime() {
        return checkpointTime;
    }

    public void setCheckpointTime(long checkpointTime) {
        this.checkpointTime = checkpointTime;
    }

    public long getSynchronizedOffset() {
        return synchronizedOffset;
    }

    public void setSynchronizedOffset(long synchronizedOffset) {
        this.synchronizedOffset = synchronizedOffset;
    }

}
