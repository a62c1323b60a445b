/*
 * Checks that one send and one consumed message are each posted to a remote log server that is
 * started only after the posts were first attempted. The setup points the client at the broker and
 * points mq_log_queue.properties at a free local port where nothing listens. The test then
 * produces and consumes one message on LOG_T, starts LogServerStandIn on that port, and expects
 * exactly two posts that carry the send's message id and key.
 */
package com.alibaba.rocketmq.client.lcmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.lcmq.consumer.ConsumerImpl;
import com.alibaba.rocketmq.client.lcmq.producer.ProducerImpl;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.stub.broker.BrokerStandIn;
import com.lc.mq.stub.logserver.LogServerStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Remote logs: each send and each consumed message posted to the log server, which is not up yet
 * when the first posts fail.
 */
public class RemoteLogTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static BrokerStandIn standIn;
    private static LogServerStandIn logServer;
    private static int logPort;


    @BeforeClass
    public static void start() throws Exception {
        standIn = BrokerStandIn.startOnFreePorts(folder.newFolder("store"));
        standIn.createTopic("LOG_T", 1);
        ClientSettings.useDatabase("remote");
        // LOG_T has only SecondDeal as its deal, so the test waits for "deal2:logged".
        ClientSettings.write("mq_client_conf.properties", "mq.namesrvAddr", standIn.getNamesrvAddr(),
            "consumer.groupName", "CG_LOG", "consumer.subscribeTopic", "LOG_T", "consumer.subscribeTags.LOG_T", "*",
            "consumer.dealObject.LOG_T", ClientSettings.SecondDeal.class.getName());
        // below the ephemeral range: the client's failing connects must not take this port themselves
        for (logPort = 20000 + new Random().nextInt(10000); !free(logPort); logPort++) {
        }
        String server = "http://127.0.0.1:" + logPort;
        // Both the send log and the push log post to the same server, with the remote store
        // selected.
        ClientSettings.write("mq_log_queue.properties", "log.queue.store", "remote", "log.queue.store.remote.send.url",
            server + "/send", "log.queue.store.remote.push.url", server + "/push");
    }


    private static boolean free(int port) {
        try {
            // A port counts as free if a server socket can bind it and close it again; the log
            // server binds it only later.
            new ServerSocket(port).close();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }


    @AfterClass
    public static void stop() {
        if (logServer != null) {
            logServer.stop();
        }
        standIn.shutdown();
    }


    @Test
    public void sendsAndConsumedMessagesArePostedOnceTheServerIsUp() throws Exception {
        new ConsumerImpl().GetInstance();
        assertTrue(ClientSettings.waitFor(() -> standIn.getBrokerController().getConsumerManager()
            .getConsumerGroupInfo("CG_LOG") != null));
        // Gives the consumer time to take its queue before the message is sent.
        Thread.sleep(2000);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TOPIC", "LOG_T");
        map.put("TAGS", "TagA");
        map.put("MQ_KEY", "K-LOG");
        map.put("BODY", "logged".getBytes());
        // With the broker up, this is a direct send, and sendResult is left in the map.
        assertEquals(CommonState.SEND_OK, new ProducerImpl().sendMsg(map));
        assertTrue(ClientSettings.waitFor(() -> ClientSettings.FirstDeal.seen.contains("deal2:logged")));
        // no server listens yet: the posts fail and wait in the queues
        Thread.sleep(500);
        logServer = new LogServerStandIn(logPort);
        logServer.start();
        // Waits for at least two posts, then pauses so that a late third post would still make the
        // exact count below fail.
        assertTrue(ClientSettings.waitFor(() -> logServer.getData().size() >= 2));
        Thread.sleep(500);
        assertEquals(2, logServer.getData().size());
        String msgId = ((SendResult) map.get("sendResult")).getMsgId();
        // Every post must carry the send's message id, the key as GuidCode, an empty Msg, Code
        // "000" and Type "02".
        for (String data : logServer.getData()) {
            JSONObject posted = JSON.parseObject(data);
            assertEquals(msgId, posted.getString("MsgId"));
            assertEquals("K-LOG", posted.getString("GuidCode"));
            assertEquals("", posted.getString("Msg"));
            assertEquals("000", posted.getString("Code"));
            assertEquals("02", posted.getString("Type"));
        }
    }
}
