/*
 * Log4j appender that only queues events; a background SendMqMsgDispatcher thread takes them from
 * the shared static queue and sends them to RocketMQ, so logging calls do not wait on the network.
 */
package com.alibaba.rocketmq.client.lcmq.log4j;

import com.alibaba.rocketmq.client.lcmq.JavaVersionUtil;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class SendMqMsgAppender extends AppenderSkeleton {
    private static LinkedBlockingQueue<LoggingEvent> eventQueue = new LinkedBlockingQueue<LoggingEvent>();
    /**
     * Queue limit taken from appender.queue.size, else 1024; it is enforced in append, not by the
     * queue itself.
     */
    private static int _queue_size = 1024;
    private static Log4jAppenderConfig config;
    private Thread dispatcher = null;// 分发队列到各个目标并初始化

    public SendMqMsgAppender() {
        config = new Log4jAppenderConfig();
        if (config.getQueueSize() != null) {
            _queue_size = Integer.parseInt(config.getQueueSize());
        }
        // The dispatcher starts only on a Java version that checkVersion accepts; otherwise this
        // appender starts none and append still fills the queue up to its limit.
        if (JavaVersionUtil.checkVersion()) {
            try {
                dispatcher = new Thread(
                        (Runnable) Class.forName(
                                "com.alibaba.rocketmq.client.lcmq.log4j.SendMqMsgDispatcher").newInstance());
            } catch (InstantiationException e) {
                Log4jAppenderUtil.log(e);
            } catch (IllegalAccessException e) {
                Log4jAppenderUtil.log(e);
            } catch (ClassNotFoundException e) {
                Log4jAppenderUtil.log(e);
            }
            dispatcher.start();
        } else {
            Log4jAppenderUtil.log("java运行环境版本不符合，终止日志收集程序的运行！");
        }
    }

    public void close() {
        this.closed = true;
        // 停止分发线程，它随即关闭producer
        if (dispatcher != null) {
            // Interrupting makes the dispatcher's blocking take throw, which shuts down its
            // producer and ends the thread.
            dispatcher.interrupt();
        }
    }

    public boolean requiresLayout() {
        // No layout is applied here: the whole event is sent, and the consumer formats it with its
        // configured pattern.
        return false;
    }

    // 队列大小为0时不限制长度，队列已满时丢弃新的日志
    @Override
    public void append(LoggingEvent event) {
        // Example: with the default 1024 and 1024 events waiting, the new event is dropped.
        if (getEventQueue().size() < _queue_size || _queue_size == 0) {
            getEventQueue().add(event);
        }
    }

    /**
     * @return the eventQueue
     */
    public static LinkedBlockingQueue<LoggingEvent> getEventQueue() {
        return eventQueue;
    }

    /**
     * @param eventQueue the eventQueue to set
     */
    public static void setEventQueue(
            LinkedBlockingQueue<LoggingEvent> eventQueue) {
        SendMqMsgAppender.eventQueue = eventQueue;
    }
}
