/*
 * Checked exception for identifier generation failures, with constructors for a message, a cause,
 * or both.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling.util.id;

import org.apache.commons.lang.exception.NestableException;

public class IdException extends NestableException {
	
	public IdException(Throwable root){
		super(root);
	}
	
	public IdException(String msg, Throwable root){
		super(msg,root);
	}
	
	public IdException(String msg){
		super(msg);
	}
}
