/*
 * Sends through ProducerImpl to a broker from BrokerStandIn and checks the results. The send
 * result and the built Message are left in the caller's map, a pull consumer confirms what the
 * broker stored, and QUERY_ID picks the queue on a four-queue topic. A second test runs
 * ComsumerProxy.main against the same broker and checks the consumer offsets it leaves.
 */
package com.alibaba.rocketmq.client.lcmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.client.comsumerproxy.ComsumerProxy;
import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.lcmq.producer.ProducerImpl;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.stub.broker.BrokerStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProducerTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static BrokerStandIn standIn;


    @BeforeClass
    public static void start() throws Exception {
        standIn = BrokerStandIn.startOnFreePorts(folder.newFolder("store"));
        // Four queues, so the routing asserted below can land on a queue other than 0.
        standIn.createTopic("SEND_T", 4);
        ClientSettings.useDatabase("producer");
        // Only the name server is written; every other key falls back to its default.
        ClientSettings.write("mq_client_conf.properties", "mq.namesrvAddr", standIn.getNamesrvAddr());
    }


    @AfterClass
    public static void stop() {
        standIn.shutdown();
    }


    /**
     * queryId and queryType may both be null, as the plain send passes them.
     */
    private static Map<String, Object> message(String key, Object queryId, String queryType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TOPIC", "SEND_T");
        map.put("TAGS", "TagA");
        map.put("MQ_KEY", key);
        map.put("BODY", ("body of " + key).getBytes());
        map.put("QUERY_ID", queryId);
        map.put("QUERY_TYPE", queryType);
        return map;
    }


    @Test
    public void sendsReachTheBrokerRoutedByQueryId() throws Exception {
        ProducerImpl producer = new ProducerImpl();
        // a producer that failed to start is not kept: its send fails, and the next one starts anew
        ClientSettings.write("mq_client_conf.properties", "mq.namesrvAddr", standIn.getNamesrvAddr(),
            "producer.groupName", "DEFAULT_PRODUCER");
        // The send with that group answers SEND_FAIL; the file is then rewritten without the group
        // key for the sends that follow.
        assertEquals(CommonState.SEND_FAIL, producer.sendMsg(message("K-UNSTARTED", null, null)));
        ClientSettings.write("mq_client_conf.properties", "mq.namesrvAddr", standIn.getNamesrvAddr());

        Map<String, Object> plain = message("K-PLAIN", null, null);
        assertEquals("SEND_OK", producer.sendMsg(plain));
        SendResult sent = (SendResult) plain.get("sendResult");
        // Besides sendResult, sendMsg puts the built Message into the map under "message", keyed
        // by MQ_KEY.
        assertEquals("K-PLAIN", ((Message) plain.get("message")).getKeys());

        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("CG_SEND_CHECK");
        consumer.setNamesrvAddr(standIn.getNamesrvAddr());
        consumer.start();
        try {
            // Reads exactly one message at the queue and offset the send result reported.
            MessageExt onBroker = consumer.pull(sent.getMessageQueue(), "*", sent.getQueueOffset(), 1).getMsgFoundList().get(0);
            assertEquals("K-PLAIN", onBroker.getKeys());
            assertEquals("TagA", onBroker.getTags());
            assertEquals("body of K-PLAIN", new String(onBroker.getBody()));
        }
        finally {
            consumer.shutdown();
        }

        // "ab": 97 + 98 = 195, 195 % 4 = 3; 12345: last digit 5, 5 % 4 = 1
        Map<String, Object> byString = message("K-STRING", "ab", "string");
        assertEquals("SEND_OK", producer.sendMsg(byString));
        assertEquals(3, ((SendResult) byString.get("sendResult")).getMessageQueue().getQueueId());
        Map<String, Object> byNumber = message("K-NUMBER", 12345, null);
        assertEquals("SEND_OK", producer.sendMsg(byNumber));
        assertEquals(1, ((SendResult) byNumber.get("sendResult")).getMessageQueue().getQueueId());
    }


    @Test
    public void comsumerProxyResetsQueueZeroOfItsGroup() throws Exception {
        // Queue 0's offset for SDECOCONSUMER is committed at 5 first, so a reset to 0 can be seen;
        // queue 1 is left uncommitted.
        standIn.createTopic("FJXTEST", 2);
        standIn.getBrokerController().getConsumerOffsetManager().commitOffset("SDECOCONSUMER", "FJXTEST", 0, 5);
        // The RocketMQ client reads the name server address from this system property.
        System.setProperty("rocketmq.namesrv.addr", standIn.getNamesrvAddr());
        ComsumerProxy.main(new String[0]);
        // main stores the offset on the broker before it returns
        long offset = 5;
        // Polls the broker for up to 90 tries, 500 ms apart (45 s), until queue 0's offset reads
        // 0.
        for (int tries = 0; tries < 90 && offset != 0; tries++) {
            Thread.sleep(500);
            offset = standIn.getBrokerController().getConsumerOffsetManager().queryOffset("SDECOCONSUMER", "FJXTEST", 0);
        }
        assertEquals(0, offset);
        // Queue 1 still has no committed offset, which queryOffset reports as a negative number.
        assertTrue(standIn.getBrokerController().getConsumerOffsetManager().queryOffset("SDECOCONSUMER", "FJXTEST", 1) < 0);
    }
}
