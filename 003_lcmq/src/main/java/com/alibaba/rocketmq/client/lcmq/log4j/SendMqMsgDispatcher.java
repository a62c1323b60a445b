/*
 * Drains the appender's shared event queue on its own thread and sends each event to RocketMQ one
 * way. run blocks on take and wraps the serialized event in a Message. The message is tagged with
 * the logger name and keyed with an application name derived once from the class's jar path. It is
 * then sent with the lazily built producer from GetInstance. An interrupt, as sent by the
 * appender's close, shuts the producer down and ends the thread; other exceptions are logged and
 * the loop goes on. The producer, topic and application name are static and shared by every
 * dispatcher instance.
 */
package com.alibaba.rocketmq.client.lcmq.log4j;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.remoting.exception.RemotingException;

import org.apache.log4j.spi.LoggingEvent;

public class SendMqMsgDispatcher implements Runnable {
    private static DefaultMQProducer _appenderProduce = null;
    private static String _topic = null;

    // 获取应用名称
    private static String _serverName = null;
    private static Log4jAppenderConfig config;

    public SendMqMsgDispatcher() {
        // Each new dispatcher replaces the static config that GetInstance reads.
        config = new Log4jAppenderConfig();
    }

    public void run() {
        while (true) {
            try {
                while (true) {
                    LoggingEvent event = SendMqMsgAppender.getEventQueue().take();

                    Message msg = new Message();
                    msg.setTags(event.getLoggerName());
                    // 从类文件所在路径中解析应用名称
                    if (_serverName == null) {
                        // Example: a path of file:/srv/app/webapps/shop/WEB-INF/lib/x.jar!/...
                        // gives 8 segments before the !, and index 4 is shop; with SN=prod the
                        // name becomes prod-shop.
                        String[] paths = SendMqMsgAppender.class.getResource(
                                "SendMqMsgAppender.class").getPath().split("!")[0].split("/");
                        // A path with fewer than four segments throws here; the outer catch logs
                        // it, the event is lost, and the next event tries again.
                        String warName = paths[(paths.length - 4)];
                        // 若设置了系统属性SN，则以其作为应用名称的前缀
                        if (System.getProperty("SN") == null) {
                            _serverName = warName;
                        } else {
                            StringBuffer sp = new StringBuffer(
                                    System.getProperty("SN"));
                            sp.append("-");
                            sp.append(paths[(paths.length - 4)]);
                            _serverName = sp.toString();
                        }
                    }
                    // 应用名称已知后再创建producer，实例名称才能取用它；主题由它读取
                    DefaultMQProducer produce = GetInstance();
                    msg.setTopic(_topic);
                    // The key becomes part of the consumer's file name.
                    msg.setKeys(_serverName);
                    msg.setBody(Log4jAppenderUtil.toBytes(event));
                    try {
                        // 单向发送，不等待应答
                        produce.sendOneway(msg);
                    } catch (MQClientException e) {
                        Log4jAppenderUtil.log(e);
                    } catch (RemotingException e) {
                        Log4jAppenderUtil.log(e);
                    } catch (InterruptedException e) {
                        Log4jAppenderUtil.log(e);
                        Thread.currentThread().interrupt();// 保留中断，appender关闭时由take结束分发
                    }
                }
            } catch (InterruptedException e) {
                // appender已关闭：停止分发并关闭producer
                synchronized (SendMqMsgDispatcher.class) {
                    if (_appenderProduce != null) {
                        _appenderProduce.shutdown();
                        _appenderProduce = null;
                    }
                }
                return;
            } catch (Exception e) {
                // 任何异常都不能停止日志收集工作，只记录错误日志
                Log4jAppenderUtil.log(e);
            }
        }
    }

    /**
     * 根据config信息创建并返回producer对象
     */
    public static synchronized DefaultMQProducer GetInstance() {
        if (_appenderProduce == null) {
            Log4jAppenderUtil.log("_instance == null ");
            try {
                _topic = config.getTopic();
                // 根据配置文件设置最大可发送消息大小
                String maxMessageSize = config.getMaxMessageSize();
                _appenderProduce = new DefaultMQProducer(
                        config.getGroupName());
                _appenderProduce.setNamesrvAddr(config.getNameSrvAddr());
                _appenderProduce.setSendMsgTimeout(Integer.valueOf(config.getTimeOut()));
                // 设置producer实例名称
                String instanceName = null;
                if (_serverName == null || _serverName.equals("")) {
                    instanceName = Long.toString(System.currentTimeMillis());
                } else {
                    instanceName = "LOG_" + _serverName;
                }
                Log4jAppenderUtil.log("loadProducer.instanceName ======== "
                        + instanceName);
                _appenderProduce.setInstanceName(instanceName);
                // Without appender.maxMessageSize the limit is 0x20000, that is 131072 bytes.
                _appenderProduce.setMaxMessageSize(maxMessageSize == null ? 0x20000
                        : Integer.parseInt(maxMessageSize));
                _appenderProduce.start();
                Log4jAppenderUtil.log("GetInstance end");
            } catch (MQClientException e) {
                Log4jAppenderUtil.log("Producer start error:" + e);
                _appenderProduce = null;// 下次再创建
            }
        }
        return _appenderProduce;
    }
}
