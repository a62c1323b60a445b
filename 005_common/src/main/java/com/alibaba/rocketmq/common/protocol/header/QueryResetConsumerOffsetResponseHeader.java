/*
 * Response header reporting the state of a consumer offset reset as one ResetConsumeOffsetStatus
 * value.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.common.protocol.consume.ResetConsumeOffsetStatus;
import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

public class QueryResetConsumerOffsetResponseHeader implements CommandCustomHeader {

    /**
     * Holds one of the five ResetConsumeOffsetStatus constants, or null if it is never set;
     * checkFields does not reject a null value.
     */
    private ResetConsumeOffsetStatus resetConsumeOffsetStatus;

    @Override
    public void checkFields() throws RemotingCommandException {
    }

    public ResetConsumeOffsetStatus getResetConsumeOffsetStatus() {
        return resetConsumeOffsetStatus;
    }

    public void setResetConsumeOffsetStatus(ResetConsumeOffsetStatus resetConsumeOffsetStatus) {
        this.resetConsumeOffsetStatus = resetConsumeOffsetStatus;
    }
}
