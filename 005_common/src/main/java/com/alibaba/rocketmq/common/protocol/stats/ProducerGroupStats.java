/*
 * Holds one producer client's per-topic abnormal-send counts and flattens them into ProduceStatus
 * rows. A received body is uncompressed and decoded into this class through the
 * RemotingSerializable base. The client identity fields are then copied onto every row.
 * topicStatsTable maps a topic to its ProduceTopicStats, whose abnormal table maps a code to
 * time-to-count entries. Client fields other than groupName and ip are kept but never reach the
 * rows.
 */
package com.alibaba.rocketmq.common.protocol.stats;

import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 生产者分组信息
 */
public class ProducerGroupStats extends RemotingSerializable {

	private String groupName;// 分组名称
	private String ip;// ip
	private String clientInstance;// 客户端实例
	private String clientLanguage;// 语言
	private String clientVersion;// 客户端版本
	private String clientId;// 客户端ID
	/**
	 * Never null by default, but the setter can replace it, and toProduceStatusList then reads
	 * whatever map was set.
	 */
	private HashMap<String, ProduceTopicStats> topicStatsTable = new HashMap<String, ProduceTopicStats>();// 各topic生产信息


	public String getGroupName() {
		return groupName;
	}


	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}


	public String getIp() {
		return ip;
	}


	public void setIp(String ip) {
		this.ip = ip;
	}


	public HashMap<String, ProduceTopicStats> getTopicStatsTable() {
		return topicStatsTable;
	}


	public void setTopicStatsTable(HashMap<String, ProduceTopicStats> topicStatsTable) {
		this.topicStatsTable = topicStatsTable;
	}


	public String getClientInstance() {
		return clientInstance;
	}


	public void setClientInstance(String clientInstance) {
		this.clientInstance = clientInstance;
	}


	public String getClientLanguage() {
		return clientLanguage;
	}


	public void setClientLanguage(String clientLanguage) {
		this.clientLanguage = clientLanguage;
	}


	public String getClientVersion() {
		return clientVersion;
	}


	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}


	public String getClientId() {
		return clientId;
	}


	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


	/**
	 * Emits one row per topic and abnormal code that has at least one entry; an empty table gives
	 * an empty list.
	 */
	public List<ProduceStatus> toProduceStatusList() {
		long msgNums = 0;
		long createTime = 0;
		List<ProduceStatus> produceStatusList = new LinkedList<ProduceStatus>();
		for (String topic : this.topicStatsTable.keySet()) {
			ProduceTopicStats topicStats = topicStatsTable.get(topic);
			HashMap<String, Map<Long, Long>> abnormalStatsTable = topicStats.getAbnormalStatsTable();
			for (String abnormalCode : abnormalStatsTable.keySet()) {
				Map<Long, Long> createTimeAndMsgNumMap = abnormalStatsTable.get(abnormalCode);
				// An empty map yields no row, so a code with no recorded entries is left out of
				// the list.
				if (createTimeAndMsgNumMap.isEmpty()) {
					continue;
				}
				// Both totals restart for each code so one code's counts never leak into the next
				// row.
				msgNums = 0;
				createTime = 0;
				for (Map.Entry<Long, Long> entry : createTimeAndMsgNumMap.entrySet()) {
					// The row keeps the largest key and the sum of all values; for entries
					// {1000:3, 2000:5} this gives createTime 2000 and msgNums 8. If every key is
					// negative, createTime stays 0.
					if (createTime < entry.getKey()) {
						createTime = entry.getKey();
					}
					msgNums += entry.getValue();
				}
				ProduceStatus produceStatus = new ProduceStatus();
				produceStatus.setTopic(topic);
				produceStatus.setClusterName(topicStats.getClusterName());
				produceStatus.setGroupName(groupName);
				produceStatus.setIp(ip);
				produceStatus.setAbnormalCode(abnormalCode);
				produceStatus.setMsgNums(msgNums);
				produceStatus.setCreateTime(createTime);
				produceStatusList.add(produceStatus);
			}
		}
		return produceStatusList;
	}


	/**
	 * The body must be compressed; the result equals decodeMsgBodyAll(body).toProduceStatusList().
	 */
	public static List<ProduceStatus> decodeMsgBody(byte[] body) throws IOException {
		byte[] data = UtilAll.uncompress(body);
		ProducerGroupStats groupStatsInfo = decode(data, ProducerGroupStats.class);
		return groupStatsInfo.toProduceStatusList();
	}


	/**
	 * Returns the whole decoded object, so client fields such as clientId stay available.
	 */
	public static ProducerGroupStats decodeMsgBodyAll(byte[] body) throws IOException {
		byte[] data = UtilAll.uncompress(body);
		return decode(data, ProducerGroupStats.class);
	}
}
