package com.alibaba.rocketmq.client.comsumerproxy;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.util.Set;

/**
 * Pulls the queues of one topic and resets the stored consume progress of queue 0 to zero.
 */
public class ComsumerProxy {

	/**
	 * 拉取主题的消息队列，并将队列0的消费进度重置为0
	 */
	public static void main(String[] args) throws MQClientException {
		DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("SDECOCONSUMER");
		// 设置宿主和端口号（系统属性rocketmq.namesrv.addr优先）
		consumer.setNamesrvAddr(System.getProperty("rocketmq.namesrv.addr", "10.10.10.141:9876"));
		consumer.setInstanceName("ComsumerProxy");
		// In clustering mode the offset belongs to the consumer group, so the reset affects every
		// member of that group.
		consumer.setMessageModel(MessageModel.CLUSTERING);// CLUSTERING集群。BroadCasting
															// 广播
		// The topic is registered before start: the consumer's rebalance takes its queues then, and
		// only the offsets of those queues are stored on the broker.
		String topic = "FJXTEST";
		consumer.registerMessageQueueListener(topic, null);
		consumer.start();

		try {
			// start() must already have run here.
			Set<MessageQueue> mqs = consumer.fetchSubscribeMessageQueues(topic);
			System.out.println("mqs.size() " + mqs.size());

			for (MessageQueue mq : mqs) {
				// Only queue 0 is reset; the other queues keep their stored progress.
				if (mq.getQueueId() == 0) {
					consumer.updateConsumeOffset(mq, 0L);
					consumer.getDefaultMQPullConsumerImpl().getOffsetStore().persist(mq);

				}
			}

		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		} finally {
			consumer.shutdown();
		}

	}
}
