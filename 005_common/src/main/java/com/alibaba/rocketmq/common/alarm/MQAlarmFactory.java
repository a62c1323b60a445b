/*
 * Builds an MQAlarm by reflection from a fully qualified class name, using the log-based
 * implementation when the name is null. The named class needs an accessible no-argument
 * constructor and must implement MQAlarm, or the cast fails.
 */
package com.alibaba.rocketmq.common.alarm;

public class MQAlarmFactory {

    private static String defaultType = "com.alibaba.rocketmq.common.alarm.MQAlarmLogImpl";

    public static MQAlarm createMQAlarm(String type) throws ClassNotFoundException,
            InstantiationException, IllegalAccessException {
        if (type == null) {
            type = defaultType;
        }
        return (MQAlarm) Class.forName(type).newInstance();
    }

}
