/*
 * Consumer contract: start through GetInstance, shut down, and replay stored failures.
 */
package com.alibaba.rocketmq.client.lcmq.consumer;

import java.util.Map;

public interface IConsumer
{
	public void GetInstance();
	public void getShutDown();
	public String sendLogMsg(Map<String,Object> map);
}
