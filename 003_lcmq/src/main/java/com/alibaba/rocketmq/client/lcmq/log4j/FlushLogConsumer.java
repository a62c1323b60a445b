/*
 * Runs a consumer process that receives serialized log4j events from the RocketMQ topic and writes
 * each one to a rolling file per day and per source. For each message the listener rebuilds the
 * LoggingEvent and derives its file path with initPath. It then fetches or creates a Logger for
 * that path in the shared _loggers pool. Creating a new day's logger first closes the previous
 * day's logger for the same source through clearBeforeLogger and initBeforePath, then attaches an
 * appender from initAppender. All pool lookups and changes run under the lock on _loggers.
 */
package com.alibaba.rocketmq.client.lcmq.log4j;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class FlushLogConsumer {

    /**
     * 创建日志对象池
     */
    private static ConcurrentHashMap<String, Logger> _loggers = null;

    public static void main(String[] args) throws InterruptedException,
            MQClientException {
        final Log4jAppenderConfig config = new Log4jAppenderConfig();
        _loggers = new ConcurrentHashMap<String, Logger>();
        // BasicConfigurator gives the root logger a console appender for this process's own
        // output.
        BasicConfigurator.configure();

        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(
                config.getGroupName());
        consumer.setNamesrvAddr(config.getNameSrvAddr());
        // A millisecond timestamp gives each started process its own instance name.
        consumer.setInstanceName(Long.toString(System.currentTimeMillis()));

        // The * expression takes every tag; the dispatcher sets the tag to the logger name.
        consumer.subscribe(config.getTopic(), "*");
        // consumeThreadMax must be a numeric string, or parseInt throws here and main ends before
        // start.
        consumer.setConsumeThreadMax(Integer
                .parseInt(config.getConsumeThreadMax()));

        consumer.registerMessageListener(new MessageListenerConcurrently() {

            public ConsumeConcurrentlyStatus consumeMessage(
                    List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                try {
                    MessageExt msg = msgs.get(0);
                    // Only the first message of the list is read; its body holds a LoggingEvent
                    // serialized by SendMqMsgDispatcher with toBytes, and toObject turns it back
                    // into one.
                    LoggingEvent event = (LoggingEvent) Log4jAppenderUtil.toObject(msg.getBody());
                    // Example: logDir /data/log/, host h1, key shop and logger com.a.B give
                    // /data/log/<yyyyMMdd>/h1-shop-com.a.B.log.
                    String path = initPath(config, msg, event);
                    Logger log;
                    synchronized (_loggers) {// 查找与创建合为一步，防止多个消费线程为同一文件各建appender
                        log = _loggers.get(path);
                        if (log == null) {
                            log = Logger.getLogger(path);
                            _loggers.put(path, log);// 将新创建的logger放置到对象池中，便于重用
                            // Runs only when a path is first seen, as on a new day, so yesterday's
                            // logger for the same host, key and logger name stays open until that
                            // source logs again.
                            FlushLogConsumer.clearBeforeLogger(config, msg, event);
                            log.addAppender(initAppender(config, event, path));
                            log.setAdditivity(false);// 将消息过滤，防止消息的重复打印
                        }
                        // initAppender names the appender after its path, so this lookup tells
                        // whether this logger's file appender is still attached.
                        if (log.getAppender(path) == null) {
                            log.addAppender(initAppender(config, event, path));// 若发现appender丢失，重新附加appender
                        }
                    }
                    log.callAppenders(event);
                } catch (Exception e) {
                    Log4jAppenderUtil.log(e);
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        });
        consumer.start();
        Log4jAppenderUtil.log("flush log start!");
    }

    /**
     * 构建日志存储路径
     * 
     * @param msg
     * @param event
     * @return
     */
    private static String initPath(Log4jAppenderConfig config, MessageExt msg,
            LoggingEvent event) {
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd");
        String date = ff.format(new Date());
        // No separator is added after logDir, so the configured directory must end with one.
        StringBuffer path = new StringBuffer(config.getLogDir());
        path.append(date);
        path.append("/");
        path.append(msg.getBornHostNameString());
        path.append("-");
        path.append(msg.getKeys());
        path.append("-");
        path.append(event.getLoggerName());
        path.append(".log");
        return path.toString();
    }

    /**
     * 构建前一天的日志存储路径
     * 
     * @param msg
     * @param event
     * @return
     */
    private static String initBeforePath(Log4jAppenderConfig config,
            MessageExt msg, LoggingEvent event) {
        // Same layout as initPath with the date moved back one day, so the result matches the key
        // that yesterday's messages from this source were pooled under.
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMdd");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String date = ff.format(yesterday.getTime());
        StringBuffer path = new StringBuffer(config.getLogDir());
        path.append(date);
        path.append("/");
        path.append(msg.getBornHostNameString());
        path.append("-");
        path.append(msg.getKeys());
        path.append("-");
        path.append(event.getLoggerName());
        path.append(".log");
        return path.toString();
    }

    /**
     * 清除日志的输出对象
     * 
     * @param msg
     * @param event
     */
    private static void clearBeforeLogger(Log4jAppenderConfig config,
            MessageExt msg, LoggingEvent event) {
        // Called only inside the caller's synchronized block, so this removal cannot interleave
        // with a lookup on the same pool.
        String path = FlushLogConsumer.initBeforePath(config, msg, event);
        try {
            Logger log = _loggers.get(path);
            if (log != null) {
                _loggers.remove(initBeforePath(config, msg, event));
                log.removeAllAppenders();// 关闭前一天的文件
            }
        } catch (Exception e) {
            Log4jAppenderUtil.log(e);
        }
    }

    /**
     * Builds a file appender for path from the configured pattern, backup count, size limit and
     * encoding; on any exception, including a non-numeric maxBackupIndex, it logs the error and
     * returns null.
     */
    private static RollingFileAppender initAppender(
            Log4jAppenderConfig config, LoggingEvent event, String path) {
        PatternLayout layout = new PatternLayout();
        layout.setConversionPattern(config.getPattern());
        try {
            RollingFileAppender appender = new RollingFileAppender(layout,
                    path, true);// 追加写入，重启后不覆盖当天已写的日志
            // Log名称
            appender.setName(path);
            // 0:不回滚，其他则产生某名称的循环日志 eg.Log.txt Log.txt.1
            appender.setMaxBackupIndex(Integer.parseInt(config
                    .getMaxBackupIndex()));
            // maxFileSize is a log4j size string such as 10MB, parsed by the appender.
            appender.setMaxFileSize(config.getMaxFileSize());
            // 设置文件编码
            appender.setEncoding(config.getEncoding());
            appender.activateOptions();// 以所设编码重新打开文件
            return appender;
        } catch (Exception e) {
            Log4jAppenderUtil.log(e);
        }
        return null;
    }
}
