/*
 * Creates the consumer by reflection once JavaVersionUtil.checkVersion passes, and forwards calls
 * to it. Shutdown reaches the shared singleton, while sendLogMsg runs on the reflectively created
 * object with its own exception service.
 */
package com.alibaba.rocketmq.client.lcmq.consumer;

import com.alibaba.rocketmq.client.lcmq.JavaVersionUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerImpl implements IConsumer{
	public static final Log log = LogFactory.getLog(ConsumerImpl.class);

	private IConsumer consumerExecute = null;

	public void GetInstance(){
		getInstance();
	}
	private IConsumer getInstance(){
		// If the version check fails or creation throws, this returns null. The forwarding methods
		// then log the exception, and sendLogMsg returns null.
		if(consumerExecute==null&&JavaVersionUtil.checkVersion()){//加载消费者
			try {
				consumerExecute = (IConsumer)Class.forName("com.alibaba.rocketmq.client.lcmq.consumer.ConsumerEexcute").newInstance();
				consumerExecute.GetInstance(); 
			} catch (Exception e) {
				log.error("无法加载MQ消费者启动类：", e);
			}
		}
		return consumerExecute;
	}

	public void getShutDown(){
		try{
			getInstance().getShutDown();
		}catch(Exception e){
			log.error("执行方法出错：", e);
		}
	}
	
	public String sendLogMsg(Map<String,Object> map){
		try{
			return getInstance().sendLogMsg(map);
		}catch(Exception e){
			log.error("执行方法出错：", e);
			return null;
		}
	}
	
}
