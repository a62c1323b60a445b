package com.alibaba.rocketmq.common.consumer;

/**
 * Names the starting point a consumer can pick when it begins reading a queue: the last offset,
 * the first offset, a suggested offset, or one of four deprecated choices. The enum holds no
 * logic, so each constant means only what the code reading it applies.
 */
public enum ConsumeFromWhere {
    /**
     * 从队列当前最后一条消息开始消费
     */
    CONSUME_FROM_LAST_OFFSET,

    /**
     * 从队列当前最后一条消息开始消费，如果是重试的消息，那么从队列的第一条消息开始消费
     */
    @Deprecated
    CONSUME_FROM_LAST_OFFSET_AND_FROM_MIN_WHEN_BOOT_FIRST,

    /**
     * 从队列中的最小值开始
     */
    @Deprecated
    CONSUME_FROM_MIN_OFFSET,

    /**
     * 从队列中的最大值开始
     */
    @Deprecated
    CONSUME_FROM_MAX_OFFSET,

    /**
     * 从消费组启动时间戳之后产生的第一条消息开始消费
     */
    @Deprecated
    CONSUME_FROM_TIMESTAMP,

    /**
     * 消费第一条消息，要求消息的位点index>0
     */
    CONSUME_FROM_FIRST_OFFSET,

    /**
     * 质量评测和路由阶段使用此消费策越， 该策略下，首选读取consumerOffset-256 offset的消息； 如果此offset<=0, 则从队列头开始读取
     */
    CONSUME_FROM_SUGGEST
    ;
}
