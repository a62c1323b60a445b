/*
 * Describes one message's consume record: its queue and commit log offsets, consuming time,
 * consumer version, state, retry delay and retry count. Every field is a String, so numbers travel
 * as text and callers must parse them, and any field never set stays null.
 */
package com.alibaba.rocketmq.common.protocol.body;

public class ListBDBConsumeInfoMessage {

    private String queueOffset;

    private String commitLogOffset;

    private String consumingTime;

    private String consumerVersion;

    /**
     * Free text, and nothing here limits it to the MessageConsumeStatus names.
     */
    private String consumeState;

    private String retryDelay;

    // if return t, it is retry t times, if return 0, it is consumed directly
    private String retryTimes;
    
    public String getQueueOffset() {
        return queueOffset;
    }

    public void setQueueOffset(String queueOffset) {
        this.queueOffset = queueOffset;
    }

    public String getCommitLogOffset() {
        return commitLogOffset;
    }

    public void setCommitLogOffset(String commitLogOffset) {
        this.commitLogOffset = commitLogOffset;
    }

    public String getConsumingTime() {
        return consumingTime;
    }
    
    public void setConsumingTime(String consumingTime) {
        this.consumingTime = consumingTime;
    }

    public String getConsumerVersion() {
        return consumerVersion;
    }

    public void setConsumerVersion(String consumerVersion) {
        this.consumerVersion = consumerVersion;
    }

    public String getConsumeState() {
        return consumeState;
    }

    public void setConsumeState(String consumeState) {
        this.consumeState = consumeState;
    }

    public String getRetryDelay() {
        return retryDelay;
    }
    
    public void setRetryDelay(String retryDelay) {
        this.retryDelay = retryDelay;
    }
    
    /**
     * Returns the count as text, for example "3" for three retries or "0" for direct consumption,
     * so callers must parse it and handle null when it was never set.
     */
    public String getRetryTimes() {
        return retryTimes;
    }
    
    public void setRetryTimes(String retryTimes) {
        this.retryTimes = retryTimes;
    }

}
