/*
 * Serializable wrapper around a HashMap from Long key to Integer retry times. It can be built with
 * the map or empty.
 */
package com.alibaba.rocketmq.common.admin;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.HashMap;

public class ConsumeRetryTimesWrapper extends RemotingSerializable {
    private HashMap<Long, Integer> retryTimes;

    public ConsumeRetryTimesWrapper(HashMap<Long, Integer> retryTimes) {
        this.retryTimes = retryTimes;
    }
    
    /**
     * Leaves the map null until setRetryTimes is called.
     */
    public ConsumeRetryTimesWrapper() {
    }

    public HashMap<Long, Integer> getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(HashMap<Long, Integer> retryTimes) {
        this.retryTimes = retryTimes;
    }

}
