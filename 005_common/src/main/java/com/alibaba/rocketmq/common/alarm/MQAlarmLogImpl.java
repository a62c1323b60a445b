/*
 * Default MQAlarm that needs no setup and holds nothing to release, so init and close do nothing.
 */
package com.alibaba.rocketmq.common.alarm;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQAlarmLogImpl implements MQAlarm {

    private static final Logger logger = LoggerFactory.getLogger("RocketmqCommon");

    @Override
    public void init(Properties configs) throws Exception {
    }

    @Override
    public void close() {
    }

    @Override
    public void alarm(String alarmID, String title, String alarmMessage) throws Exception {
        // Worked example: alarm("a1", "disk", "full") gives MQALARM alarmID[a1] title [disk]
        // alarmMessage[full]. Null arguments print as "null".
        String msg = "MQALARM alarmID[" + alarmID + "] title [" + title + "] alarmMessage["
                + alarmMessage + "]";
        logger.error(msg);
        System.out.println(msg);
    }
}
