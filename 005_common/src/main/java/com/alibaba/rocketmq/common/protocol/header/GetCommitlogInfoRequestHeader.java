/*
 * Request header carrying a single physical commit log offset.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.annotation.CFNotNull;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

public class GetCommitlogInfoRequestHeader implements CommandCustomHeader {
    /**
     * Because the field is a primitive long, it is never null; an unset offset reads as 0, and
     * checkFields adds no range check.
     */
    @CFNotNull
    private long phyOffset;

    @Override
    public void checkFields() throws RemotingCommandException {
    }

    public long getPhyOffset() {
        return phyOffset;
    }

    public void setPhyOffset(long physicalOffset) {
        this.phyOffset = physicalOffset;
    }
}
