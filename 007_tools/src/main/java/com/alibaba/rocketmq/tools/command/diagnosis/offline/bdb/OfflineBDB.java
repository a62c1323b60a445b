/*
 * Declares OfflineBDB as an empty class with no fields or methods.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.bdb;

public class OfflineBDB {
}
