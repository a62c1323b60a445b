/*
 * Response header returning a message status as a plain string.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.annotation.CFNotNull;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

public class QueryMessageStatusResponseHeader implements CommandCustomHeader {

    @CFNotNull
    private String status;


    @Override
    public void checkFields() throws RemotingCommandException {
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
