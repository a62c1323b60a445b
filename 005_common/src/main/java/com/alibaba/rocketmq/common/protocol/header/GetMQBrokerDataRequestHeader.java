/*
 * Request header carrying one broker address string; the field is package-visible, and checkFields
 * leaves it unvalidated, so null passes through.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

public class GetMQBrokerDataRequestHeader implements CommandCustomHeader {

    String brokerAddr;

    public String getBrokerAddr() {
        return brokerAddr;
    }

    public void setBrokerAddr(String brokerAddr) {
        this.brokerAddr = brokerAddr;
    }

    @Override
    public void checkFields() throws RemotingCommandException {

    }
}
