/*
 * Lazily loads BatchConsumerExcute by reflection once JavaVersionUtil.checkVersion() passes, then
 * forwards getShutDown and sendLogMsg to it.
 */
package com.alibaba.rocketmq.client.lcmq.consumer;

import com.alibaba.rocketmq.client.lcmq.JavaVersionUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消费者
 *
 */
public class BatchConsumerImpl implements IConsumer{

	public final static Log log = LogFactory.getLog(BatchConsumerImpl.class);
	
	private IConsumer batchConsumerExcute = null;
	
	public void GetInstance() {
		this.getInstance();
	}
	
	
	private IConsumer getInstance(){
		// If the version check fails or loading throws, the field stays null and later calls
		// retry. The callers below catch the resulting exception and log it, and sendLogMsg then
		// returns null.
		if(batchConsumerExcute==null && JavaVersionUtil.checkVersion()){
			try {
				batchConsumerExcute = (IConsumer) Class.forName("com.alibaba.rocketmq.client.lcmq.consumer.BatchConsumerExcute").newInstance();
				batchConsumerExcute.GetInstance();
			} catch (Exception e) {
				log.error("无法加载MQ批量消费者启动类：", e);
			}
		}
		return batchConsumerExcute;
	}
	
	public void getShutDown() {
		try {
			this.getInstance().getShutDown();
		} catch (Exception e) {
			log.error("执行方法出错：", e);
		}
	}
	
	public String sendLogMsg(Map<String, Object> map) {
		try {
			return this.getInstance().sendLogMsg(map);
		} catch (Exception e) {
			log.error("执行方法出错：", e);
		}
		return null;
	}

}
