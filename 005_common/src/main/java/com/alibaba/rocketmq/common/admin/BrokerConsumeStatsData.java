/*
 * Bundles a consumer group name, its ConsumeStatsV2 snapshot and a concurrent map of
 * BrokerStatsData keyed by string into one serializable body. All three fields start null and are
 * filled only by their setters; nothing here merges or checks them.
 */
package com.alibaba.rocketmq.common.admin;

import com.alibaba.rocketmq.common.protocol.body.BrokerStatsData;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.concurrent.ConcurrentHashMap;

public class BrokerConsumeStatsData extends RemotingSerializable {
	private String consumerGroupName;
	private ConsumeStatsV2 consumeStats;
	/**
	 * ConcurrentHashMap rejects null keys and values, so no entry here may be null.
	 */
	private ConcurrentHashMap<String, BrokerStatsData> brokerStatsData;

	public ConsumeStatsV2 getConsumeStats() {
		return consumeStats;
	}

	public void setConsumeStats(ConsumeStatsV2 consumeStats) {
		this.consumeStats = consumeStats;
	}

	public String getConsumerGroupName() {
		return consumerGroupName;
	}

	public void setConsumerGroupName(String consumerGroupName) {
		this.consumerGroupName = consumerGroupName;
	}

	public ConcurrentHashMap<String, BrokerStatsData> getBrokerStatsData() {
		return brokerStatsData;
	}

	public void setBrokerStatsData(
			ConcurrentHashMap<String, BrokerStatsData> brokerStatsData) {
		this.brokerStatsData = brokerStatsData;
	}
}
