/*
 * Tests four rules of the log4j appender: the bound on SendMqMsgAppender's static event queue, the
 * lifetime of its dispatcher thread, JavaVersionUtil's version check, and how missing settings are
 * read. The tests share that static queue and the java.version system property. Each test may
 * change the property, and the @After hook restores it. Name order makes the bounded-queue test
 * run while no dispatcher drains the queue.
 */
package com.alibaba.rocketmq.client.lcmq.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.rocketmq.client.lcmq.JavaVersionUtil;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bound test runs first: an appender started later keeps a dispatcher taking from the queue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppenderRulesTest {
    /**
     * JUnit builds a new instance for each test, so this captures the real version before that
     * test changes it.
     */
    private final String javaVersion = System.getProperty("java.version");


    @After
    public void restoreJavaVersion() {
        System.setProperty("java.version", javaVersion);
    }


    /**
     * Appends numbered INFO events e0, e1, ... on the logger "BOUND".
     */
    private static void append(SendMqMsgAppender appender, int events) {
        for (int i = 0; i < events; i++) {
            appender.append(new LoggingEvent(Logger.class.getName(), Logger.getLogger("BOUND"), Level.INFO, "e" + i, null));
        }
    }


    @Test
    public void boundedQueueDropsEventsBeyondItsSize() throws Exception {
        // an old runtime starts no dispatcher, so the events stay in the queue
        System.setProperty("java.version", "1.5.0_22");
        // A fresh unbounded queue, so events left by other code do not count.
        SendMqMsgAppender.setEventQueue(new LinkedBlockingQueue<LoggingEvent>());
        // A size of 3 with five events keeps 3 and drops the last 2.
        AppenderSettings.write("appender.queue.size", "3");
        append(new SendMqMsgAppender(), 5);
        assertEquals(3, SendMqMsgAppender.getEventQueue().size());

        // A size of "0" sets no bound: all five are kept, 3 + 5 = 8, and the queue is cleared
        // afterwards for the later tests.
        AppenderSettings.write("appender.queue.size", "0");
        append(new SendMqMsgAppender(), 5);
        assertEquals(8, SendMqMsgAppender.getEventQueue().size());
        SendMqMsgAppender.getEventQueue().clear();
    }


    /**
     * Counts stack frames in the dispatcher class across all live threads, so a count of 1 means
     * one such frame, not strictly one thread.
     */
    private static int dispatchers() {
        int dispatchers = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                dispatchers += frame.getClassName().equals(SendMqMsgDispatcher.class.getName()) ? 1 : 0;
            }
        }
        return dispatchers;
    }


    @Test
    public void closingTheAppenderStopsItsDispatcher() throws Exception {
        SendMqMsgAppender appender = new SendMqMsgAppender();
        // Waits up to 50 × 100 ms for the new appender's dispatcher to appear, and the same again
        // after close for it to end.
        for (int tries = 0; tries < 50 && dispatchers() == 0; tries++) {
            Thread.sleep(100);
        }
        assertEquals(1, dispatchers());
        appender.close();
        for (int tries = 0; tries < 50 && dispatchers() > 0; tries++) {
            Thread.sleep(100);
        }
        assertEquals(0, dispatchers());
    }


    @Test
    public void javaVersionCheckRefusesOneFourAndOneFive() {
        // Runtimes 1.4 and 1.5 are refused and 17 is accepted.
        System.setProperty("java.version", "1.4.2_19");
        assertFalse(JavaVersionUtil.checkVersion());
        System.setProperty("java.version", "1.5.0_22");
        assertFalse(JavaVersionUtil.checkVersion());
        System.setProperty("java.version", "17.0.15");
        assertTrue(JavaVersionUtil.checkVersion());
    }


    @Test
    public void missingKeyFailsAndTheAppenderStartsWithTheRest() throws Exception {
        // logDir is removed and encoding is set empty; getConfValue must throw for both with a
        // message naming the key.
        AppenderSettings.write("appender.logDir", null, "appender.encoding", "");
        for (String key : new String[] { "appender.logDir", "appender.encoding" }) {
            try {
                Log4jAppenderUtil.getConfValue(key);
                fail(key + " was read");
            }
            catch (RuntimeException expected) {
                assertTrue(expected.getMessage().contains(key));
            }
        }
        // The config still builds: the two missing keys come back null, and the other getters give
        // the defaults asserted below.
        Log4jAppenderConfig config = new Log4jAppenderConfig();
        assertEquals("MQ_LOG4J_APPENDER", config.getTopic());
        assertEquals("3000", config.getTimeOut());
        assertEquals("20", config.getConsumeThreadMax());
        assertNull(config.getLogDir());
        assertNull(config.getPattern());
        assertEquals("1024", config.getQueueSize());
        // The appender itself still constructs with those keys absent.
        assertNotNull(new SendMqMsgAppender());
    }
}
