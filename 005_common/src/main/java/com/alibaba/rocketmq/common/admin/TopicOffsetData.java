/*
 * Serializable map from string key to TopicStatsTable. It starts as an empty map rather than null,
 * so callers can fill it through getOffsetTable without first calling the setter.
 */
package com.alibaba.rocketmq.common.admin;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.HashMap;

/**
 * 
 * Queue中各Topic对应的最小offset及最大offset
 */
public class TopicOffsetData extends RemotingSerializable {
	private HashMap<String , TopicStatsTable> offsetTable = new HashMap<String,TopicStatsTable>();

	public HashMap<String, TopicStatsTable> getOffsetTable() {
		return offsetTable;
	}

	public void setOffsetTable(HashMap<String, TopicStatsTable> offsetTable) {
		this.offsetTable = offsetTable;
	}
}
