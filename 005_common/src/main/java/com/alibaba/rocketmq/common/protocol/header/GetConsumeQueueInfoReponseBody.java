/*
 * Serializable response body reporting one physical offset together with a minimum and a maximum
 * logical offset.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

public class GetConsumeQueueInfoReponseBody extends RemotingSerializable{

    private long phyOffset;
    /**
     * The min and max logical offsets, like phyOffset, default to 0 when never set, so an unfilled
     * body reports all zeros.
     */
    private long minLogicOffset;
    private long maxLogicOffset;

    public long getPhyOffset() {
        return phyOffset;
    }

    public void setPhyOffset(long phyOffset) {
        this.phyOffset = phyOffset;
    }

    public long getMinLogicOffset() {
        return minLogicOffset;
    }

    public void setMinLogicOffset(long minLogicOffset) {
        this.minLogicOffset = minLogicOffset;
    }

    public long getMaxLogicOffset() {
        return maxLogicOffset;
    }

    public void setMaxLogicOffset(long maxLogicOffset) {
        this.maxLogicOffset = maxLogicOffset;
    }


    @Override
    public String toString() {
        // Renders all three values on one line, for example "phyOffset=100, minLogicOffset=0,
        // maxLogicOffset=5".
        return "phyOffset=" + phyOffset + ", minLogicOffset=" + minLogicOffset + ", maxLogicOffset=" + maxLogicOffset;
    }
}
