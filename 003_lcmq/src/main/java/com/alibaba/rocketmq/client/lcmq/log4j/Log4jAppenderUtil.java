package com.alibaba.rocketmq.client.lcmq.log4j;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import org.apache.log4j.spi.LoggingEvent;

/**
 * 日志收集程序的工具：配置读取、自身日志输出、日志事件的序列化
 */
public class Log4jAppenderUtil {
    private static final String CONF_FILE = "mq_log4j_appender.properties";


    /**
     * Reads the key from the classpath file mq_log4j_appender.properties on every call. A key that
     * is missing or empty throws a RuntimeException.
     */
    public static String getConfValue(String key) {
        Properties pps = new Properties();
        InputStream in = Log4jAppenderUtil.class.getResourceAsStream("/" + CONF_FILE);
        if (in == null) {
            throw new RuntimeException("classpath中未找到 " + CONF_FILE + " 文件!");
        }
        try {
            pps.load(in);
            in.close();
        }
        catch (IOException e) {
            throw new RuntimeException("IOException :" + e);
        }

        String value = pps.getProperty(key);
        if ("".equals(value) || value == null) {
            throw new RuntimeException(CONF_FILE + "文件中未设置 :" + key + " 参数!");
        }
        return value;
    }


    /**
     * The appender's own messages go to the console directly: it runs inside log4j, so it must not
     * log through log4j's loggers.
     */
    public static void log(String message) {
        System.out.println("[SendMqMsgAppender] " + message);
    }


    public static void log(Throwable e) {
        System.err.println("[SendMqMsgAppender] " + e);
        e.printStackTrace();
    }


    /**
     * A LoggingEvent in Java serialization, as the dispatcher sends it.
     */
    public static byte[] toBytes(LoggingEvent event) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(event);
        out.close();
        return bytes.toByteArray();
    }


    public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        }
        finally {
            in.close();
        }
    }
}
