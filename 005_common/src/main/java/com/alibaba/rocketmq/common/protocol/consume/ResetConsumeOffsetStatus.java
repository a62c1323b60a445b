/*
 * Outcomes a consumer offset reset can report: running, finished, or an error.
 */
package com.alibaba.rocketmq.common.protocol.consume;

public enum ResetConsumeOffsetStatus {
    RUNNING,
    FINISH,
    ERROR,
    ERROR_BROKER_SHUTDOWN,
    ERROR_NOT_FOUND_SUBSCRIPTION_GROUP_CONFIG,
}
