/*
 * A plain bean for one flattened statistic row: where the messages came from, which abnormal code,
 * how many messages and when. toString prints every field in declaration order.
 */
package com.alibaba.rocketmq.common.protocol.stats;

/**
 * 生产者某topic某异常码的统计记录
 */
public class ProduceStatus {

	private String topic;
	private String clusterName;// 集群名称
	private String groupName;// 分组名称
	private String ip;
	/**
	 * Kept as text, the same key used in ProduceTopicStats' table.
	 */
	private String abnormalCode;// 异常码
	/**
	 * In ProducerReportsTest, a TIMEOUT entry with 3 messages at time 100 and 2 at time 250
	 * decodes to msgNums 5 and createTime 250: the sum of the counts and the latest time.
	 */
	private long msgNums;// 消息数
	private long createTime;// 最近时间


	public String getTopic() {
		return topic;
	}


	public void setTopic(String topic) {
		this.topic = topic;
	}


	public String getClusterName() {
		return clusterName;
	}


	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}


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


	public String getAbnormalCode() {
		return abnormalCode;
	}


	public void setAbnormalCode(String abnormalCode) {
		this.abnormalCode = abnormalCode;
	}


	public long getMsgNums() {
		return msgNums;
	}


	public void setMsgNums(long msgNums) {
		this.msgNums = msgNums;
	}


	public long getCreateTime() {
		return createTime;
	}


	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}


	@Override
	public String toString() {
		return "ProduceStatus [topic=" + topic + ", clusterName=" + clusterName + ", groupName=" + groupName
				+ ", ip=" + ip + ", abnormalCode=" + abnormalCode + ", msgNums=" + msgNums + ", createTime="
				+ createTime + "]";
	}
}
