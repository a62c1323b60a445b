/*
 * Holds one snapshot of consumption counters and oldest-pending timestamps, and can fold another
 * snapshot into itself. mergeStats sums the message counts and the offset difference, keeps the
 * larger consuming time, and keeps the earliest positive value of each timestamp, treating zero or
 * below as unset. Every field starts at zero, so a fresh item merged with another takes on that
 * item's values when they are non-negative. This lets totals be built by merging several items
 * into a new one. The other members are plain accessors and a string form that lists every field.
 */
package com.alibaba.rocketmq.common.admin;

public class ConsumeStatsItem {
	// 从最小的offset到当前的最大offset，中间总共有多少条消息
	private long snapshotToConsumeMsgNum = 0L;
	// 当前正在消费的消息
	private long snapshotConsumingNotAckMsgNum = 0L;
	// 被消费过的消息
	private long snapshotConsumedMsgNum = 0L;
	// 消费失败的总消息条数
	private long snapshotRetryMsgNum = 0L;
	// 所有正在消费的消息中，最大的未确认时间与当前系统的差值
	private long snapshotMaxMsgConsumingTime = 0L;
	// 最小但没有确认消息的消费消息的时间戳
	private long snapshotFirstNotAckMsgTimestamp = 0L;
	// 最小但没有消费消息的消费消息的时间戳
	private long snapshotFirstNotConsumeMsgTimestamp = 0L;
	// 最小但没有拉取消息的消费消息的时间戳
	private long snapshotFirstNotPullMsgTimestamp = 0L;
	// broker offset 与消费 offset 的差值
	private long snapshotBrokerOffsetAndConsumeOffsetDiff = 0L;

	/**
	 * Changes this item in place and reads other only through its getters; other must not be null.
	 * Example: this has toConsume 10 and firstNotAck 500, other has toConsume 4 and firstNotAck
	 * 300. The result is toConsume 14 and firstNotAck 300.
	 */
	public void mergeStats(ConsumeStatsItem other) {
		this.snapshotToConsumeMsgNum += other.getSnapshotToConsumeMsgNum();
		this.snapshotConsumingNotAckMsgNum += other
				.getSnapshotConsumingNotAckMsgNum();
		this.snapshotConsumedMsgNum += other.getSnapshotConsumedMsgNum();
		this.snapshotRetryMsgNum += other.getSnapshotRetryMsgNum();
		// The consuming time is a maximum, not a sum: merging 80 into 120 leaves 120, and merging
		// 150 into 120 gives 150.
		if (this.snapshotMaxMsgConsumingTime < other
				.getSnapshotMaxMsgConsumingTime()) {
			this.snapshotMaxMsgConsumingTime = other
					.getSnapshotMaxMsgConsumingTime();
		}
		// Take the other timestamp when ours is unset (zero or below), or when the other one is
		// set and earlier. If ours is 500 and the other is 0, 500 is kept, because an unset value
		// never replaces a set one. If both are 0, the result stays 0.
		if ((this.snapshotFirstNotAckMsgTimestamp <= 0)
				|| (0 < other.getSnapshotFirstNotAckMsgTimestamp() && other
						.getSnapshotFirstNotAckMsgTimestamp() < this.snapshotFirstNotAckMsgTimestamp)) {
			this.snapshotFirstNotAckMsgTimestamp = other
					.getSnapshotFirstNotAckMsgTimestamp();
		}
		// Same earliest-set rule as above, applied to the first not-consumed timestamp.
		if ((this.snapshotFirstNotConsumeMsgTimestamp <= 0)
				|| (0 < other.getSnapshotFirstNotConsumeMsgTimestamp() && other
						.getSnapshotFirstNotConsumeMsgTimestamp() < this.snapshotFirstNotConsumeMsgTimestamp)) {
			this.snapshotFirstNotConsumeMsgTimestamp = other
					.getSnapshotFirstNotConsumeMsgTimestamp();
		}
		// Same earliest-set rule again, applied to the first not-pulled timestamp.
		if ((this.snapshotFirstNotPullMsgTimestamp <= 0)
				|| (0 < other.getSnapshotFirstNotPullMsgTimestamp() && other
						.getSnapshotFirstNotPullMsgTimestamp() < this.snapshotFirstNotPullMsgTimestamp)) {
			this.snapshotFirstNotPullMsgTimestamp = other
					.getSnapshotFirstNotPullMsgTimestamp();
		}
		// The offset gap is added like the counts, so a merged item reports the combined gap of
		// everything merged into it: gaps of 7 and 3 give 10.
		this.snapshotBrokerOffsetAndConsumeOffsetDiff += other
				.getSnapshotBrokerOffsetAndConsumeOffsetDiff();
	}

	// ======================================set/get========================================

	public long getSnapshotConsumingNotAckMsgNum() {
		return snapshotConsumingNotAckMsgNum;
	}

	public void setSnapshotConsumingNotAckMsgNum(
			long snapshotConsumingNotAckMsgNum) {
		this.snapshotConsumingNotAckMsgNum = snapshotConsumingNotAckMsgNum;
	}

	public long getSnapshotToConsumeMsgNum() {
		return snapshotToConsumeMsgNum;
	}

	public void setSnapshotToConsumeMsgNum(long snapshotToConsumeMsgNum) {
		this.snapshotToConsumeMsgNum = snapshotToConsumeMsgNum;
	}

	public long getSnapshotMaxMsgConsumingTime() {
		return snapshotMaxMsgConsumingTime;
	}

	public void setSnapshotMaxMsgConsumingTime(long snapshotMaxMsgConsumingTime) {
		this.snapshotMaxMsgConsumingTime = snapshotMaxMsgConsumingTime;
	}

	public long getSnapshotFirstNotAckMsgTimestamp() {
		return snapshotFirstNotAckMsgTimestamp;
	}

	public void setSnapshotFirstNotAckMsgTimestamp(
			long snapshotFirstNotAckMsgTimestamp) {
		this.snapshotFirstNotAckMsgTimestamp = snapshotFirstNotAckMsgTimestamp;
	}

	public long getSnapshotFirstNotConsumeMsgTimestamp() {
		return snapshotFirstNotConsumeMsgTimestamp;
	}

	public void setSnapshotFirstNotConsumeMsgTimestamp(
			long snapshotFirstNotConsumeMsgTimestamp) {
		this.snapshotFirstNotConsumeMsgTimestamp = snapshotFirstNotConsumeMsgTimestamp;
	}

	public long getSnapshotConsumedMsgNum() {
		return snapshotConsumedMsgNum;
	}

	public void setSnapshotConsumedMsgNum(long snapshotConsumedMsgNum) {
		this.snapshotConsumedMsgNum = snapshotConsumedMsgNum;
	}

	public long getSnapshotRetryMsgNum() {
		return snapshotRetryMsgNum;
	}

	public void setSnapshotRetryMsgNum(long snapshotRetryMsgNum) {
		this.snapshotRetryMsgNum = snapshotRetryMsgNum;
	}

	public long getSnapshotFirstNotPullMsgTimestamp() {
		return snapshotFirstNotPullMsgTimestamp;
	}

	public void setSnapshotFirstNotPullMsgTimestamp(
			long snapshotFirstNotPullMsgTimestamp) {
		this.snapshotFirstNotPullMsgTimestamp = snapshotFirstNotPullMsgTimestamp;
	}

	public long getSnapshotBrokerOffsetAndConsumeOffsetDiff() {
		return snapshotBrokerOffsetAndConsumeOffsetDiff;
	}

	public void setSnapshotBrokerOffsetAndConsumeOffsetDiff(
			long snapshotBrokerOffsetAndConsumeOffsetDiff) {
		this.snapshotBrokerOffsetAndConsumeOffsetDiff = snapshotBrokerOffsetAndConsumeOffsetDiff;
	}

	/**
	 * Lists all nine fields in declaration order, each as name=value.
	 */
	@Override
	public String toString() {
		return "ConsumeStatsItem [snapshotToConsumeMsgNum="
				+ snapshotToConsumeMsgNum + ", snapshotConsumingNotAckMsgNum="
				+ snapshotConsumingNotAckMsgNum + ", snapshotConsumedMsgNum="
				+ snapshotConsumedMsgNum + ", snapshotRetryMsgNum="
				+ snapshotRetryMsgNum + ", snapshotMaxMsgConsumingTime="
				+ snapshotMaxMsgConsumingTime
				+ ", snapshotFirstNotAckMsgTimestamp="
				+ snapshotFirstNotAckMsgTimestamp
				+ ", snapshotFirstNotConsumeMsgTimestamp="
				+ snapshotFirstNotConsumeMsgTimestamp
				+ ", snapshotFirstNotPullMsgTimestamp="
				+ snapshotFirstNotPullMsgTimestamp
				+ ", snapshotBrokerOffsetAndConsumeOffsetDiff="
				+ snapshotBrokerOffsetAndConsumeOffsetDiff + "]";
	}
}
