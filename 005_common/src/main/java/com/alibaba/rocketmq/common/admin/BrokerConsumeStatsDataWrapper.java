/*
 * Wraps a concurrent map from string key to BrokerConsumeTPSData so it can be serialized as one
 * body. The map stays null until it is set.
 */
package com.alibaba.rocketmq.common.admin;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.concurrent.ConcurrentHashMap;

public class BrokerConsumeStatsDataWrapper extends RemotingSerializable {
	/**
	 * Being a ConcurrentHashMap, it throws on null keys or values.
	 */
	private ConcurrentHashMap<String, BrokerConsumeTPSData> brokerConsumeStatsDataMap;

	public ConcurrentHashMap<String, BrokerConsumeTPSData> getBrokerConsumeStatsDataMap() {
		return brokerConsumeStatsDataMap;
	}

	public void setBrokerConsumeStatsDataMap(
			ConcurrentHashMap<String, BrokerConsumeTPSData> brokerConsumeStatsDataMap) {
		this.brokerConsumeStatsDataMap = brokerConsumeStatsDataMap;
	}
}
