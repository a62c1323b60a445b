/*
 * Response body reporting online producers and consumers as two text fields plus a connection
 * count, with a toString for logging.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.annotation.CFNotNull;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

public class OnlineProducerAndConsumerInfo extends RemotingSerializable {

    private String onlineProducerInfo;

    private String onlineConsumerInfo;

    /**
     * As a primitive it always holds a value, which is 0 until set.
     */
    @CFNotNull
    private long connectionsNum;

    public String getOnlineProducerInfo() {
        return onlineProducerInfo;
    }

    public void setOnlineProducerInfo(String onlineProducerInfo) {
        this.onlineProducerInfo = onlineProducerInfo;
    }

    public String getOnlineConsumerInfo() {
        return onlineConsumerInfo;
    }

    public void setOnlineConsumerInfo(String onlineConsumerInfo) {
        this.onlineConsumerInfo = onlineConsumerInfo;
    }

    public long getConnectionsNum() {
        return connectionsNum;
    }

    public void setConnectionsNum(long connectionsNum) {
        this.connectionsNum = connectionsNum;
    }

    /**
     * Worked example: producer "p", consumer null and count 2 give OnlineProducerAndConsumerInfo
     * [onlineProducerInfo=p, onlineConsumerInfo=null, connectionsNum=2].
     */
    @Override
    public String toString() {
        return "OnlineProducerAndConsumerInfo [onlineProducerInfo=" + onlineProducerInfo
               + ", onlineConsumerInfo=" + onlineConsumerInfo + ", connectionsNum=" + connectionsNum
               + "]";
    }

}
