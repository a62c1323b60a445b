/*
 * Tests the producer's failure records, starting with no broker reachable. Sends that cannot reach
 * a broker still answer SEND_SUCCESS but become database records and alarm files. sendLogMsg
 * replays the records in order, and once a broker is started mid-test the replay delivers them.
 * The records are read straight from MQ_PRODUCER_EXCEPTION_MSG through JDBC, and warnings are
 * collected by an adapter registered once for the class. Because the alarm folder and the warning
 * list grow across tests, each check compares against a count taken just before it.
 */
package com.alibaba.rocketmq.client.lcmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHException;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.warning.ExceptionWarning;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.warning.IWarningAdapter;
import com.alibaba.rocketmq.client.lcmq.producer.ProducerExecute;
import com.alibaba.rocketmq.client.lcmq.producer.ProducerImpl;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.stub.broker.BrokerStandIn;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The producer's failure records: kept while no broker is reachable, replayed once it is back.
 */
public class FailureRecordsTest {
    /**
     * Holds the alarm folder and, later, the broker store of the broker started mid-test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled by the adapter registered in configure; checks compare its size before and after a
     * step.
     */
    private static final List<EHException> warnings = new ArrayList<EHException>();
    private static String namesrv;
    private static File warnDir;
    private static BrokerStandIn standIn;


    @BeforeClass
    public static void configure() throws Exception {
        // Nothing listens on this free port until the test starts a broker with this address, so
        // the early sends cannot reach a broker.
        namesrv = "127.0.0.1:" + BrokerStandIn.freePort();
        warnDir = folder.newFolder("warn");
        ClientSettings.useDatabase("failures");
        ClientSettings.write("mq_client_conf.properties", "mq.namesrvAddr", namesrv, "exception.handling.enable",
            "true", "monitor.file.path", warnDir.getPath());
        // Registered once for the whole class; init does nothing, and each warning sent is
        // appended to the shared list.
        ExceptionWarning.registerAdapter(new IWarningAdapter() {
            public void init() {
            }


            public void sendMsg(EHException exception) {
                warnings.add(exception);
            }
        });
    }


    @AfterClass
    public static void stop() {
        if (standIn != null) {
            standIn.shutdown();
        }
    }


    /**
     * QUERY_ID 7 decides the queue on a four-queue topic; the tests remove it where no order id is
     * wanted.
     */
    private static Map<String, Object> message(String topic, String key, String body) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TOPIC", topic);
        map.put("TAGS", "TagA");
        map.put("MQ_KEY", key);
        map.put("BODY", body.getBytes());
        map.put("QUERY_ID", 7);
        return map;
    }


    /**
     * Repeat status, count, dead flag, queue, of each producer record of the key in order.
     */
    private static List<String> records(String key) throws Exception {
        List<String> records = new ArrayList<String>();
        // Opens the database whose URL is in the system property mq.exception.db.url, as user "sa"
        // with an empty password.
        Connection connection = DriverManager.getConnection(System.getProperty("mq.exception.db.url"), "sa", "");
        try {
            // ORDER BY SEQ returns the key's records in the order they were created.
            ResultSet rows = connection.createStatement().executeQuery("SELECT REPEAT_STATUS, REPEAT_COUNT, DEAD_MSG, "
                    + "QUEUE_NUM, SUCCESS_TIME, MGS_ID FROM MQ_PRODUCER_EXCEPTION_MSG WHERE MSG_KEY = '" + key + "' ORDER BY SEQ");
            while (rows.next()) {
                // Each row becomes six fields: status, try count, dead flag, queue, whether
                // SUCCESS_TIME is non-empty and whether MGS_ID is set. For example,
                // "0,2,1,null,false,false" is an unsent record tried twice, marked dead, with no
                // queue, no send time and no message id.
                records.add(rows.getString(1) + "," + rows.getInt(2) + "," + rows.getString(3) + "," + rows.getString(4)
                        + "," + (rows.getString(5).length() > 0) + "," + (rows.getString(6) != null));
            }
        }
        finally {
            connection.close();
        }
        return records;
    }


    @Test
    public void recordsAreKeptWhileNoBrokerAndReplayedInOrderOnceItIsBack() throws Exception {
        ProducerImpl producer = new ProducerImpl();
        int alarms = warnDir.list().length;
        Map<String, Object> first = message("REC_T", "K-REC", "first");
        // No broker answers, yet the call reports SEND_SUCCESS because the message is kept as a
        // record; no sendResult is stored.
        assertEquals(CommonState.SEND_SUCCESS, producer.sendMsg(first));
        assertNull(first.get("sendResult"));
        // Exactly one new alarm file, and every file in the folder ends in ".log".
        assertEquals(alarms + 1, warnDir.list().length);
        for (String alarm : warnDir.list()) {
            assertTrue(alarm, alarm.endsWith(".log"));
        }

        // a record without an order id, kept behind the first
        Map<String, Object> noOrderId = message("REC_N", "K-NOID", "no order id");
        noOrderId.remove("QUERY_ID");
        assertEquals(CommonState.SEND_SUCCESS, producer.sendMsg(noOrderId));

        Map<String, Object> tries = new HashMap<String, Object>();
        tries.put("retryNum", 2);
        tries.put("sendInteval", 10);
        int warned = warnings.size();
        // K-REC fails both tries and is marked dead with count 2. K-NOID is not tried at all;
        // later it shows a count of 1. A single warning is added for this failed replay.
        assertEquals(CommonState.SEND_FAIL, producer.sendLogMsg(tries));
        assertEquals("[0,2,1,null,false,false]", records("K-REC").toString());
        assertEquals(warned + 1, warnings.size());

        Properties settings = new Properties();
        settings.setProperty("namesrvAddr", namesrv);
        settings.setProperty("listenPort", String.valueOf(BrokerStandIn.freePort()));
        settings.setProperty("storePathRootDir", folder.newFolder("store").getPath());
        // The broker registers with the address the producer was given from the start.
        standIn = new BrokerStandIn(settings);
        standIn.start();
        // Four queues for REC_T make the routing by QUERY_ID visible; REC_N has only queue 0.
        standIn.createTopic("REC_T", 4);
        standIn.createTopic("REC_N", 1);

        Map<String, Object> second = message("REC_T", "K-REC", "second");
        // With the broker up this send is still kept as a record, the second K-REC row below, and
        // the replay sends it after the first.
        assertEquals(CommonState.SEND_SUCCESS, producer.sendMsg(second));
        assertNull(second.get("sendResult"));
        // An empty map leaves the number of tries and the interval to the producer's own values.
        assertEquals(CommonState.SEND_OK, producer.sendLogMsg(new HashMap<String, Object>()));
        // QUERY_ID 7 over 4 queues: queue 3
        assertEquals("[1,3,1,3,true,true, 1,1,0,3,true,true]", records("K-REC").toString());

        // Pulls queue 3 from offset 0 to confirm that both bodies arrived, in record order.
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("CG_REC_CHECK");
        consumer.setNamesrvAddr(namesrv);
        consumer.start();
        try {
            List<String> bodies = new ArrayList<String>();
            for (MessageExt msg : consumer.pull(new MessageQueue("REC_T", standIn.getBrokerController().getBrokerConfig()
                .getBrokerName(), 3), "*", 0, 32).getMsgFoundList()) {
                bodies.add(new String(msg.getBody()));
            }
            assertEquals("[first, second]", bodies.toString());
        }
        finally {
            consumer.shutdown();
        }
        assertEquals("[1,1,0,0,true,true]", records("K-NOID").toString());

        // a record that fails after one that is sent is marked dead and warned
        new ProducerExecute().saveMsg(new Message("REC_N", "TagA", "K-SAVED", "saved".getBytes()));
        assertEquals(CommonState.SEND_SUCCESS, producer.sendMsg(message("BAD TOPIC", "K-BAD", "bad")));
        tries.put("retryNum", 1);
        warned = warnings.size();
        // One try each: K-SAVED goes out, K-BAD fails and is marked dead, and one warning is
        // added.
        assertEquals(CommonState.SEND_FAIL, producer.sendLogMsg(tries));
        assertEquals("[1,1,0,0,true,true]", records("K-SAVED").toString());
        assertEquals("[0,1,1,null,false,false]", records("K-BAD").toString());
        assertEquals(warned + 1, warnings.size());
    }


    @Test
    public void aFailedStoreIsWarned() {
        StringBuilder topic = new StringBuilder();
        // A topic of at least 600 characters, so storing its record fails.
        while (topic.length() < 600) {
            topic.append("LONG TOPIC ");
        }
        int warned = warnings.size();
        Map<String, Object> message = message(topic.toString(), "K-LONG", "too long");
        assertEquals(CommonState.SEND_FAIL, new ProducerImpl().sendMsg(message));
        // the exception's text, which names the topic, is cut to 500 characters
        assertEquals(10 + 500, ((String) message.get("causeInfo")).indexOf(", time is : "));
        assertEquals(warned + 1, warnings.size());
        assertNotNull(warnings.get(warned).getMessage());
        // The warning carries exception code "01" and a non-null message.
        assertEquals("01", warnings.get(warned).getMQExceptionCode());
    }
}
