/*
 * Runs mqadmin broker subcommands through MQAdmin.run against one broker that BrokerStandIn starts
 * once for the whole class, then checks the printed text or the broker's own state. The class
 * setup starts the broker in a temporary store and creates the topics ADMIN_T and
 * PRODUCER_STATS_MESSAGE. It also starts the shared producer PG_ADMIN, which the tests reuse and
 * the teardown shuts down before the broker. All tests share that broker, so the switch test puts
 * the broker-wide product switch back in a finally block. Helper methods start extra producers and
 * consumers, each with its instance name set to its group.
 */
package com.alibaba.rocketmq.tools.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageDecoder;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.stats.ProduceTopicStats;
import com.alibaba.rocketmq.common.protocol.stats.ProducerGroupStats;
import com.alibaba.rocketmq.stub.broker.BrokerStandIn;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The broker commands of mqadmin against a running stand-in broker.
 */
public class BrokerCommandsTest {
    /**
     * A class rule, so one temporary folder holds the broker's store for all tests and is deleted
     * after the teardown.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static BrokerStandIn standIn;
    /**
     * The -n and -b options for command lines, built once the broker's addresses are known.
     */
    private static String n;
    private static String b;
    private static DefaultMQProducer producer;


    @BeforeClass
    public static void start() throws Exception {
        // The store goes under the class rule's folder, so it is removed after the class.
        standIn = BrokerStandIn.startOnFreePorts(folder.newFolder("store"));
        // Each option starts with exactly one space so it can be appended to a command;
        // MQAdmin.run splits on single spaces, and a doubled space would give an empty argument.
        n = " -n " + standIn.getNamesrvAddr();
        b = " -b " + standIn.getBrokerController().getBrokerAddr();
        // Both topics are created with 2 as the count; the stats test reads queues 0 and 1 of
        // ADMIN_T, and sendStats posts to PRODUCER_STATS_MESSAGE.
        for (String topic : new String[] { "ADMIN_T", "PRODUCER_STATS_MESSAGE" }) {
            standIn.createTopic(topic, 2);
        }
        producer = producer("PG_ADMIN");
    }


    @AfterClass
    public static void stop() {
        producer.shutdown();
        standIn.shutdown();
    }


    /**
     * Starts a producer in the given group against the class's name server. The instance name
     * equals the group, so each helper-made client gets its own client id inside this one JVM
     * rather than sharing a client instance.
     */
    private static DefaultMQProducer producer(String group) throws Exception {
        DefaultMQProducer started = new DefaultMQProducer(group);
        started.setNamesrvAddr(standIn.getNamesrvAddr());
        started.setInstanceName(group);
        started.start();
        return started;
    }


    /**
     * Same setup for a pull consumer; tests pull from a queue they name, so nothing is subscribed.
     */
    private static DefaultMQPullConsumer pullConsumer(String group) throws Exception {
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer(group);
        consumer.setNamesrvAddr(standIn.getNamesrvAddr());
        consumer.setInstanceName(group);
        consumer.start();
        return consumer;
    }


    /**
     * Push consumer on ADMIN_T with every tag; the listener acks each batch, so it only serves to
     * make the group online at the broker.
     */
    private static DefaultMQPushConsumer pushConsumer(String group) throws Exception {
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(group);
        consumer.setNamesrvAddr(standIn.getNamesrvAddr());
        consumer.setInstanceName(group);
        consumer.subscribe("ADMIN_T", "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        consumer.start();
        return consumer;
    }


    @Test
    public void startListsCommandsAndUsage() {
        // An empty command line prints the subcommand list, which must include
        // consumerTopicQueueStats; an unknown name and -h print their own messages.
        assertTrue(MQAdmin.run("").contains("consumerTopicQueueStats"));
        assertTrue(MQAdmin.run("noSuchCommand").contains("The sub command noSuchCommand not exist."));
        assertTrue(MQAdmin.run("delRollbackMsgFile -h").contains("usage: mqadmin delRollbackMsgFile"));
        // Without -f, the rollback query prints its usage instead of running.
        assertTrue(MQAdmin.run("queryRollbackMsgFile" + n + b).contains("usage: mqadmin queryRollbackMsgFile"));
    }


    @Test
    public void productSwitchOffRefusesSends() throws Exception {
        // -p false turns producing off at the broker, while -c true keeps consuming on.
        assertTrue(MQAdmin.run("updateProductAndConsumeSwitch" + n + b + " -p false -c true").contains(
            "update broker Product And Consume Switch success"));
        // a new group's retry topic, created while the switch is off, registers the reduced permission
        DefaultMQPushConsumer consumer = pushConsumer("CG_ADMIN_SWITCH");
        // fail throws an AssertionError, which the catch of Exception below does not take, so a
        // served send still fails the test.
        try {
            producer.send(new Message("ADMIN_T", "refused".getBytes()));
            fail("a send was served with the product switch off");
        }
        catch (Exception expected) {
        }
        finally {
            consumer.shutdown();
            // The switch is turned back on even when the send check fails, since later tests send
            // to the same broker.
            MQAdmin.run("updateProductAndConsumeSwitch" + n + b + " -p true -c true");
        }
        // The shared producer, which saw the switch off, must be able to send again.
        producer.send(new Message("ADMIN_T", "served".getBytes()));
        // A producer started only now fetches the route afresh and must also be able to send to
        // ADMIN_T.
        DefaultMQProducer later = producer("PG_ADMIN_SWITCH");
        try {
            later.send(new Message("ADMIN_T", "routed".getBytes()));
        }
        finally {
            later.shutdown();
        }
    }


    @Test
    public void queueStatsPrintARowPerQueue() throws Exception {
        // Pinning the send to queue 0 gives that queue a put count, while queue 1 may have none
        // from this test.
        MessageQueue queue0 = new MessageQueue("ADMIN_T", standIn.getBrokerController().getBrokerConfig().getBrokerName(), 0);
        producer.send(new Message("ADMIN_T", "stats".getBytes()), queue0);
        DefaultMQPullConsumer consumer = pullConsumer("CG_ADMIN_STATS");
        // Pulling from offset 0, up to 32 messages, gives group CG_ADMIN_STATS get statistics on
        // queue 0.
        consumer.pull(queue0, "*", 0, 32);
        consumer.shutdown();
        // Waits 11 seconds before querying; the rows below expect queue 0's minute TPS to be
        // nonzero already.
        Thread.sleep(11000);
        String puts = MQAdmin.run("consumerTopicQueueStats" + n + b + " -t ADMIN_T");
        assertTrue(puts, MQAdmin.hasLine(puts, "#Topic +#QID +#Min TPS +#Hour TPS +#Day TPS"));
        // The lookahead rejects 0.00 for queue 0's minute TPS, while its hour and day TPS must
        // still read 0.00. For example, 0.02 0.00 0.00 matches and 0.00 0.00 0.00 does not.
        assertTrue(puts, MQAdmin.hasLine(puts, "ADMIN_T +0 +(?!0\\.00)\\d+\\.\\d\\d +0\\.00 +0\\.00 *"));
        // Queue 1 may carry sends from other tests, so only its number format is checked.
        assertTrue(puts, MQAdmin.hasLine(puts, "ADMIN_T +1 +\\d+\\.\\d\\d .*"));
        // With -g, the same command prints rows per consumer group and topic instead.
        String pulls = MQAdmin.run("consumerTopicQueueStats" + n + b + " -t ADMIN_T -g CG_ADMIN_STATS");
        assertTrue(pulls, MQAdmin.hasLine(pulls, "#Consumer +#Topic .*"));
        assertTrue(pulls, MQAdmin.hasLine(pulls, "CG_ADMIN_STATS +ADMIN_T +0 +(?!0\\.00)\\d+\\.\\d\\d .*"));
    }


    @Test
    public void delConsumerRelationRemovesOffsetsAndRefusesOnlineGroups() throws Exception {
        // Commits offset 3 for queue 0 straight into the broker's offset manager, so the group has
        // a relation without ever having been online.
        standIn.getBrokerController().getConsumerOffsetManager().commitOffset("CG_ADMIN_REL", "ADMIN_T", 0, 3);
        String deleted = MQAdmin.run("delConsumerRelation" + n + " -t ADMIN_T -g CG_ADMIN_REL");
        assertTrue(deleted, deleted.contains("forceDelete=false") && deleted.contains("deleteConsumerRelation ok"));
        // The offset table is keyed topic@group.
        assertFalse(standIn.getBrokerController().getConsumerOffsetManager().getOffsetTable()
            .containsKey("ADMIN_T@CG_ADMIN_REL"));

        DefaultMQPushConsumer online = pushConsumer("CG_ADMIN_REL");
        try {
            // Without -f, the command refuses while the group is online and deletes nothing.
            String refused = MQAdmin.run("delConsumerRelation" + n + " -t ADMIN_T -g CG_ADMIN_REL");
            assertTrue(refused, refused.contains("is online and subscribes the topic ADMIN_T"));
            assertFalse(refused.contains("deleteConsumerRelation ok"));
            // -f true deletes despite the online consumer.
            assertTrue(MQAdmin.run("delConsumerRelation" + n + " -t ADMIN_T -g CG_ADMIN_REL -f true").contains(
                "deleteConsumerRelation ok"));
        }
        finally {
            online.shutdown();
        }
    }


    @Test
    public void rollbackFilesAreListedQueriedAndDeleted() throws Exception {
        // The message id encodes the commit log offset of the first message, where the rollback
        // range begins.
        long start = MessageDecoder.decodeMessageId(producer.send(new Message("ADMIN_T", "rollback one".getBytes()))
            .getMsgId()).getOffset();
        producer.send(new Message("ADMIN_T", "rollback two".getBytes()));
        // The range ends at the store's max physical offset, past the second message; the returned
        // file name feeds the commands below.
        String file = standIn.writeRollbackFile(1000, start, standIn.getBrokerController().getMessageStore()
            .getMaxPhyOffset());

        String list = MQAdmin.run("listRollbackMsgFiles" + n);
        // The header must carry a middle bracket of 0, and the file name must appear alone on a
        // line, since hasLine matches whole lines.
        assertTrue(list, MQAdmin.hasLine(list, "the rollback message files in the broker \\[.*\\]\\[0\\]\\[.*\\]"));
        assertTrue(list, MQAdmin.hasLine(list, file));
        // An unknown broker name given by -b is reported, not listed.
        assertTrue(MQAdmin.run("listRollbackMsgFiles" + n + " -b nobody").contains("can't find broker name nobody"));

        // The query must show a FOUND pull holding one message from ADMIN_T.
        String query = MQAdmin.run("queryRollbackMsgFile" + n + b + " -f " + file + " -c 1");
        assertTrue(query, query.contains("pullStatus=FOUND, nextBeginOffset="));
        assertTrue(query, query.contains("msgFoundList=1]"));
        assertTrue(query, query.contains("MessageExt [") && query.contains("topic=ADMIN_T"));

        assertTrue(MQAdmin.run("delRollbackMsgFile" + n + b + " -f " + file).contains(
            "delete rollback file " + file + " successfully."));
        // The file lived under rollback/ in the store root and must be gone from disk.
        assertFalse(new File(standIn.getBrokerController().getMessageStoreConfig().getStorePathRootDir(), "rollback/"
                + file).exists());
    }


    @Test
    public void clientLoggerLevelAnswersForConnectedClients() throws Exception {
        // A send plus an explicit heartbeat make the broker know PG_ADMIN's client before the
        // command looks it up.
        producer.send(new Message("ADMIN_T", "connect".getBytes()));
        producer.getDefaultMQProducerImpl().getmQClientFactory().sendHeartbeatToAllBrokerWithLock();
        String command = "modifyClientLoggerLevel" + n + " -g PG_ADMIN -t ADMIN_T -i 1 -l RocketmqClient -c ";
        // The producer's own client id gets a success, an unknown id gets a failure, and a
        // lowercase level is rejected.
        assertTrue(MQAdmin.run(command + producer.buildMQClientId() + " -e DEBUG").contains("succ to modify logger level."));
        assertTrue(MQAdmin.run(command + "10.9.9.9@nobody -e DEBUG").contains("fail to modify logger level."));
        assertTrue(MQAdmin.run(command + producer.buildMQClientId() + " -e debug").contains("level debug is not valid."));
    }


    /**
     * Posts one producer statistics record to PRODUCER_STATS_MESSAGE, tagged with the group name.
     * The record holds group PG_ORDERS at the given ip, topic ORDERS in DefaultCluster, and one
     * SEND_TIMEOUT count of msgNums keyed by createTime. The encoded record is compressed at level
     * 5 before sending.
     */
    private static void sendStats(String ip, long createTime, long msgNums) throws Exception {
        ProducerGroupStats stats = new ProducerGroupStats();
        stats.setGroupName("PG_ORDERS");
        stats.setIp(ip);
        ProduceTopicStats topicStats = new ProduceTopicStats();
        topicStats.setClusterName("DefaultCluster");
        Map<Long, Long> counts = new HashMap<Long, Long>();
        counts.put(createTime, msgNums);
        topicStats.getAbnormalStatsTable().put("SEND_TIMEOUT", counts);
        stats.getTopicStatsTable().put("ORDERS", topicStats);
        producer.send(new Message("PRODUCER_STATS_MESSAGE", "PG_ORDERS", UtilAll.compress(stats.encode(), 5)));
    }


    @Test
    public void producerStatsPrintMergedAndFilteredRecords() throws Exception {
        long now = System.currentTimeMillis();
        sendStats("10.0.0.1", now - 2000, 3);
        sendStats("10.0.0.1", now - 1000, 2);
        sendStats("10.0.0.2", now, 7);
        final StringBuilder printed = new StringBuilder();
        // The command runs on its own thread since it does not return by itself; its output is
        // appended only when run returns.
        Thread command = new Thread(() -> printed.append(MQAdmin.run("producerStats" + n + " -i 10.0.0.1 -t ORDERS -p 60")));
        command.start();
        // the command loops by design: it is stopped after its first period
        Thread.sleep(4000);
        // Interrupting ends the loop; join then also makes the builder's contents visible to this
        // thread.
        command.interrupt();
        command.join();
        assertTrue(printed.toString(), printed.toString().contains("ProduceStatus [topic=ORDERS, clusterName=DefaultCluster, "
                + "groupName=PG_ORDERS, ip=10.0.0.1, abnormalCode=SEND_TIMEOUT, msgNums=5, createTime=" + (now - 1000) + "]"));
        assertFalse(printed.toString().contains("ip=10.0.0.2"));
    }
}
