/*
 * Serializable holder for one concurrent map from string key to BrokerStatsData. It only has a
 * getter and setter, and the map stays null until it is set.
 */
package com.alibaba.rocketmq.common.admin;

import com.alibaba.rocketmq.common.protocol.body.BrokerStatsData;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.concurrent.ConcurrentHashMap;

public class AllTopicProduceTPSData extends RemotingSerializable {
	private ConcurrentHashMap<String, BrokerStatsData> produceTPSData;

	public ConcurrentHashMap<String, BrokerStatsData> getProduceTPSData() {
		return produceTPSData;
	}

	public void setProduceTPSData(
			ConcurrentHashMap<String, BrokerStatsData> produceTPSData) {
		this.produceTPSData = produceTPSData;
	}
}
