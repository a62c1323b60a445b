/*
 * Holds a two-level concurrent map as a serializable body with plain accessors: outer string key,
 * then inner string key, then BrokerStatsData.
 */
package com.alibaba.rocketmq.common.admin;

import com.alibaba.rocketmq.common.protocol.body.BrokerStatsData;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.concurrent.ConcurrentHashMap;

public class BrokerConsumeTPSData extends RemotingSerializable{
	/**
	 * The getter hands out the live outer and inner maps, not copies. The outer map is null until
	 * it is set.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, BrokerStatsData>> brokerStatsData;

	public ConcurrentHashMap<String, ConcurrentHashMap<String, BrokerStatsData>> getBrokerStatsData() {
		return brokerStatsData;
	}

	public void setBrokerStatsData(
			ConcurrentHashMap<String, ConcurrentHashMap<String, BrokerStatsData>> brokerStatsData) {
		this.brokerStatsData = brokerStatsData;
	}
}
