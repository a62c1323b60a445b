/*
 * Runs the batch consumer against a broker started on free ports and sends through a plain
 * producer. start points failure records at an in-memory database, writes client settings, starts
 * the producer and consumer, and waits until the broker knows consumer group CG_BATCH. In the
 * settings, BATCH_T goes to BatchDeal in batches of at most two, and BATCH_T2 has no deal until
 * configure names one. The single test polls BatchDeal's shared batches through seen(). It checks
 * batch size and order, per-message failure records for a failing batch, decryption of secret
 * bodies, recording of a throwing batch, and delivery to BATCH_T2 held back until a deal is set.
 */
package com.alibaba.rocketmq.client.lcmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.client.lcmq.ClientSettings.BatchDeal;
import com.alibaba.rocketmq.client.lcmq.consumer.BatchConsumerImpl;
import com.alibaba.rocketmq.client.lcmq.consumer.SecretBatchConsumerImpl;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.stub.broker.BrokerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchConsumerTest {
    /**
     * Holds the broker's store and doubles as the monitor file path in the settings.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static BrokerStandIn standIn;
    private static DefaultMQProducer producer;


    @BeforeClass
    public static void start() throws Exception {
        standIn = BrokerStandIn.startOnFreePorts(folder.newFolder("store"));
        standIn.createTopic("BATCH_T", 1);
        standIn.createTopic("BATCH_T2", 1);
        // Must come before the consumer starts, so failure records go to the in-memory database
        // "batch".
        ClientSettings.useDatabase("batch");
        // null leaves BATCH_T2's deal key out of the settings.
        configure(null);
        producer = new DefaultMQProducer("PG_BATCH_TEST");
        producer.setNamesrvAddr(standIn.getNamesrvAddr());
        producer.start();
        // Created only after the settings file is written, since the consumer reads it.
        new BatchConsumerImpl().GetInstance();
        // Polls for up to 30 s until the broker has registered the group.
        assertTrue(ClientSettings.waitFor(() -> standIn.getBrokerController().getConsumerManager()
            .getConsumerGroupInfo("CG_BATCH") != null));
        Thread.sleep(2000);
    }


    /**
     * BATCH_T2 is subscribed with the given deal class, none when null.
     */
    private static void configure(String secondTopicDeal) throws Exception {
        // maxSize "2" bounds each batch, which seen() checks; "||" joins the two subscribed
        // topics.
        ClientSettings.write("mq_client_conf.properties", "mq.namesrvAddr", standIn.getNamesrvAddr(),
            "consumer.groupName", "CG_BATCH", "consumer.maxSize", "2", "consumer.subscribeTopic", "BATCH_T||BATCH_T2",
            "consumer.subscribeTags.BATCH_T", "*", "consumer.dealObject.BATCH_T", BatchDeal.class.getName(),
            "consumer.subscribeTags.BATCH_T2", "*", "consumer.dealObject.BATCH_T2", secondTopicDeal,
            "exception.handling.enable", "true", "monitor.file.path", folder.getRoot().getPath());
    }


    @AfterClass
    public static void stop() {
        producer.shutdown();
        standIn.shutdown();
    }


    private static List<String> seen() {
        List<String> seen = new ArrayList<String>();
        // Copies the synchronized list before iterating, because consumer threads may append to it
        // meanwhile.
        for (List<String> batch : new ArrayList<List<String>>(BatchDeal.batches)) {
            assertTrue(batch.toString(), batch.size() <= 2);
            seen.addAll(batch);
        }
        return seen;
    }


    private static void send(String body) throws Exception {
        // The body doubles as the message key, which is what consumerRecords looks up.
        producer.send(new Message("BATCH_T", "TagA", body, body.getBytes()));
    }


    @Test
    public void batchesOfAtMostMaxSizeAndFailingBatchesRecordedMessageByMessage() throws Exception {
        for (String body : new String[] { "b1", "b2", "b3", "fail-4", "b5" }) {
            send(body);
        }
        assertTrue(ClientSettings.waitFor(() -> seen().size() == 5));
        // One queue keeps the send order across batches.
        assertEquals("[b1, b2, b3, fail-4, b5]", seen().toString());
        for (List<String> batch : BatchDeal.batches) {
            for (String body : batch) {
                // Only bodies sharing a batch with fail-4 have a record, one each: if the batch is
                // [fail-4, b5], both keys count 1 while b1 to b3 count 0.
                assertEquals(body + " in " + batch, batch.contains("fail-4") ? 1 : 0, ClientSettings.consumerRecords(body));
            }
        }

        // a secret batch consumer decrypts bodies that carry a client_id
        new SecretBatchConsumerImpl();
        // The body is the hex text of the AES bytes; seen() must hold the plain text, "secret 6".
        Message secret = new Message("BATCH_T", "TagA", "s6", ClientSettings.encrypt("secret 6", "example-secret").getBytes());
        secret.putUserProperty("client_id", "example-client");
        producer.send(secret);
        assertTrue(ClientSettings.waitFor(() -> seen().contains("secret 6")));

        // a batch whose deal throws is recorded
        send("throw-7");
        // A deal that throws leaves one record under the message's key.
        assertTrue(ClientSettings.waitFor(() -> ClientSettings.consumerRecords("throw-7") == 1));

        // a topic without deals keeps its batch until they are set
        producer.send(new Message("BATCH_T2", "TagA", "late-8", "late-8".getBytes()));
        Thread.sleep(2000);
        // With no deal named for BATCH_T2, late-8 is still undelivered after 2 s.
        assertFalse(seen().contains("late-8"));
        // Rewriting the settings with a deal lets the held message through.
        configure(BatchDeal.class.getName());
        assertTrue(ClientSettings.waitFor(() -> seen().contains("late-8")));
    }
}
