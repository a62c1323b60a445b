/*
 * Checks that the plug-in reports produces around real sends to a broker started on free ports,
 * with this test doing the agent's work. Each test resets the shared agent and sets, through
 * Inspecter.setOriginal, a real send on a started producer as the original. It then calls the
 * matching method on an anonymous subclass of an inspected producer class, whose getNamesrvAddr
 * returns the real producer's address. assertProduceReported then checks the first recorded
 * external against that address, the topic and the body length. The plain-send test also pulls the
 * message back to check that its trace header survives the round trip.
 */
package com.zenbevex.agent.plugin.rocketmq_3_2_6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer_Inspected;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer_Inpsected;
import com.alibaba.rocketmq.client.producer.TransactionSendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.stub.broker.BrokerStandIn;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.datastore.DestinationType;
import com.tingyun.api.agent.datastore.MessageProduceParameters;
import com.tingyun.api.agent.inspect.Inspecter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in's produce tracing around real 3.2.6 sends to the stand-in broker, the test playing
 * the agent's part.
 */
public class ProduceTracingTest {
    /**
     * Holds the broker's store; as a class rule it lives for both tests and is removed after them.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Shared by both tests: created once in start and shut down once in stop.
     */
    private static BrokerStandIn standIn;
    /**
     * One agent for the class; each test resets it before its send, so external 0 is that send's
     * report.
     */
    private static final Agent agent = AgentProxy.getAgent();


    @BeforeClass
    public static void start() throws Exception {
        // The ports differ from run to run, so assertProduceReported derives host and port from
        // getNamesrvAddr rather than from constants.
        standIn = BrokerStandIn.startOnFreePorts(folder.newFolder("store"));
        // Both tests send to TRACED_T, so it must exist before either runs.
        standIn.createTopic("TRACED_T", 1);
    }


    @AfterClass
    public static void stop() {
        standIn.shutdown();
    }


    /**
     * Reads only external 0, so the agent must have been reset before the send and nothing else
     * may report first.
     */
    private static void assertProduceReported(Message msg) {
        MessageProduceParameters parameters = (MessageProduceParameters) agent.getExternals().get(0);
        String namesrv = standIn.getNamesrvAddr();
        assertEquals("RocketMQ", parameters.getLibrary());
        assertEquals(namesrv.substring(0, namesrv.indexOf(':')), parameters.getHost());
        assertEquals(Integer.parseInt(namesrv.substring(namesrv.indexOf(':') + 1)), parameters.getPort());
        assertEquals(DestinationType.NAMED_TOPIC, parameters.getDestinationType());
        assertEquals("TRACED_T", parameters.getDestinationName());
        // Byte size and the "message.byte" attribute both equal the body length, 11 for "traced
        // body" and 16 for "in a transaction".
        assertEquals(msg.getBody().length, parameters.getByteSize());
        assertEquals(msg.getBody().length, agent.getCustomAttributes().get("message.byte"));
    }


    @Test
    public void sendsAreReportedAndTheirHeaderComesBackOnConsume() throws Exception {
        final DefaultMQProducer producer = new DefaultMQProducer("PG_TRACED");
        producer.setNamesrvAddr(standIn.getNamesrvAddr());
        producer.start();
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("CG_TRACED");
        consumer.setNamesrvAddr(standIn.getNamesrvAddr());
        consumer.start();
        try {
            // Reset after both clients have started, so nothing recorded during startup sits ahead
            // of the send's report.
            agent.reset();
            final Message msg = new Message("TRACED_T", "traced body".getBytes());
            // The inspected send below runs this lambda as its original, so the message really
            // reaches the broker.
            Inspecter.setOriginal(() -> producer.send(msg));
            // The override supplies the name server address that the plug-in reports as host and
            // port.
            SendResult sent = new DefaultMQProducer_Inspected() {
                public String getNamesrvAddr() {
                    return producer.getNamesrvAddr();
                }
            }.send(msg);
            assertEquals(SendStatus.SEND_OK, sent.getSendStatus());
            assertProduceReported(msg);
            // The send has put the trace header on msg as a user property, so the value that went
            // out can be read back here.
            String traceId = msg.getUserProperty(Agent.TRACE_HEADER);

            // Pulls exactly one message at the queue and offset the send reported, which is the
            // message just sent.
            MessageExt consumed = consumer.pull(sent.getMessageQueue(), "*", sent.getQueueOffset(), 1).getMsgFoundList().get(0);
            // The header read from the consumed message must equal the one the send added.
            assertEquals(traceId, new MessageExtInHeaders(consumed).getHeader(Agent.TRACE_HEADER));
        }
        finally {
            // Runs even when an assertion fails, so neither client outlives the test.
            consumer.shutdown();
            producer.shutdown();
        }
    }


    @Test
    public void transactionalSendsAreReported() throws Exception {
        final TransactionMQProducer producer = new TransactionMQProducer("PG_TRACED_TX");
        producer.setNamesrvAddr(standIn.getNamesrvAddr());
        // Any broker check of the half message is answered with commit.
        producer.setTransactionCheckListener(msg -> LocalTransactionState.COMMIT_MESSAGE);
        producer.start();
        try {
            agent.reset();
            final Message msg = new Message("TRACED_T", "in a transaction".getBytes());
            // The original passes its own committing executor; the null executor and argument
            // given to the inspected call below are not what decides the state.
            Inspecter.setOriginal(() -> producer.sendMessageInTransaction(msg, (m, arg) -> LocalTransactionState.COMMIT_MESSAGE, null));
            TransactionSendResult sent = new TransactionMQProducer_Inpsected() {
                public String getNamesrvAddr() {
                    return producer.getNamesrvAddr();
                }
            }.sendMessageInTransaction(msg, null, null);
            // The state comes from the original's executor, so COMMIT_MESSAGE shows the original
            // ran and its result came back unchanged.
            assertSame(LocalTransactionState.COMMIT_MESSAGE, sent.getLocalTransactionState());
            assertProduceReported(msg);
        }
        finally {
            producer.shutdown();
        }
    }
}
