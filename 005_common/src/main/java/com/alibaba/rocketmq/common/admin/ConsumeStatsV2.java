/*
 * Carries consumption statistics keyed first by consumer group at two levels, per message queue
 * and per topic, plus one queue stats item and a creation timestamp. mergeStats folds another
 * instance into this one, group by group and then entry by entry. Where both sides have an entry,
 * it calls ConsumeStatsItem.mergeStats. Groups or entries that exist only in the other instance
 * are put in by reference, not copied. Later merges into this instance therefore change maps and
 * items that the other instance still holds.
 */
package com.alibaba.rocketmq.common.admin;

import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.body.TopicQueueStatsItem;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.HashMap;

public class ConsumeStatsV2 extends RemotingSerializable {
	// consumerGroup : MessageQueue : consume stats item
	private HashMap<String/* consumerGroup */, HashMap<MessageQueue, ConsumeStatsItem>> stats = new HashMap<String, HashMap<MessageQueue, ConsumeStatsItem>>();
	// consumerGroup : topic : total consume stats item
	private HashMap<String, HashMap<String, ConsumeStatsItem>> topicStats = new HashMap<String, HashMap<String, ConsumeStatsItem>>();
	/**
	 * mergeStats does not touch this field, so a merged result keeps this instance's value.
	 */
	private TopicQueueStatsItem topicQueueStatsItem;
	/**
	 * Set from the clock when the object is built; mergeStats leaves it unchanged.
	 */
	private long timestamp = System.currentTimeMillis();

	// ************************************************set/get**********************************************************************
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public HashMap<String/* consumerGroup */, HashMap<MessageQueue, ConsumeStatsItem>> getStats() {
		return stats;
	}

	public void setStats(
			HashMap<String, HashMap<MessageQueue, ConsumeStatsItem>> stats) {
		this.stats = stats;
	}

	public HashMap<String, HashMap<String, ConsumeStatsItem>> getTopicStats() {
		return topicStats;
	}

	public void setTopicStats(
			HashMap<String, HashMap<String, ConsumeStatsItem>> topicStats) {
		this.topicStats = topicStats;
	}

	public TopicQueueStatsItem getTopicQueueStatsItem() {
		return topicQueueStatsItem;
	}

	public void setTopicQueueStatsItem(
			TopicQueueStatsItem topicQueueStatsItem) {
		this.topicQueueStatsItem = topicQueueStatsItem;
	}

	/**
	 * A null argument does nothing. Both instances' stats and topicStats maps must be non-null, or
	 * the loops throw.
	 */
	public void mergeStats(ConsumeStatsV2 consumeStats) {
		if (consumeStats != null) {
			// Topic level first. A group missing here adopts the other's whole inner map; a group
			// already present is merged topic by topic.
			for (String consumerGroup : consumeStats.getTopicStats().keySet()) {
				if (!this.topicStats.containsKey(consumerGroup)) {
					this.topicStats.put(consumerGroup,
							consumeStats.getTopicStats().get(consumerGroup));
				} else {
					for (String topic : consumeStats.getTopicStats()
							.get(consumerGroup).keySet()) {
						if (!this.topicStats.get(consumerGroup).containsKey(
								topic)) {
							this.topicStats
									.get(consumerGroup)
									.put(topic,
											consumeStats.getTopicStats()
													.get(consumerGroup)
													.get(topic));
						} else {
							// Both sides have this group and topic, so the item sums and mins
							// apply. For example, 10 and 4 pending messages give 14.
							this.topicStats
									.get(consumerGroup).get(topic)
									.mergeStats(consumeStats.getTopicStats()
											.get(consumerGroup).get(topic));
						}
					}
				}
			}
			// Queue level follows the same rule, keyed by MessageQueue. Queues from different
			// sources match only through MessageQueue equals and hashCode.
			for (String consumerGroup : consumeStats.getStats().keySet()) {
				if (!this.stats.containsKey(consumerGroup)) {
					this.stats.put(consumerGroup,
							consumeStats.getStats().get(consumerGroup));
				} else {
					for (MessageQueue mq : consumeStats.getStats().get(
							consumerGroup).keySet()) {
						if (!this.stats.get(consumerGroup).containsKey(mq)) {
							this.stats.get(consumerGroup).put(mq,
									consumeStats.getStats().get(consumerGroup)
											.get(mq));
						} else {
							this.stats.get(consumerGroup)
									.get(mq)
									.mergeStats(consumeStats
											.getStats().get(consumerGroup)
											.get(mq));
						}
					}
				}
			}
		}
	}
}
