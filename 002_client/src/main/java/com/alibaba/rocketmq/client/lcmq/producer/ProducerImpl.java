/*
 * Wraps a ProducerExecute that is loaded by reflection only when JavaVersionUtil.checkVersion
 * passes. It forwards both send methods to it, logging any error and returning null.
 */
package com.alibaba.rocketmq.client.lcmq.producer;

import com.alibaba.rocketmq.client.lcmq.JavaVersionUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProducerImpl implements IProducer {
	private static Log log = LogFactory.getLog(ProducerImpl.class);
	
	private IProducer producerExecute = null;

	public void GetInstance() {
		getInstance();
	}

	/**
	 * On a version mismatch or a load error producerExecute stays null and the check runs again on
	 * the next call.
	 */
	public IProducer getInstance() {
		// 方法用于初始化实例
		if(producerExecute==null){
			//判断当前运行jdk版本
			//和LCMQ的jdk版本是否一致
			boolean isVersion = JavaVersionUtil.checkVersion();
			if(isVersion){
				try {
					producerExecute = (IProducer)Class.forName("com.alibaba.rocketmq.client.lcmq.producer.ProducerExecute").newInstance();
					producerExecute.GetInstance();
				} catch (Exception e) {
					log.error("无法加载MQ生产者启动类：", e);
				}
			}
		}
		return producerExecute;
	}
	public String sendMsg(Map<String, Object> resultMap) {
		try {
			// A null delegate throws here, which is logged, so the call returns null.
			return getInstance().sendMsg(resultMap);
		} catch (Exception e) {
			log.error("执行方法出错：", e);
		}
		return null;
	}
	
	@Override
	public String sendLogMsg(Map<String, Object> resultMap) {
		try {
			return getInstance().sendLogMsg(resultMap);
		} catch (Exception e) {
			log.error("执行方法出错：", e);
		}
		return null;
	}
	
}
