/*
 * Per-topic producer statistics: the cluster name and a table from abnormal code to message counts
 * by time. The getter returns the live table, so callers fill it in place rather than through the
 * setter.
 */
package com.alibaba.rocketmq.common.protocol.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * 生产者某topic的异常统计
 */
public class ProduceTopicStats {

	private String clusterName;// 集群名称
	private HashMap<String/* abnormal code */, Map<Long/* create time */, Long/* msg nums */>> abnormalStatsTable =
			new HashMap<String, Map<Long, Long>>();


	public String getClusterName() {
		return clusterName;
	}


	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}


	public HashMap<String, Map<Long, Long>> getAbnormalStatsTable() {
		return abnormalStatsTable;
	}


	public void setAbnormalStatsTable(HashMap<String, Map<Long, Long>> abnormalStatsTable) {
		this.abnormalStatsTable = abnormalStatsTable;
	}
}
