package com.alibaba.rocketmq.common.message;

/**
 * Marks where a message stands in consumption. The enum itself holds no logic.
 */
public enum MessageConsumeStatus {
    /**
     * 成功
     */
    CONSUMED,

    /**
     * 消费中
     */
    CONSUMING,
    
    /**
     * 待消费
     */
    TO_CONSUME;
}
