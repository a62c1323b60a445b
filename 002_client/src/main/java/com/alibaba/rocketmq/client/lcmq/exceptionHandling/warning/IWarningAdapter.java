/*
 * Receiver of exception warnings fanned out by ExceptionWarning.sendMsg.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling.warning;

import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHException;

public interface IWarningAdapter {
	public void init();
	public void sendMsg(EHException exception);
}
