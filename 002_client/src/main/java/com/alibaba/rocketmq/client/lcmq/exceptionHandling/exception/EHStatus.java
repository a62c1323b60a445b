/*
 * Status strings returned by the save methods for success or failure.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception;

public class EHStatus {
	/*
	 * 信息发送成功
	 */
	public static String SEND_SUCCESS = "00";
	/*
	 * 信息发送失败
	 */
	public static String SEND_FAIL = "01";
}
