package com.alibaba.rocketmq.stub.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.hook.StatsRequestHook;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageDecoder;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.RequestCode;
import com.alibaba.rocketmq.common.protocol.ResponseCode;
import com.alibaba.rocketmq.common.protocol.body.TopicQueueStatsItem;
import com.alibaba.rocketmq.common.protocol.header.DelRollbackMsgRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.DeleteConsumerRelationRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.GetConsumerGroupTopicQueueStatsRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.GetRollbackMsgRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.ModifyClientLoggerLevelRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.PullMessageResponseHeader;
import com.alibaba.rocketmq.common.protocol.header.UpdateConsumerOffsetRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.UpdateProductAndConsumeSwitchRequestHeader;
import com.alibaba.rocketmq.common.repcheckpoint.RollbackFileInfo;
import com.alibaba.rocketmq.common.repcheckpoint.RollbackMsgFileListSerializable;
import com.alibaba.rocketmq.common.stats.RemotingStatsManager;
import com.alibaba.rocketmq.common.stats.StatsItem;
import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.common.RemotingHelper;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyRemotingClient;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.remoting.protocol.RemotingFlagType;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.netty.channel.Channel;

/**
 * One stand-in broker, started as its command line starts it, serves every test here; each test
 * uses topics, groups and client instances of its own.
 */
public class BrokerStandInTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static String namesrv;
    private static String brokerAddr;
    private static BrokerStandIn standIn;
    private static NettyRemotingClient remotingClient;


    @BeforeClass
    public static void startStandIn() throws Exception {
        namesrv = "127.0.0.1:" + BrokerStandIn.freePort();
        File conf = folder.newFile("broker.properties");
        FileWriter writer = new FileWriter(conf);
        writer.write("brokerName=broker-t\nlistenPort=" + BrokerStandIn.freePort() + "\nstorePathRootDir="
                + folder.newFolder("store").getPath().replace('\\', '/') + "\nmapedFileSizeCommitLog=1048576\n");
        writer.close();
        standIn = BrokerStandIn.start(new String[] { "-c", conf.getPath(), "-n", namesrv });
        brokerAddr = standIn.getBrokerController().getBrokerAddr();
        remotingClient = new NettyRemotingClient(new NettyClientConfig());
        remotingClient.start();
    }


    @AfterClass
    public static void stopStandIn() {
        remotingClient.shutdown();
        standIn.shutdown();
    }


    private static DefaultMQProducer producer(String group) throws Exception {
        DefaultMQProducer producer = new DefaultMQProducer(group);
        producer.setNamesrvAddr(namesrv);
        producer.setInstanceName(group);
        producer.start();
        return producer;
    }


    private static DefaultMQPullConsumer pullConsumer(String group) throws Exception {
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer(group);
        consumer.setNamesrvAddr(namesrv);
        consumer.setInstanceName(group);
        consumer.start();
        return consumer;
    }


    private static RemotingCommand invoke(int code, CommandCustomHeader header) throws Exception {
        return remotingClient.invokeSync(brokerAddr, RemotingCommand.createRequestCommand(code, header), 5000);
    }


    private static long count(RemotingStatsManager stats, String key) {
        StatsItem item = stats.getStatsItem(RemotingStatsManager.REQUEST_CMD_NUMS, key);
        return item == null ? 0 : item.getValue().get();
    }


    @Test
    public void plainClientsSendAndReadBackAndRequestsAreCounted() throws Exception {
        standIn.createTopic("STANDIN_T", 2);
        DefaultMQProducer producer = producer("PG_STANDIN");
        DefaultMQPullConsumer consumer = pullConsumer("CG_STANDIN");
        try {
            for (int i = 0; i < 3; i++) {
                assertEquals(SendStatus.SEND_OK, producer.send(new Message("STANDIN_T", ("m" + i).getBytes())).getSendStatus());
            }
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
        }
    }


    private static int updateSwitch(boolean product, boolean consume) throws Exception {
        UpdateProductAndConsumeSwitchRequestHeader header = new UpdateProductAndConsumeSwitchRequestHeader();
        header.setProductSwitch(product);
        header.setConsumeSwitch(consume);
        return invoke(RequestCode.UPDATE_PRODUCT_AND_CONSUME_SWITCH, header).getCode();
    }


    @Test
    public void switchesRefuseSendsAndPulls() throws Exception {
        standIn.createTopic("SWITCH_T", 1);
        MessageQueue mq = new MessageQueue("SWITCH_T", "broker-t", 0);
        DefaultMQProducer producer = producer("PG_SWITCH");
        DefaultMQPullConsumer consumer = pullConsumer("CG_SWITCH");
        try {
            assertEquals(ResponseCode.SUCCESS, updateSwitch(false, true));
            try {
                producer.send(new Message("SWITCH_T", "refused".getBytes()), mq);
                fail("a send was served with the product switch off");
            }
            catch (Exception expected) {
            }

            assertEquals(ResponseCode.SUCCESS, updateSwitch(true, false));
            assertEquals(SendStatus.SEND_OK, producer.send(new Message("SWITCH_T", "kept".getBytes()), mq).getSendStatus());
            try {
                consumer.pull(mq, "*", 0, 32);
                fail("a pull was served with the consume switch off");
            }
            catch (Exception expected) {
            }

            assertEquals(ResponseCode.SUCCESS, updateSwitch(true, true));
            assertEquals(SendStatus.SEND_OK, producer.send(new Message("SWITCH_T", "again".getBytes()), mq).getSendStatus());
            PullResult result = consumer.pull(mq, "*", 0, 32);
            assertEquals(PullStatus.FOUND, result.getPullStatus());
            assertEquals(2, result.getMsgFoundList().size());
        }
        finally {
            updateSwitch(true, true);
            consumer.shutdown();
            producer.shutdown();
        }
    }


    private static TopicQueueStatsItem queueStats(String group) throws Exception {
        GetConsumerGroupTopicQueueStatsRequestHeader header = new GetConsumerGroupTopicQueueStatsRequestHeader();
        header.setTopic("STATS_T");
        header.setConsumerGroup(group);
        RemotingCommand response = invoke(RequestCode.GET_CONSUMER_GROUP_TOPIC_QUEUE_STATS, header);
        assertEquals(ResponseCode.SUCCESS, response.getCode());
        return TopicQueueStatsItem.decode(response.getBody(), TopicQueueStatsItem.class);
    }


    private static long minuteSum(TopicQueueStatsItem stats, int queueId) {
        return stats.getTopicQueueTable().get("STATS_T-" + queueId).getStatsMinute().getSum();
    }


    @Test
    public void queueStatsCountPutsAndEachGroupsPulls() throws Exception {
        standIn.createTopic("STATS_T", 2);
        DefaultMQProducer producer = producer("PG_STATS");
        DefaultMQPullConsumer groupA = pullConsumer("CG_STATS_A");
        DefaultMQPullConsumer groupB = pullConsumer("CG_STATS_B");
        try {
            MessageQueue q0 = new MessageQueue("STATS_T", "broker-t", 0);
            MessageQueue q1 = new MessageQueue("STATS_T", "broker-t", 1);
            for (int i = 0; i < 3; i++) {
                producer.send(new Message("STATS_T", "q0".getBytes()), q0);
            }
            producer.send(new Message("STATS_T", "q1".getBytes()), q1);
            assertEquals(3, groupA.pull(q0, "*", 0, 32).getMsgFoundList().size());
            assertEquals(1, groupA.pull(q1, "*", 0, 32).getMsgFoundList().size());
            assertEquals(2, groupB.pull(q0, "*", 1, 32).getMsgFoundList().size());

            // the minute figures come from samples ten seconds apart
            Thread.sleep(11000);
            TopicQueueStatsItem puts = queueStats(null);
            assertEquals(2, puts.getTopicQueueTable().size());
            assertEquals(3, minuteSum(puts, 0));
            assertEquals(1, minuteSum(puts, 1));
            assertTrue(puts.getTopicQueueTable().get("STATS_T-0").getStatsMinute().getTps() > 0);
            TopicQueueStatsItem pullsA = queueStats("CG_STATS_A");
            assertEquals(3, minuteSum(pullsA, 0));
            assertEquals(1, minuteSum(pullsA, 1));
            TopicQueueStatsItem pullsB = queueStats("CG_STATS_B");
            assertEquals(2, minuteSum(pullsB, 0));
            assertEquals(0, minuteSum(pullsB, 1));
        }
        finally {
            groupB.shutdown();
            groupA.shutdown();
            producer.shutdown();
        }
    }


    private static void commitOffset(String group, String topic, long offset) throws Exception {
        UpdateConsumerOffsetRequestHeader header = new UpdateConsumerOffsetRequestHeader();
        header.setConsumerGroup(group);
        header.setTopic(topic);
        header.setQueueId(0);
        header.setCommitOffset(offset);
        assertEquals(ResponseCode.SUCCESS, invoke(RequestCode.UPDATE_CONSUMER_OFFSET, header).getCode());
    }


    private static RemotingCommand deleteRelation(String group, String topic, boolean force) throws Exception {
        DeleteConsumerRelationRequestHeader header = new DeleteConsumerRelationRequestHeader();
        header.setConsumerGroup(group);
        header.setTopic(topic);
        header.setForceDelete(force);
        return invoke(RequestCode.DELETE_CONSUMER_RELATION, header);
    }


    private static boolean hasOffsets(String group, String topic) {
        return standIn.getBrokerController().getConsumerOffsetManager().getOffsetTable()
            .containsKey(topic + "@" + group);
    }


    private static boolean persisted(String group, String topic) {
        return MixAll.file2String(standIn.getBrokerController().getConsumerOffsetManager().configFilePath())
            .contains("\"" + topic + "@" + group + "\"");
    }


    @Test
    public void deleteRelationRemovesOffsetsAndNeedsForceWhileOnline() throws Exception {
        standIn.createTopic("RELATION_T", 1);
        commitOffset("CG_OFFLINE", "RELATION_T", 5);
        commitOffset("CG_OFFLINE", "STATS_OTHER_T", 5);
        standIn.getBrokerController().getConsumerOffsetManager().persist();
        assertTrue(persisted("CG_OFFLINE", "RELATION_T"));
        assertEquals(ResponseCode.SUCCESS, deleteRelation("CG_OFFLINE", "RELATION_T", false).getCode());
        assertFalse(hasOffsets("CG_OFFLINE", "RELATION_T"));
        assertFalse(persisted("CG_OFFLINE", "RELATION_T"));
        assertTrue(persisted("CG_OFFLINE", "STATS_OTHER_T"));

        commitOffset("CG_ONLINE", "RELATION_T", 5);
        DefaultMQPushConsumer online = new DefaultMQPushConsumer("CG_ONLINE");
        online.setNamesrvAddr(namesrv);
        online.setInstanceName("CG_ONLINE");
        online.subscribe("RELATION_T", "*");
        online.registerMessageListener(new MessageListenerConcurrently() {
            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        });
        online.start();
        try {
            RemotingCommand refused = deleteRelation("CG_ONLINE", "RELATION_T", false);
            assertEquals(ResponseCode.SYSTEM_ERROR, refused.getCode());
            assertTrue(refused.getRemark(), refused.getRemark().contains("online"));
            assertTrue(hasOffsets("CG_ONLINE", "RELATION_T"));
            assertEquals(ResponseCode.SUCCESS, deleteRelation("CG_ONLINE", "RELATION_T", true).getCode());
            assertFalse(hasOffsets("CG_ONLINE", "RELATION_T"));
        }
        finally {
            online.shutdown();
        }
    }


    private static RemotingCommand getRollback(String file, long offset, int nums) throws Exception {
        GetRollbackMsgRequestHeader header = new GetRollbackMsgRequestHeader();
        header.setFilePathName(file);
        header.setStartOffset(offset);
        header.setMsgNums(nums);
        return invoke(RequestCode.GET_ROLLBACK_MSG, header);
    }


    private static List<String> bodies(RemotingCommand response) {
        List<String> bodies = new ArrayList<String>();
        for (MessageExt msg : MessageDecoder.decodes(ByteBuffer.wrap(response.getBody()))) {
            bodies.add(new String(msg.getBody()));
        }
        return bodies;
    }


    private static RemotingCommand deleteRollback(String file) throws Exception {
        DelRollbackMsgRequestHeader header = new DelRollbackMsgRequestHeader();
        header.setFilePathName(file);
        return invoke(RequestCode.DEL_ROLLBACK_MSG_FILE, header);
    }


    @Test
    public void rollbackFilesAreListedReadAndDeleted() throws Exception {
        standIn.createTopic("ROLLBACK_T", 1);
        DefaultMQProducer producer = producer("PG_ROLLBACK");
        List<SendResult> sent = new ArrayList<SendResult>();
        try {
            for (int i = 0; i < 4; i++) {
                sent.add(producer.send(new Message("ROLLBACK_T", ("r" + i).getBytes())));
            }
        }
        finally {
            producer.shutdown();
        }
        long start = MessageDecoder.decodeMessageId(sent.get(0).getMsgId()).getOffset();
        long third = MessageDecoder.decodeMessageId(sent.get(3).getMsgId()).getOffset();
        String first = standIn.writeRollbackFile(1000, start, third);
        String second = standIn.writeRollbackFile(2000, third, standIn.getBrokerController().getMessageStore().getMaxPhyOffset());
        File dir = new File(standIn.getBrokerController().getMessageStoreConfig().getStorePathRootDir(), "rollback");
        new File(dir, "readme.txt").createNewFile();
        long firstLength = third - start;

        RemotingCommand list = invoke(RequestCode.LIST_ALL_ROLLBACK_MSG_FILES, null);
        List<RollbackFileInfo> files =
                RollbackMsgFileListSerializable.decode(list.getBody(), RollbackMsgFileListSerializable.class).getRollbackFiles();
        assertEquals(2, files.size());
        assertEquals(first, files.get(0).getPathName());
        assertEquals(second, files.get(1).getPathName());

        RemotingCommand got = getRollback(first, 0, 2);
        assertEquals(ResponseCode.SUCCESS, got.getCode());
        assertEquals("[r0, r1]", bodies(got).toString());
        PullMessageResponseHeader header =
                (PullMessageResponseHeader) got.decodeCommandCustomHeader(PullMessageResponseHeader.class);
        assertEquals(firstLength, header.getMaxOffset().longValue());
        got = getRollback(first, header.getNextBeginOffset(), 10);
        assertEquals("[r2]", bodies(got).toString());
        assertEquals(ResponseCode.PULL_NOT_FOUND, getRollback(first, firstLength, 10).getCode());
        assertEquals(ResponseCode.SYSTEM_ERROR, getRollback("1_2_3_4", 0, 10).getCode());

        assertEquals(ResponseCode.SUCCESS, deleteRollback(second).getCode());
        assertFalse(new File(dir, second).exists());
        assertEquals(ResponseCode.SYSTEM_ERROR, deleteRollback(second).getCode());
    }


    private static int modifyLoggerLevel(String clientId) throws Exception {
        ModifyClientLoggerLevelRequestHeader header = new ModifyClientLoggerLevelRequestHeader();
        header.setGroup("PG_LOGGER");
        header.setClientId(clientId);
        header.setProducer(true);
        header.setLoggerName("RocketmqClient");
        header.setLoggerLevel("DEBUG");
        return invoke(RequestCode.MODIFY_CLIENT_LOGGER_LEVEL, header).getCode();
    }


    @Test
    public void loggerLevelAnswersForConnectedClientsOnly() throws Exception {
        standIn.createTopic("LOGGER_T", 1);
        DefaultMQProducer producer = producer("PG_LOGGER");
        try {
            // a producer connects to the brokers of the topics it sends to
            producer.send(new Message("LOGGER_T", "hello".getBytes()));
            producer.getDefaultMQProducerImpl().getmQClientFactory().sendHeartbeatToAllBrokerWithLock();
            assertEquals(ResponseCode.SUCCESS, modifyLoggerLevel(producer.buildMQClientId()));
            assertEquals(ResponseCode.SYSTEM_ERROR, modifyLoggerLevel("127.0.0.9@nobody"));
        }
        finally {
            producer.shutdown();
        }
    }


    @Test
    public void consoleRequestsAreTraced() throws Exception {
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        Logger logger = (Logger) LoggerFactory.getLogger("CtgMQUserCmd");
        logger.addAppender(appender);
        try {
            RemotingCommand request = RemotingCommand.createRequestCommand(RequestCode.LIST_ALL_ROLLBACK_MSG_FILES, null);
            request.setFlag(request.getFlag() | RemotingFlagType.CMD_CONSOLE_FLAG);
            remotingClient.invokeSync(brokerAddr, request, 5000);
        }
        finally {
            logger.detachAppender(appender);
        }
        assertEquals(2, appender.list.size());
        assertTrue(appender.list.get(0).getFormattedMessage().startsWith("[CmdConsole-LIST_ALL_ROLLBACK_MSG_FILES-403]"));
        assertTrue(appender.list.get(0).getFormattedMessage().contains("trace begin"));
        assertTrue(appender.list.get(1).getFormattedMessage().contains("trace end, resp=SUCCESS"));
    }
}
