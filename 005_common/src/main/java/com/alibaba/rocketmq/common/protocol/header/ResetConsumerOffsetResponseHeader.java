/*
 * Empty response header for a consumer offset reset; it carries no fields, so checkFields has
 * nothing to validate.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

public class ResetConsumerOffsetResponseHeader implements CommandCustomHeader {

    @Override
    public void checkFields() throws RemotingCommandException {
    }
}
