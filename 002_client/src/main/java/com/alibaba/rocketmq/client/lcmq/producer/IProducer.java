/*
 * Producer contract: send a message or log message described by a parameter map.
 */
package com.alibaba.rocketmq.client.lcmq.producer;

import java.util.Map;

public interface IProducer {
	
	public void GetInstance();

	public String sendMsg(Map<String, Object> params);

	public String sendLogMsg(Map<String, Object> params);

}
