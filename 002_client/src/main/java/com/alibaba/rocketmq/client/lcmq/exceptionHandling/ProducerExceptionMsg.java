/*
 * Mutable record of one producer-side failure: the message's topic, tags, key, body and the
 * ordering field, together with retry, dead-letter and handling flags. Apart from setBodybyString,
 * which turns text into body bytes, the getters and setters only read and write fields with no
 * checks, and toString gives a one-line summary.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling;

/**
 * 生产失败记录：一条未能发送（或因同KEY已有失败记录而转存）的消息
 */
public class ProducerExceptionMsg {
	private String id;// 记录ID
	private String topic;// 消息主题
	private String tags;// 消息标签
	private String key;// 消息KEY
	private byte[] body;// 消息体
	/**
	 * Text that decides which queue the message is assigned to; it has no check of its own.
	 */
	private String orderId;// 队列分配字段 QUERY_ID
	private String creatTime;// 记录时间（毫秒）
	/**
	 * Starts at 0 until set.
	 */
	private int repeatCount;// 重试次数
	private char repeatStatus;// 重校状态：'0'未重校，'1'已重校
	private String successTime;// 重校成功时间（毫秒）
	private String cause;// 失败原因
	private String mgsId;// 消息ID
	private String queueNum;// 队列编号
	private String broker;// broker
	private String producer;// 生产者
	private String consumer;// 消费者
	private char deadMsg;// 死信：'0'正常，'1'重试用尽
	private char dealStatus;// 处理状态：'0'未处理


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getTopic() {
		return topic;
	}


	public void setTopic(String topic) {
		this.topic = topic;
	}


	public String getTags() {
		return tags;
	}


	public void setTags(String tags) {
		this.tags = tags;
	}


	public String getKey() {
		return key;
	}


	public void setKey(String key) {
		this.key = key;
	}


	/**
	 * Returns the stored array itself; a caller's changes show in the record.
	 */
	public byte[] getBody() {
		return body;
	}


	/**
	 * Keeps the caller's array without copying it.
	 */
	public void setBody(byte[] body) {
		this.body = body;
	}


	public String getOrderId() {
		return orderId;
	}


	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}


	public String getCreatTime() {
		return creatTime;
	}


	public void setCreatTime(String creatTime) {
		this.creatTime = creatTime;
	}


	public int getRepeatCount() {
		return repeatCount;
	}


	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}


	public char getRepeatStatus() {
		return repeatStatus;
	}


	public void setRepeatStatus(char repeatStatus) {
		this.repeatStatus = repeatStatus;
	}


	public String getSuccessTime() {
		return successTime;
	}


	public void setSuccessTime(String successTime) {
		this.successTime = successTime;
	}


	public String getCause() {
		return cause;
	}


	public void setCause(String cause) {
		this.cause = cause;
	}


	public String getMgsId() {
		return mgsId;
	}


	public void setMgsId(String mgsId) {
		this.mgsId = mgsId;
	}


	public String getQueueNum() {
		return queueNum;
	}


	public void setQueueNum(String queueNum) {
		this.queueNum = queueNum;
	}


	public String getBroker() {
		return broker;
	}


	public void setBroker(String broker) {
		this.broker = broker;
	}


	public String getProducer() {
		return producer;
	}


	public void setProducer(String producer) {
		this.producer = producer;
	}


	public String getConsumer() {
		return consumer;
	}


	public void setConsumer(String consumer) {
		this.consumer = consumer;
	}


	public char getDeadMsg() {
		return deadMsg;
	}


	public void setDeadMsg(char deadMsg) {
		this.deadMsg = deadMsg;
	}


	public char getDealStatus() {
		return dealStatus;
	}


	public void setDealStatus(char dealStatus) {
		this.dealStatus = dealStatus;
	}


	/**
	 * Sets the body from text, in the platform's default charset.
	 */
	public void setBodybyString(String body) {
		// null stays null. Other text uses the default charset, so bytes for non-ASCII text can
		// differ between machines.
		this.body = body == null ? null : body.getBytes();
	}


	@Override
	public String toString() {
		// Same fields as the consumer record's summary; body, orderId and the flags are left out.
		return "ProducerExceptionMsg [id=" + id + ", topic=" + topic + ", tags=" + tags + ", key=" + key + ", mgsId=" + mgsId
				+ ", repeatCount=" + repeatCount + ", repeatStatus=" + repeatStatus + ", cause=" + cause + "]";
	}
}
