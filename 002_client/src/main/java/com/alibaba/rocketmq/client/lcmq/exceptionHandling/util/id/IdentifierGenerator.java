package com.alibaba.rocketmq.client.lcmq.exceptionHandling.util.id;

import java.io.Serializable;

/**
 * 标识生成接口
 *
 */
public interface IdentifierGenerator {
	/**
	 * 生成一个标识
	 * 
	 * @throws IdException
	 */
	public Serializable generate() throws IdException;
}
