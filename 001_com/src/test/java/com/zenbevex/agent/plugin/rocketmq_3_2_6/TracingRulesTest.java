/*
 * Exercises the plug-in's rules without a broker: each Inspecter.setOriginal lambda is what the
 * next inspected call runs as its original, and the test checks what the agent recorded. Before
 * each test the "mq.enabled" system property is set and the agent is reset, and after each test
 * the property is cleared. The tests cover consume recording taken from the first message of a
 * batch, whether a send or send-back reports before or after its original (which decides whether a
 * throwing original leaves a report), the pass-through of the original's results, and the naming
 * and host/port rules in RocketMQUtil.
 */
package com.zenbevex.agent.plugin.rocketmq_3_2_6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer_Inspected;
import com.alibaba.rocketmq.client.consumer.PullCallback_Inspected;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently_Inspected;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly_Inspected;
import com.alibaba.rocketmq.client.impl.MQClientAPIImpl_Inspected;
import com.alibaba.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl_Inspected;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer_Inspected;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener_Inspected;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.ActionNamePriority;
import com.tingyun.api.agent.datastore.MessageConsumeParameters;
import com.tingyun.api.agent.datastore.MessageProduceParameters;
import com.tingyun.api.agent.inspect.Inspecter;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The plug-in's rules, the test playing the agent's part with originals of its own.
 */
public class TracingRulesTest {
    /**
     * Obtained from AgentProxy and reset before every test, so each test starts with nothing
     * recorded.
     */
    private final Agent agent = AgentProxy.getAgent();


    @Before
    public void enable() {
        // Recording is on only while this is "true"; the first test clears it partway through to
        // show that nothing is recorded when it is absent.
        System.setProperty("mq.enabled", "true");
        agent.reset();
    }


    @After
    public void disable() {
        // Cleared so the flag does not carry over into later test classes in the same JVM.
        System.clearProperty("mq.enabled");
    }


    private static MessageExt consumed(String topic) {
        MessageExt msg = new MessageExt(0, 0, new InetSocketAddress("10.1.2.3", 5678), 0, new InetSocketAddress(
            "127.0.0.1", 10921), "MSGID");
        msg.setTopic(topic);
        msg.setBody("consumed".getBytes());
        // The ORDER user property must show up as a message parameter on the action.
        msg.putUserProperty("ORDER", "42");
        return msg;
    }


    /**
     * The count is the whole batch size, while host, port and destination come from the first
     * message. The reset at the end clears the agent, so the next step's external 0 is its own.
     */
    private void assertConsumeRecorded(int count) {
        assertEquals(count, agent.getCustomAttributes().get("message.count"));
        MessageConsumeParameters parameters = (MessageConsumeParameters) agent.getExternals().get(0);
        assertEquals("10.1.2.3", parameters.getHost());
        assertEquals(5678, parameters.getPort());
        assertEquals("ORDERS", parameters.getDestinationName());
        assertEquals("RocketMQ/Topic/ORDERS", agent.getAction().getName());
        assertSame(ActionNamePriority.FRAMEWORK_LOW, agent.getAction().getNamePriority());
        assertEquals("42", agent.getAction().getMessageParameters().get("ORDER"));
        agent.reset();
    }


    @Test
    public void consumeIsRecordedForTheFirstMessageOfABatch() throws Exception {
        // Two topics in one batch: the count is 2, yet the destination is ORDERS, the first
        // message's topic.
        final List<MessageExt> msgs = Arrays.asList(consumed("ORDERS"), consumed("OTHER"));
        MessageListenerConcurrently_Inspected concurrently = new MessageListenerConcurrently_Inspected() {
        };
        Inspecter.setOriginal(() -> ConsumeConcurrentlyStatus.RECONSUME_LATER);
        // The original's status comes back unchanged, so recording does not alter the listener's
        // result.
        assertSame(ConsumeConcurrentlyStatus.RECONSUME_LATER, concurrently.consumeMessage(msgs, null));
        assertConsumeRecorded(2);

        Inspecter.setOriginal(() -> ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT);
        assertSame(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT, new MessageListenerOrderly_Inspected() {
        }.consumeMessage(msgs, null));
        assertConsumeRecorded(2);

        // Each PullCallback original adds to this list; the calls at 222 and 236 make the 2
        // checked at 241.
        final List<String> called = new ArrayList<String>();
        Inspecter.setOriginal(() -> called.add("callback"));
        new PullCallback_Inspected() {
        }.onSuccess(new PullResult(PullStatus.FOUND, 2, 0, 2, msgs));
        assertConsumeRecorded(2);

        PullResult found = new PullResult(PullStatus.FOUND, 2, 0, 2, new ArrayList<MessageExt>(msgs));
        Inspecter.setOriginal(() -> found);
        // The original returns found, so the arguments here are not used; assertSame shows the
        // same result object comes back.
        assertSame(found, new DefaultMQPullConsumerImpl_Inspected().pullBlockIfNotFound(null, "*", 0, 32));
        assertConsumeRecorded(2);

        // empty, null and disabled record nothing, and the originals still run
        Inspecter.setOriginal(() -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        // An empty batch and a null batch still run the original but record nothing.
        concurrently.consumeMessage(Collections.<MessageExt> emptyList(), null);
        concurrently.consumeMessage(null, null);
        Inspecter.setOriginal(() -> called.add("callback"));
        // A null pull result runs the callback original and records nothing.
        new PullCallback_Inspected() {
        }.onSuccess(null);
        // With the flag gone, even a non-empty batch records nothing while its original still
        // runs.
        System.clearProperty("mq.enabled");
        Inspecter.setOriginal(() -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        assertSame(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, concurrently.consumeMessage(msgs, null));
        assertEquals(2, called.size());
        // Nothing may have been recorded since the reset inside the last assertConsumeRecorded
        // call.
        assertTrue(agent.getCustomAttributes().isEmpty());
        assertTrue(agent.getExternals().isEmpty());
        assertNull(agent.getAction().getName());
    }


    @Test
    public void sendBacksAreReportedAsProduces() throws Exception {
        final MessageExt msg = consumed("ORDERS");
        // The plug-in takes the send-back's host and port from this name server address.
        DefaultMQPushConsumer_Inspected pushConsumer = new DefaultMQPushConsumer_Inspected() {
            public String getNamesrvAddr() {
                return "127.0.0.1:9876";
            }
        };
        // the one-argument form reports before the original, which throws here
        Inspecter.setOriginal(() -> {
            throw new IllegalStateException("broker gone");
        });
        try {
            pushConsumer.sendMessageBack(msg, 3);
            fail("the original's exception was swallowed");
        }
        catch (IllegalStateException expected) {
        }
        // The one-argument form reports before its original, so its report stays even though the
        // original threw.
        assertEquals(1, agent.getExternals().size());
        // the broker-name form reports after the original, with a debug line
        try {
            pushConsumer.sendMessageBack(msg, 3, "broker-a");
            fail("the original's exception was swallowed");
        }
        catch (IllegalStateException expected) {
        }
        // Still one: the broker-name form reports only after its original returns, so the throw
        // leaves no second report.
        assertEquals(1, agent.getExternals().size());
        Inspecter.setOriginal(() -> null);
        pushConsumer.sendMessageBack(msg, 3, "broker-a");
        // With an original that returns, the broker-name form reports, which brings the count to
        // 2.
        assertEquals(2, agent.getExternals().size());
        // The debug line carries the body text, "consumed" from consumed().
        assertTrue(agent.getLogger().getLines().get(0).contains("Message body: consumed"));
        agent.reset();

        new MQClientAPIImpl_Inspected().consumerSendMessageBack("127.0.0.1:10921", msg, "CG", 3, 3000);
        MessageProduceParameters parameters = (MessageProduceParameters) agent.getExternals().get(0);
        assertEquals("127.0.0.1", parameters.getHost());
        assertEquals(10921, parameters.getPort());
        assertEquals("RocketMQ/Topic/ORDERS", agent.getAction().getName());
        assertEquals("42", agent.getAction().getMessageParameters().get("ORDER"));
    }


    @Test
    public void throwingSendsRecordAsTheirOrderSays() {
        DefaultMQProducer_Inspected producer = new DefaultMQProducer_Inspected() {
            public String getNamesrvAddr() {
                return "127.0.0.1:9876";
            }
        };
        Message msg = new Message("ORDERS", "body".getBytes());
        Inspecter.setOriginal(() -> {
            throw new IllegalStateException("no route");
        });
        try {
            // The send with a timeout reports before its original, so one external remains after
            // the throw.
            producer.send(msg, 3000L);
            fail("the original's exception was swallowed");
        }
        catch (IllegalStateException expected) {
        }
        assertEquals(1, agent.getExternals().size());
        try {
            producer.sendOneway(msg);
            fail("the original's exception was swallowed");
        }
        catch (IllegalStateException expected) {
        }
        // sendOneway reports after its original, so its throw adds nothing and the count stays 1.
        assertEquals(1, agent.getExternals().size());
    }


    @Test
    public void transactionCheckReturnsTheOriginalsState() {
        Inspecter.setOriginal(() -> LocalTransactionState.ROLLBACK_MESSAGE);
        // The listener returns whatever state its original gives, here ROLLBACK_MESSAGE.
        assertSame(LocalTransactionState.ROLLBACK_MESSAGE, new TransactionCheckListener_Inspected() {
        }.checkLocalTransactionState(consumed("ORDERS")));
    }


    @Test
    public void namesAndInstancesFollowTheirRules() {
        // A null name marks the current action as ignored.
        RocketMQUtil.nameTransaction(null);
        assertTrue(agent.getAction().isIgnored());

        Message msg = new Message("ORDERS", "body".getBytes());
        // Each row is input, expected host, expected port: "host:port" is split at the colon, a
        // name with no colon gets port 80, and an empty or null input gives host "unknown" with
        // port 80.
        String[][] cases = { { "10.0.0.7:9877", "10.0.0.7", "9877" }, { "mq-host", "mq-host", "80" },
                { "", "unknown", "80" }, { null, "unknown", "80" } };
        for (String[] instance : cases) {
            MessageProduceParameters parameters =
                    RocketMQUtil.buildProduceParameters(msg, instance[0], agent.getTracedMethod());
            assertEquals(instance[1], parameters.getHost());
            assertEquals(Integer.parseInt(instance[2]), parameters.getPort());
        }
    }
}
