/*
 * Holds process-wide, unbounded in-memory queues through which producer and consumer failure
 * records, each a map, are handed to background threads. Callers add records with putSendQueue or
 * putPushQueue, and the remote-log threads block on getSendQueue and getPushQueue to take them.
 * The error-queue getters expose two more queues. All queues and the store setting are static, so
 * every instance and thread shares them.
 */
package com.alibaba.rocketmq.client.lcmq.log;

import com.alibaba.rocketmq.client.lcmq.MqFactory;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 该类为日志缓存公共类，提供日志在队列中的缓存、存放功能。
 * 
 */
public class LogQueue {
	/**
	 * 定义日志
	 */
	private static Log log = LogFactory.getLog(LogQueue.class);
	/**
	 * 存储类型类型，包括本机、远程、不存储等
	 */
	private static String store = null;
	/**
	 * 发送失败消息缓存队列
	 */
	private static LinkedBlockingQueue<Map> sendLinkedBlockingQueue = new LinkedBlockingQueue<Map>();
	/**
	 * 消费失败消息缓存队列
	 */
	private static LinkedBlockingQueue<Map<String, Object>> pushLinkedBlockingQueue = new LinkedBlockingQueue<Map<String, Object>>();
	/**
	 * 发送失败消息缓存错误队列
	 */
	private static LinkedBlockingQueue<Map> sendErrorLinkedBlockingQueue = new LinkedBlockingQueue<Map>();
	/**
	 * 消费失败消息缓存错误队列
	 */
	private static LinkedBlockingQueue<Map<String, Object>> pushErrorLinkedBlockingQueue = new LinkedBlockingQueue<Map<String, Object>>();

	/**
	 * 构造函数
	 */
	public LogQueue() {
		// The store setting is read only once, by the first constructor call that finds it unset.
		// Until a LogQueue is constructed, store stays null and the put methods skip their remote
		// debug message.
		if (store == null) {
			try {
				store = MqFactory.getLogQueueConfValue("log.queue.store");
			} catch (Exception e) {
				log.debug("获取初始参数失败：" , e);
			}
		}
	}

	/**
	 * 获取生产消息缓存队列
	 * 
	 * @return
	 */
	public static LinkedBlockingQueue<Map> getSendQueue() {
		return LogQueue.sendLinkedBlockingQueue;
	}

	/**
	 * 生产消息失败缓存
	 * 
	 * @param map
	 */
	public static void putSendQueue(Map map) {
		try {
			// The store check only decides whether a debug line is written; the record is queued
			// whatever the setting.
			if (store != null && store.equals("remote")) {
				log.debug("待发送生产记日志操作放入队列！");
			}
			// The queue is unbounded, so put does not wait for space; an exception from put is
			// only logged and the record is dropped.
			LogQueue.getSendQueue().put(map);
		} catch (Exception e) {
			log.debug("放入发送队列失败：",e);
		}
	}

	/**
	 * 获取消费消息缓存队列
	 * 
	 * @return
	 */
	public static LinkedBlockingQueue<Map<String, Object>> getPushQueue() {
		return LogQueue.pushLinkedBlockingQueue;
	}

	/**
	 * 消费消息失败缓存
	 * 
	 * @param resultMap
	 */
	public static void putPushQueue(Map<String, Object> resultMap) {
		try {
			if (store != null && store.equals("remote")) {
				log.debug("待发送消费记日志操作放入队列！");
			}
			LogQueue.getPushQueue().put(resultMap);
		} catch (Exception e) {
			log.debug("放入发送队列失败：",e);
		}
	}

	/**
	 * 获取生产消息失败缓存
	 * 
	 * @return
	 */
	public static LinkedBlockingQueue<Map> getSendErrorQueue() {
		return LogQueue.sendErrorLinkedBlockingQueue;
	}

	/**
	 * 获取推送消息失败缓存
	 * 
	 * @return
	 */
	public static LinkedBlockingQueue<Map<String, Object>> getPushErrorQueue() {
		return LogQueue.pushErrorLinkedBlockingQueue;

	}
}
