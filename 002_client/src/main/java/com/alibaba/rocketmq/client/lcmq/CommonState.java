/*
 * Shared string status codes for producers and consumers. The consumer listener compares handler
 * results against CONSUMER_FAIL and log-save results against SEND_FAIL; the other codes are plain
 * labels.
 */
package com.alibaba.rocketmq.client.lcmq;

/**
 * 生产者 消费者 公用异常状态
 * 
 * 
 */
public class CommonState {
	/**
	 * 消息发送结果：成功
	 */
	public static String SEND_SUCCESS = "SEND_SUCCESS";
	/**
	 * 消息发送结果：失败
	 */
	public static String SEND_FAIL = "SEND_FAIL";
	
	/**
	 * 消息发送结果：成功
	 */
	public static String SEND_OK = "SEND_OK";
	
	public static String FLUSH_DISK_TIMEOUT = "FLUSH_DISK_TIMEOUT";
	public static String FLUSH_SLAVE_TIMEOUT = "FLUSH_SLAVE_TIMEOUT" ;
	public static String SLAVE_NOT_AVAILABLE = "SLAVE_NOT_AVAILABLE" ;
	
	/**
	 * 消费结果：失败
	 */
	public static String CONSUMER_FAIL = "CONSUMER_FAIL";
	/**
	 * 消费结果：成功
	 */
	public static String CONSUMER_SUCCESS = "CONSUMER_SUCCESS" ;
	
	public static String RECONSUMER = "0";
	public static String ERROR = "1";
	
}
