/*
 * Checked exception that keeps the wrapped exception as its cause and message, plus a status code
 * that stays null until setMQExceptionCode is called.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception;

public class EHException extends Exception {

	private static final long serialVersionUID = 6553728866729417094L;
	
	private String MQExceptionCode;
	
	public EHException(Exception e) {
		super(e.getMessage(),e);
	}
	
	public String getMQExceptionCode() {
		return MQExceptionCode;
	}
	public void setMQExceptionCode(String mQExceptionCode) {
		MQExceptionCode = mQExceptionCode;
	}
}
