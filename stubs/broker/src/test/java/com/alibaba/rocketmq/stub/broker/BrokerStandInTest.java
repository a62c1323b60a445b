package com.alibaba.rocketmq.stub.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.hook.StatsRequestHook;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.RequestCode;
import com.alibaba.rocketmq.common.stats.RemotingStatsManager;
import com.alibaba.rocketmq.common.stats.StatsItem;
import com.alibaba.rocketmq.remoting.common.RemotingHelper;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import io.netty.channel.Channel;

public class BrokerStandInTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }


    private static long count(RemotingStatsManager stats, String key) {
        StatsItem item = stats.getStatsItem(RemotingStatsManager.REQUEST_CMD_NUMS, key);
        return item == null ? 0 : item.getValue().get();
    }


    @Test
    public void plainClientsSendAndReadBackAndRequestsAreCounted() throws Exception {
        String namesrv = "127.0.0.1:" + freePort();
        File conf = folder.newFile("broker.properties");
        FileWriter writer = new FileWriter(conf);
        writer.write("brokerName=broker-t\nlistenPort=" + freePort() + "\nstorePathRootDir="
                + folder.newFolder("store").getPath().replace('\\', '/') + "\nmapedFileSizeCommitLog=1048576\n");
        writer.close();
        BrokerStandIn standIn = BrokerStandIn.start(new String[] { "-c", conf.getPath(), "-n", namesrv });
        DefaultMQProducer producer = new DefaultMQProducer("PG_STANDIN");
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("CG_STANDIN");
        try {
            standIn.createTopic("STANDIN_T", 2);
            producer.setNamesrvAddr(namesrv);
            producer.setInstanceName("standin-test");
            producer.start();
            for (int i = 0; i < 3; i++) {
                assertEquals(SendStatus.SEND_OK, producer.send(new Message("STANDIN_T", ("m" + i).getBytes())).getSendStatus());
            }

            consumer.setNamesrvAddr(namesrv);
            consumer.setInstanceName("standin-test");
            consumer.start();
            Set<String> bodies = new HashSet<String>();
            for (MessageQueue mq : consumer.fetchSubscribeMessageQueues("STANDIN_T")) {
                assertEquals("broker-t", mq.getBrokerName());
                PullResult result = consumer.pull(mq, "*", 0, 32);
                if (result.getPullStatus() == PullStatus.FOUND) {
                    for (MessageExt msg : result.getMsgFoundList()) {
                        bodies.add(new String(msg.getBody()));
                    }
                }
            }
            assertEquals(3, bodies.size());
            assertTrue(bodies.contains("m2"));

            // the producer's requests are counted under its address as the broker sees it
            producer.getDefaultMQProducerImpl().getmQClientFactory().sendHeartbeatToAllBrokerWithLock();
            Channel channel = standIn.getBrokerController().getProducerManager().getGroupChannelTable()
                .get("PG_STANDIN").keySet().iterator().next();
            String addr = RemotingHelper.parseChannelRemoteAddr(channel);
            RemotingStatsManager stats = standIn.getRemotingStatsManager();
            assertEquals(3, count(stats, addr + "@" + RequestCode.SEND_MESSAGE)
                    + count(stats, addr + "@" + RequestCode.SEND_MESSAGE_V2));
            assertTrue(count(stats, addr + "@" + RequestCode.HEART_BEAT) > 0);

            // responses are not counted
            RemotingCommand response = RemotingCommand.createResponseCommand(0, null);
            response.setCode(RequestCode.VIEW_BROKER_STATS_DATA);
            new StatsRequestHook(stats).doBeforeRequest(addr, response);
            assertNull(stats.getStatsItem(RemotingStatsManager.REQUEST_CMD_NUMS, addr + "@" + response.getCode()));
        }
        finally {
            consumer.shutdown();
            producer.shutdown();
            standIn.shutdown();
        }
    }
}
