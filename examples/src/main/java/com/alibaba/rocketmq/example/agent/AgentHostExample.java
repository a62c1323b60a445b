package com.alibaba.rocketmq.example.agent;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer_Inspected;
import com.alibaba.rocketmq.client.consumer.PullCallback;
import com.alibaba.rocketmq.client.consumer.PullCallback_Inspected;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently_Inspected;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly_Inspected;
import com.alibaba.rocketmq.client.impl.MQClientAPIImpl_Inspected;
import com.alibaba.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl_Inspected;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer_Inspected;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer_Inpsected;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the APM agent's part for 001_com against the running stand-in broker: for each traced
 * method it sets the original to the real 3.2.6 call, calls the plug-in's method in its place, and
 * prints what the agent recorded. Run with -Dmq.enabled=true, or the consume tracing records
 * nothing.
 */
public class AgentHostExample {
    /**
     * Name server address every client here uses; a broker must already be registered there.
     */
    private static final String NAMESRV = "127.0.0.1:9876";
    private static final String TOPIC = "AgentExampleTopic";


    /**
     * Prints the agent's custom attributes and action name, marking ignored actions, then calls
     * reset before the next section runs.
     */
    private static void show(String traced) {
        System.out.println("== " + traced + ": attributes " + AgentProxy.getAgent().getCustomAttributes()
                + ", action " + AgentProxy.getAgent().getAction().getName()
                + (AgentProxy.getAgent().getAction().isIgnored() ? " (ignored)" : "") + "\n");
        AgentProxy.getAgent().reset();
    }


    public static void main(String[] args) throws Exception {
        final DefaultMQProducer producer = new DefaultMQProducer("AgentExampleProducer");
        producer.setNamesrvAddr(NAMESRV);
        producer.start();
        // The transaction check listener commits any message the broker asks about.
        final TransactionMQProducer txProducer = new TransactionMQProducer("AgentExampleTxProducer");
        txProducer.setNamesrvAddr(NAMESRV);
        txProducer.setTransactionCheckListener(msg -> LocalTransactionState.COMMIT_MESSAGE);
        txProducer.start();
        final DefaultMQPullConsumer pullConsumer = new DefaultMQPullConsumer("AgentExamplePull");
        pullConsumer.setNamesrvAddr(NAMESRV);
        pullConsumer.start();
        // The push consumer subscribes to the example topic and acks everything; its
        // sendMessageBack is traced below.
        final DefaultMQPushConsumer pushConsumer = new DefaultMQPushConsumer("AgentExamplePush");
        pushConsumer.setNamesrvAddr(NAMESRV);
        pushConsumer.subscribe(TOPIC, "*");
        pushConsumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        pushConsumer.start();
        try {
            final Message msg = new Message(TOPIC, "TagA", "hello traced world".getBytes());
            // The original is the real send; the subclass's send below is the traced call made in
            // its place.
            Inspecter.setOriginal(() -> producer.send(msg));
            // The anonymous subclass answers the real producer's name server address in place of
            // its own.
            final SendResult sent = new DefaultMQProducer_Inspected() {
                public String getNamesrvAddr() {
                    return producer.getNamesrvAddr();
                }
            }.send(msg);
            System.out.println(sent);
            // Printed after the traced send, so any property the plug-in added to msg shows here.
            System.out.println("user properties of the sent message: " + msg.getProperties());
            show("DefaultMQProducer.send");

            final Message txMsg = new Message(TOPIC, "TagTx", "transactional".getBytes());
            // The local transaction executor commits at once, with no argument object.
            Inspecter.setOriginal(() -> txProducer.sendMessageInTransaction(txMsg, (m, arg) -> LocalTransactionState.COMMIT_MESSAGE, null));
            System.out.println(new TransactionMQProducer_Inpsected() {
                public String getNamesrvAddr() {
                    return txProducer.getNamesrvAddr();
                }
            }.sendMessageInTransaction(txMsg, null, null));
            show("TransactionMQProducer.sendMessageInTransaction");

            // the traced message, consumed: its trace header comes back
            final MessageQueue mq = sent.getMessageQueue();
            // Pulling from the sent message's offset returns up to 32 messages starting with it,
            // so msgs.get(0) below is the sent message.
            final List<MessageExt> msgs = pullConsumer.pull(mq, "*", sent.getQueueOffset(), 32).getMsgFoundList();

            final MessageListenerConcurrently listener = (list, context) -> {
                System.out.println("the application's listener got " + list.size() + " messages");
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            };
            // The original runs the application's listener on the pulled list with a null context;
            // the empty subclass's consumeMessage is called in its place.
            Inspecter.setOriginal(() -> listener.consumeMessage(msgs, null));
            System.out.println(new MessageListenerConcurrently_Inspected() {
            }.consumeMessage(msgs, null));
            show("MessageListenerConcurrently.consumeMessage");

            // Same pattern for ordered consumption, with a listener that reports SUCCESS.
            final MessageListenerOrderly orderly = (list, context) -> ConsumeOrderlyStatus.SUCCESS;
            Inspecter.setOriginal(() -> orderly.consumeMessage(msgs, null));
            System.out.println(new MessageListenerOrderly_Inspected() {
            }.consumeMessage(msgs, null));
            show("MessageListenerOrderly.consumeMessage");

            // the callback's onSuccess is the traced method: the client calls it with its result
            final CountDownLatch pulled = new CountDownLatch(1);
            pullConsumer.pull(mq, "*", sent.getQueueOffset(), 32, new PullCallback() {
                public void onSuccess(final PullResult pullResult) {
                    // The original is set inside the callback, since the pull result is only known
                    // here.
                    Inspecter.setOriginal(() -> {
                        System.out.println("the application's callback got " + pullResult);
                        return null;
                    });
                    new PullCallback_Inspected() {
                    }.onSuccess(pullResult);
                    pulled.countDown();
                }

                public void onException(Throwable e) {
                    e.printStackTrace();
                    // Both outcomes count down, so the await below does not block forever on a
                    // failed pull.
                    pulled.countDown();
                }
            });
            // show runs only after the callback has finished.
            pulled.await();
            show("PullCallback.onSuccess");

            // DefaultMQPullConsumerImpl.pull runs the private pullSyncImpl, where the agent weaves
            Inspecter.setOriginal(() -> pullConsumer.getDefaultMQPullConsumerImpl().pull(mq, "*", sent.getQueueOffset(), 32));
            // The private method is looked up by its exact parameter types; setAccessible lets the
            // example call it.
            Method pullSyncImpl = DefaultMQPullConsumerImpl_Inspected.class.getDeclaredMethod("pullSyncImpl",
                MessageQueue.class, String.class, long.class, int.class, boolean.class, long.class);
            pullSyncImpl.setAccessible(true);
            System.out.println(pullSyncImpl.invoke(new DefaultMQPullConsumerImpl_Inspected(), mq, "*", sent.getQueueOffset(), 32, false, 3000L));
            show("DefaultMQPullConsumerImpl.pull");

            // The first pulled message is the one sent above.
            final MessageExt consumed = msgs.get(0);
            // sendMessageBack returns nothing, so call wraps it in a Callable that answers null.
            Inspecter.setOriginal(call(() -> pushConsumer.sendMessageBack(consumed, 3)));
            new DefaultMQPushConsumer_Inspected() {
                public String getNamesrvAddr() {
                    return pushConsumer.getNamesrvAddr();
                }
            }.sendMessageBack(consumed, 3);
            show("DefaultMQPushConsumer.sendMessageBack");

            // The store host prints as /ip:port; dropping the first character leaves ip:port for
            // the broker address.
            final String brokerAddr = consumed.getStoreHost().toString().substring(1);
            Inspecter.setOriginal(call(() -> pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory()
                .getMQClientAPIImpl().consumerSendMessageBack(brokerAddr, consumed, "AgentExamplePush", 3, 3000)));
            // Here the method is called directly on a new MQClientAPIImpl_Inspected with the same
            // arguments as the original.
            new MQClientAPIImpl_Inspected().consumerSendMessageBack(brokerAddr, consumed, "AgentExamplePush", 3, 3000);
            show("MQClientAPIImpl.consumerSendMessageBack");
        }
        finally {
            // Clients stop in reverse of their start order, even when a section throws.
            pushConsumer.shutdown();
            pullConsumer.shutdown();
            txProducer.shutdown();
            producer.shutdown();
        }
    }

    /**
     * A call that returns nothing and may throw, for use with call.
     */
    private interface VoidCall {
        void run() throws Exception;
    }


    /**
     * Adapts a void call to the Callable form the originals take, answering null after it runs.
     */
    private static Callable<Object> call(final VoidCall call) {
        return () -> {
            call.run();
            return null;
        };
    }
}
