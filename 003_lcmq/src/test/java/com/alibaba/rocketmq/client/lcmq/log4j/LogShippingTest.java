package com.alibaba.rocketmq.client.lcmq.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.stub.broker.BrokerStandIn;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogShippingTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static BrokerStandIn standIn;
    private static SendMqMsgAppender appender;
    private static File logDir;


    @BeforeClass
    public static void start() throws Exception {
        standIn = BrokerStandIn.startOnFreePorts(folder.newFolder("store"));
        standIn.createTopic("MQ_LOG4J_APPENDER", 2);
        logDir = folder.newFolder("flushlog");
        AppenderSettings.write("appender.namesrvAddr", standIn.getNamesrvAddr(), "appender.logDir", logDir.getPath() + "/");
        appender = new SendMqMsgAppender();
    }


    @AfterClass
    public static void stop() {
        standIn.shutdown();
    }


    private static Logger shipping(String name) {
        Logger logger = Logger.getLogger(name);
        logger.addAppender(appender);
        logger.setLevel(Level.DEBUG);
        return logger;
    }


    @Test
    public void eventsArriveTaggedAndKeyedAndDecodeBack() throws Exception {
        shipping("SHIP-A").warn("shipped over MQ");
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("SHIP_CHECK");
        consumer.setNamesrvAddr(standIn.getNamesrvAddr());
        consumer.start();
        try {
            MessageExt shipped = null;
            for (int tries = 0; shipped == null && tries < 50; tries++) {
                Thread.sleep(200);
                for (MessageQueue mq : consumer.fetchSubscribeMessageQueues("MQ_LOG4J_APPENDER")) {
                    PullResult result = consumer.pull(mq, "SHIP-A", 0, 32);
                    if (result.getMsgFoundList() != null) {
                        shipped = result.getMsgFoundList().get(0);
                    }
                }
            }
            assertEquals("SHIP-A", shipped.getTags());
            // the application name: the fourth folder up from the appender's class (its module here)
            assertEquals("client", shipped.getKeys());
            LoggingEvent event = (LoggingEvent) Log4jAppenderUtil.toObject(shipped.getBody());
            assertEquals("shipped over MQ", event.getRenderedMessage());
            assertEquals(Level.WARN, event.getLevel());
            assertEquals("SHIP-A", event.getLoggerName());
        }
        finally {
            consumer.shutdown();
        }
    }


    @Test
    public void flushLogConsumerWritesOneFilePerLogger() throws Exception {
        FlushLogConsumer.main(new String[0]);
        // it consumes from the end of the queues once they are assigned to it
        Thread.sleep(3000);
        shipping("FLUSH-ONE").info("first logger");
        shipping("FLUSH-TWO").error("second logger");

        File day = new File(logDir, new SimpleDateFormat("yyyyMMdd").format(new Date()));
        for (int tries = 0; tries < 100 && (day.list() == null || day.list().length < 2); tries++) {
            Thread.sleep(200);
        }
        String[] files = day.list();
        assertEquals(2, files.length);
        for (String file : files) {
            String text = MixAll.file2String(new File(day, file));
            if (file.endsWith("-client-FLUSH-ONE.log")) {
                assertTrue(text, text.endsWith(" INFO  [FLUSH-ONE] first logger\n"));
            }
            else {
                assertTrue(file, file.endsWith("-client-FLUSH-TWO.log"));
                assertTrue(text, text.endsWith(" ERROR [FLUSH-TWO] second logger\n"));
            }
        }
    }
}
