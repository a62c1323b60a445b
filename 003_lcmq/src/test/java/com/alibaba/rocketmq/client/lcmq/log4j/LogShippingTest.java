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
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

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


    /**
     * log4j keeps one copy of an appender that is already attached, so calling this again for the
     * same name still ships each event once; the burst loop does so twenty times per logger.
     */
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
            // Polls up to 50 times, 200 ms apart, so about ten seconds, reading each queue from
            // offset 0 with the logger name as the tag filter.
            for (int tries = 0; shipped == null && tries < 50; tries++) {
                Thread.sleep(200);
                // Both queues are read because the event may land on either of the topic's two
                // queues.
                for (MessageQueue mq : consumer.fetchSubscribeMessageQueues("MQ_LOG4J_APPENDER")) {
                    PullResult result = consumer.pull(mq, "SHIP-A", 0, 32);
                    // A queue with no matching message gives no found list.
                    if (result.getMsgFoundList() != null) {
                        shipped = result.getMsgFoundList().get(0);
                    }
                }
            }
            assertEquals("SHIP-A", shipped.getTags());
            // the application name: the fourth folder up from the appender's class (its module here)
            assertEquals("client", shipped.getKeys());
            // The body is the serialized LoggingEvent, so decoding it gives back the message, the
            // level and the logger name.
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
    public void flushLogConsumerWritesOneFilePerLoggerAndEachEventOnItsOwnLine() throws Exception {
        shipping("FLUSH-ONE").info("first logger");
        shipping("FLUSH-TWO").error("second logger");
        // a burst of three new loggers, their events interleaved
        for (int i = 0; i < 20; i++) {
            // Three loggers times twenty rounds makes 60 debug events, twenty for each file.
            for (char burst = 'A'; burst <= 'C'; burst++) {
                shipping("FLUSH-BURST-" + burst).debug("event " + i);
            }
        }
        // a new group starts at offset 0 of a fresh queue: the consumer takes all of them at once
        while (!SendMqMsgAppender.getEventQueue().isEmpty()) {
            Thread.sleep(100);
        }
        // A margin after the queue drains, before the consumer starts reading.
        Thread.sleep(1000);
        // a file of the day already written, as after a restart: the consumer appends to it
        File day = new File(logDir, new SimpleDateFormat("yyyyMMdd").format(new Date()));
        day.mkdirs();
        MixAll.string2File("written before the restart\n", new File(day, InetAddress.getByName("127.0.0.1").getHostName()
                + "-client-FLUSH-ONE.log").getPath());
        FlushLogConsumer.main(new String[0]);

        FilenameFilter flushed = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.contains("-client-FLUSH-");
            }
        };
        // Waits up to 100 tries of 200 ms for five files: FLUSH-ONE, FLUSH-TWO and the three
        // bursts. The second after that lets the last writes finish.
        for (int tries = 0; tries < 100 && (day.list(flushed) == null || day.list(flushed).length < 5); tries++) {
            Thread.sleep(200);
        }
        Thread.sleep(1000);
        String[] files = day.list(flushed);
        assertEquals(5, files.length);
        for (String file : files) {
            String text = MixAll.file2String(new File(day, file));
            if (file.endsWith("-client-FLUSH-ONE.log")) {
                assertTrue(text, text.startsWith("written before the restart\n"));
                // Each line is a timestamp, the level padded to five characters, the logger name
                // in brackets and the message, so INFO is followed by two spaces.
                assertTrue(text, text.endsWith(" INFO  [FLUSH-ONE] first logger\n"));
            }
            else if (file.endsWith("-client-FLUSH-TWO.log")) {
                assertTrue(text, text.endsWith(" ERROR [FLUSH-TWO] second logger\n"));
            }
            else {
                assertTrue(file, file.matches(".*-client-FLUSH-BURST-[ABC]\\.log"));
                String[] lines = text.split("\n");
                Set<String> events = new TreeSet<String>();
                for (String line : lines) {
                    assertTrue(text, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d DEBUG \\[FLUSH-BURST-[ABC]\\] event \\d+"));
                    // Twenty lines holding twenty distinct event numbers mean that no event was
                    // lost or written twice.
                    events.add(line.substring(line.indexOf("event")));
                }
                assertEquals(text, 20, lines.length);
                assertEquals(20, events.size());
            }
        }
    }
}
