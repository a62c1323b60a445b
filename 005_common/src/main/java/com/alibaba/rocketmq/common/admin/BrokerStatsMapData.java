/*
 * Serializable holder for a plain HashMap from string key to StatsItemSet. The map is null until
 * it is set, and the getter returns the live map.
 */
package com.alibaba.rocketmq.common.admin;

import com.alibaba.rocketmq.common.stats.StatsItemSet;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.HashMap;

public class BrokerStatsMapData extends RemotingSerializable {
	private HashMap<String, StatsItemSet> statsItems;

	public HashMap<String, StatsItemSet> getStatsItems() {
		return statsItems;
	}

	public void setStatsItems(HashMap<String, StatsItemSet> statsItems) {
		this.statsItems = statsItems;
	}
}
