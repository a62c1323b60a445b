/*
 * Contract for alarm sinks: set up with init, raise alarms by ID, title and message, then close.
 */
package com.alibaba.rocketmq.common.alarm;

import java.util.Properties;

public interface MQAlarm {

    public void init(Properties configs) throws Exception;

    public void close();

    public void alarm(String alarmID, String title, String alarmMessage) throws Exception;

}
