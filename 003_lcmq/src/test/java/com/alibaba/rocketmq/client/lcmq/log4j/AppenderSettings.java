package com.alibaba.rocketmq.client.lcmq.log4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes the appender's settings file onto the test class path (it comes before the main one), as
 * the shipped file with some keys changed.
 */
class AppenderSettings {

    /**
     * Pairs of key and value; a null value leaves the key out.
     */
    static void write(String... keysAndValues) throws Exception {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(new File(location(Log4jAppenderUtil.class), "mq_log4j_appender.properties"));
        properties.load(in);
        in.close();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] == null) {
                properties.remove(keysAndValues[i]);
            }
            else {
                properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        OutputStream out = new FileOutputStream(new File(location(AppenderSettings.class), "mq_log4j_appender.properties"));
        properties.store(out, null);
        out.close();
    }


    private static File location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
