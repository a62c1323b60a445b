/*
 * Keeps named groups of request statistics, backed by one scheduled thread that is handed to each
 * StatsItemSet. Only the command-count group is registered, in the constructor, and shutdown stops
 * that thread.
 */
package com.alibaba.rocketmq.common.stats;

import com.alibaba.rocketmq.common.ThreadFactoryImpl;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotingStatsManager {
	private static final Logger log = LoggerFactory.getLogger("RocketmqStats");
	// 统计定时线程
	private final ScheduledExecutorService scheduledExecutorService = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("RemotingStatsThread"));
	// 收到的命令统计
	public static final String REQUEST_CMD_NUMS = "REQUEST_CMD_NUMS";

	private final HashMap<String/* stats name */, StatsItemSet> statsTable =
			new HashMap<String, StatsItemSet>();


	public RemotingStatsManager() {
		// This is the only entry in the table, so getStatsItem and incRequestCmdNums work only
		// with REQUEST_CMD_NUMS.
		this.statsTable.put(REQUEST_CMD_NUMS, new StatsItemSet(REQUEST_CMD_NUMS, this.scheduledExecutorService, log));
	}


	/**
	 * 启动stats
	 */
	public void start() {
	}


	/**
	 * 关闭stats
	 */
	public void shutdown() {
		this.scheduledExecutorService.shutdown();
	}


	/**
	 * 获取一统计点值
	 */
	public StatsItem getStatsItem(final String statsName, final String statsKey) {
		try {
			// An unknown statsName yields null from the map; the resulting exception is caught, so
			// the caller gets null.
			return this.statsTable.get(statsName).getStatsItem(statsKey);
		}
		catch (Exception e) {
		}

		return null;
	}


	/**
	 * 追加请求命令
	 */
	public void incRequestCmdNums(String key) {
		// Passes 1 and 1 to addValue under the given key, once for each call.
		this.statsTable.get(REQUEST_CMD_NUMS).addValue(key, 1, 1);
	}


	public HashMap<String, StatsItemSet> getStatsTable() {
		HashMap<String/* stats name */, StatsItemSet> val = new HashMap<String, StatsItemSet>();
		// The copy is shallow: callers can't alter this table, but they share the same
		// StatsItemSet objects.
		val.putAll(this.statsTable);
		return val;
	}

}
