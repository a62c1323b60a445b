/*
 * Runs one ConsumerImpl end to end against a broker from BrokerStandIn. The setup writes the
 * client properties and starts a plain producer, and each test sends messages and then waits on
 * the deal calls listed in FirstDeal.seen and on the per-key record counts. The tests share static
 * state: the consumer, the broker store, FirstDeal.seen and the record database. Each test
 * therefore builds on the one before it: the replay test expects the records the consume test
 * left, and the shutdown test stops that same consumer.
 */
package com.alibaba.rocketmq.client.lcmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.client.lcmq.ClientSettings.FirstDeal;
import com.alibaba.rocketmq.client.lcmq.consumer.ConsumerImpl;
import com.alibaba.rocketmq.client.lcmq.consumer.SecretConsumerImpl;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.stub.broker.BrokerStandIn;

import java.io.File;
import java.util.HashMap;
import java.util.Map;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The configured consumer, from consume to replay, restart and secret bodies; its methods run in
 * name order on one consumer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsumerTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static BrokerStandIn standIn;
    private static DefaultMQProducer producer;
    private static File warnDir;
    /**
     * Built when the class loads but started only by the first test; the replay and shutdown tests
     * reuse this instance.
     */
    private static ConsumerImpl consumer = new ConsumerImpl();


    @BeforeClass
    public static void start() throws Exception {
        standIn = BrokerStandIn.startOnFreePorts(folder.newFolder("store"));
        // One queue per topic keeps messages in send order, which the exact seen lists asserted
        // below depend on.
        standIn.createTopic("CONSUME_T", 1);
        standIn.createTopic("CONSUME_T2", 1);
        warnDir = folder.newFolder("warn");
        ClientSettings.useDatabase("consumer");
        // CONSUME_T2 starts with no deal, so the first test can show that its message waits until
        // a deal is configured.
        configure(null);
        producer = new DefaultMQProducer("PG_CLIENT_TEST");
        producer.setNamesrvAddr(standIn.getNamesrvAddr());
        producer.start();
    }


    /**
     * CONSUME_T2 is subscribed with the given deal class, none when null.
     */
    private static void configure(String secondTopicDeal) throws Exception {
        String settings = ClientSettings.class.getName();
        // The two deal classes for CONSUME_T are joined by "||" and run in that order, as the
        // expected lists show. In those lists deal1 reports the body with "+hooked" and deal2
        // reports it plain. Failure recording is switched on, and alarm files go to warnDir.
        // Calling this again while the consumer runs is how the first test adds a deal to
        // CONSUME_T2.
        ClientSettings.write("mq_client_conf.properties", "mq.namesrvAddr", standIn.getNamesrvAddr(),
            "consumer.groupName", "CG_CLIENT", "consumer.subscribeTopic", "CONSUME_T||CONSUME_T2",
            "consumer.subscribeTags.CONSUME_T", "*", "consumer.HookObject.CONSUME_T", settings + "$MarkingHook",
            "consumer.dealObject.CONSUME_T", settings + "$FirstDeal||" + settings + "$SecondDeal",
            "consumer.subscribeTags.CONSUME_T2", "*", "consumer.dealObject.CONSUME_T2", secondTopicDeal,
            "exception.handling.enable", "true", "monitor.file.path", warnDir.getPath());
    }


    @AfterClass
    public static void stop() {
        producer.shutdown();
        standIn.shutdown();
    }


    private static void startConsumer(ConsumerImpl impl) throws Exception {
        // GetInstance starts the consumer from the properties written above.
        impl.GetInstance();
        // The group shows up on the broker once the consumer has registered, which happens before
        // it owns any queue.
        assertTrue(ClientSettings.waitFor(() -> standIn.getBrokerController().getConsumerManager()
            .getConsumerGroupInfo("CG_CLIENT") != null));
        // its queue is taken at its first rebalance, right after start
        Thread.sleep(2000);
    }


    private static void send(String key, String body, String clientId) throws Exception {
        send("CONSUME_T", key, body, clientId);
    }


    private static void send(String topic, String key, String body, String clientId) throws Exception {
        Message msg = new Message(topic, "TagA", key, body.getBytes());
        // Only the secret-body send sets client_id; plain sends leave the property off.
        if (clientId != null) {
            msg.putUserProperty("client_id", clientId);
        }
        // Synchronous send: it returns after the broker has accepted the message.
        producer.send(msg);
    }


    @Test
    public void consumeRunsTheHookThenEveryDealAndRecordsFailures() throws Exception {
        startConsumer(consumer);
        send("K1", "ok-1", null);
        send("K2", "fail-2", null);
        // Two messages, each passed through two deals, give four entries.
        assertTrue(ClientSettings.waitFor(() -> FirstDeal.seen.size() == 4));
        assertEquals("[deal1:ok-1+hooked, deal2:ok-1, deal1:fail-2+hooked, deal2:fail-2]", FirstDeal.seen.toString());
        // K1 passed every deal and leaves no record; K2's failing body leaves one record and
        // exactly one alarm file.
        assertEquals(0, ClientSettings.consumerRecords("K1"));
        assertEquals(1, ClientSettings.consumerRecords("K2"));
        assertEquals(1, warnDir.list().length);

        // a key with a pending record is recorded without reaching the deals
        send("K2", "ok-3", null);
        // The count rising to 2 while seen stays at 4 shows the second K2 message was recorded
        // without any deal running.
        assertTrue(ClientSettings.waitFor(() -> ClientSettings.consumerRecords("K2") == 2));
        assertEquals(4, FirstDeal.seen.size());

        // a deal that throws fails the message, and the next deal still runs
        send("K7", "throw-7", null);
        // The throwing deal still leaves a record, and the assertion after it shows deal2 ran for
        // the same message.
        assertTrue(ClientSettings.waitFor(() -> ClientSettings.consumerRecords("K7") == 1));
        assertTrue(FirstDeal.seen.contains("deal2:throw-7"));

        // a topic without deals keeps its message until they are set
        send("CONSUME_T2", "K8", "late-8", null);
        // A fixed wait, because the assertion checks that something did not happen.
        Thread.sleep(2000);
        assertFalse(FirstDeal.seen.contains("deal1:late-8"));
        // The settings are rewritten while the consumer runs, and the waiting message is then
        // delivered without a restart.
        configure(FirstDeal.class.getName());
        assertTrue(ClientSettings.waitFor(() -> FirstDeal.seen.contains("deal1:late-8")));
    }


    @Test
    public void replayRunsTheRecordsThroughTheDealsAndMarksThemReplayed() throws Exception {
        // Cleared so that the list asserted below holds only the replay's calls.
        FirstDeal.seen.clear();
        // the first record fails its first try only
        FirstDeal.failuresLeft = 1;
        // Two tries per record, 10 ms apart.
        Map<String, Object> tries = new HashMap<String, Object>();
        tries.put("sendInteval", 10);
        tries.put("retryNum", 2);
        // the record of a throwing deal fails both its tries and is kept
        assertEquals(CommonState.SEND_FAIL, consumer.sendLogMsg(tries));
        assertEquals("[deal1:fail-2, deal2:fail-2, deal1:fail-2, deal2:fail-2, deal1:ok-3, deal2:ok-3, "
                + "deal1:throw-7, deal2:throw-7, deal1:throw-7, deal2:throw-7]", FirstDeal.seen.toString());
        // Both K2 records were replayed successfully and are gone; the K7 record stays.
        assertEquals(0, ClientSettings.consumerRecords("K2"));
        assertEquals(1, ClientSettings.consumerRecords("K7"));
    }


    @Test
    public void shutdownStopsItTheNextStartsANewOneAndSecretBodiesAreDecrypted() throws Exception {
        // Stops the shared consumer; the wait below holds until the broker has dropped the group.
        consumer.getShutDown();
        assertTrue(ClientSettings.waitFor(() -> standIn.getBrokerController().getConsumerManager()
            .getConsumerGroupInfo("CG_CLIENT") == null));
        FirstDeal.seen.clear();
        send("K4", "ok-4", null);
        // Sent while no consumer runs, so it must not reach any deal.
        Thread.sleep(1000);
        assertFalse(FirstDeal.seen.contains("deal2:ok-4"));

        // A new instance picks up ok-4, which was stored while no consumer ran.
        startConsumer(new ConsumerImpl());
        assertTrue(ClientSettings.waitFor(() -> FirstDeal.seen.contains("deal2:ok-4")));

        // Only constructed here; the assertions below expect the encrypted K5 body to reach deal1
        // as plain text.
        new SecretConsumerImpl();
        send("K5", ClientSettings.encrypt("secret body", "example-secret"), "example-client");
        send("K6", "plain-6", null);
        // K6 is sent after K5 on the single queue, so once plain-6 is seen K5 has already been
        // consumed and needs no wait of its own.
        assertTrue(ClientSettings.waitFor(() -> FirstDeal.seen.contains("deal2:plain-6")));
        assertTrue(FirstDeal.seen.toString(), FirstDeal.seen.contains("deal1:secret body+hooked"));
    }
}
