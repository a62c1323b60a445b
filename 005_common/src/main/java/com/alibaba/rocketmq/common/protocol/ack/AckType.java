package com.alibaba.rocketmq.common.protocol.ack;

/**
 * Outcome of business processing: delete the message, or retry it.
 */
public enum AckType {
    /*
     * 业务处理成功, 需删除消息 
     */
    ACK_SUCCESS,     
    /*
     * 业务处理失败, 需要重试 
     */
    ACK_RETRY
    
    
    ;
}
