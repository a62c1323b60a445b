package com.alibaba.rocketmq.common.protocol.ack;

/**
 * Carries an acknowledgement: whether processing succeeded or needs a retry, whether the message
 * is ordered, and a retry interval. All three fields are boxed, so any may be null, and the
 * constructor sets them together.
 */
public class AckMessageContent {
    private AckType type;
    private Boolean isOrder;
    private Long retryInterval;

    public AckMessageContent(AckType type, Boolean isOrder, Long retryInterval) {
        this.type = type;
        this.isOrder = isOrder;
        this.retryInterval = retryInterval;
    }

    public AckType getType() {
        return type;
    }

    public void setType(AckType type) {
        this.type = type;
    }

    public Boolean getIsOrder() {
        return isOrder;
    }

    public void setIsOrder(Boolean isOrder) {
        this.isOrder = isOrder;
    }

    public Long getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(Long retryInterval) {
        this.retryInterval = retryInterval;
    }
    
}
