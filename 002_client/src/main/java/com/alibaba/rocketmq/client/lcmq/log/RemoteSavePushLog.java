/*
 * Runs as a background thread that drains consumer failure records from the shared push queue and,
 * when the store setting is "remote", posts each one as JSON to a configured URL. run reads the
 * store type and URL once, then loops forever: it takes a record, logs it at info, and calls
 * remoteSave. remoteSave posts the record and puts it back on the same push queue unless the
 * response status is 200.
 */
package com.alibaba.rocketmq.client.lcmq.log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.lcmq.MqFactory;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 远程日志发送的消费类 该类负责消费日志的远程发送，实现了远程日志的逻辑，并且提供发送失败日志再次加入队列的功能。
 * 
 */
public class RemoteSavePushLog extends Thread {

	/**
	 * 定义日志
	 */
	private static Log log = LogFactory.getLog(RemoteSavePushLog.class
			.getName());

	/**
	 * 存储类型类型，包括本机、远程、不存储等
	 */
	private String store = "none";

	/**
	 * 远程日志存储服务器地址
	 */
	private String url = "";

	/**
	 * 消费日志发送的线程，实现方式为消费远程发送的失败的日志，若再次发送失败，则继续在失败队列中等待
	 */
	@Override
	public void run() {
		try {
			// If reading either setting throws, store keeps its "none" default, so records are
			// still taken and logged at info but never posted.
			this.store = MqFactory.getLogQueueConfValue("log.queue.store");
			this.url = MqFactory
					.getLogQueueConfValue("log.queue.store.remote.push.url");
		} catch (Exception e) {
			log.debug("获取消费日志留痕功能失败，不启动消费日志留痕!");
		}
		while (true) {
			try {
				Map<String, Object> map = LogQueue.getPushQueue().take();

				if (log.isDebugEnabled()) {
					log.debug("消费日志留痕等待线程获取到了待发送的日志操作！");
					log.debug("当前日志发送类型=" + store);
				}
				log.info(map);
				// 远程日志处理展示
				if (store.equals("remote")) {
					remoteSave(map);
				}
			} catch (Exception e) {
				log.debug("从队列获取日志错误：",e);
			}
		}
	}

	/**
	 * 进行引擎日志远程存储处理
	 * 
	 * @param map
	 *            待处理消费日志
	 */
	public void remoteSave(Map<String, Object> map) {
		int status = post(map);
		// Any status but 200 counts as failure, including the 0 that post returns on an exception;
		// the record goes to the tail of the push queue and is retried after those already
		// waiting.
		if (status != 200) {
			saveInErrorQueue(map);
		}

	}

	/**
	 * 将发送的日志放到队列中
	 * 
	 * @param map
	 *            远程日志信息
	 */
	public void saveInErrorQueue(Map<String, Object> map) {
		try {
			LogQueue.getPushQueue().put(map);
		} catch (Exception e) {
			log.debug("发送失败的日志，放入错误队列失败：",e);
		}
	}

	/**
	 * 发送post请求
	 * 
	 * @param map
	 *            待发送消费日志
	 * @return 结果状态
	 */
	private int post(Map<String, Object> map) {
		try {
			// the connection is closed once the response is read
			HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
			PostMethod postMethod = new PostMethod(url);
			String jsonMsg = JSONObject.toJSONString(getMsgMap(map));
			NameValuePair[] data = { new NameValuePair("Data", jsonMsg) };
			// 将表单的值放入postMethod中
			postMethod.setRequestBody(data);
			// 执行postMethod
			int status = httpClient.executeMethod(postMethod);
			log.debug("日志发送成功，发送内容：" + jsonMsg);
			log.debug("日志发送成功，状态：" + status);
			log.debug("日志发送成功，响应内容："
					+ postMethod.getResponseBodyAsString());
			return status;
		} catch (Exception e) {
			log.debug("日志发送失败：",e);
			// 0 marks an exception here and can never equal the 200 that remoteSave checks for.
			return 0;
		}
	}

	/**
	 * 获取待发送的消费日志信息，将消费日志信息封装成远程待发送报文格式
	 * 
	 * @param map
	 *            待处理消费日志
	 * @return 远程待发送报文
	 */
	private Map getMsgMap(Map<String, Object> map) {
		// The record must carry a MessageExt under "msg". Its id and keys become MsgId and
		// GuidCode, causeInfo becomes Msg, and Code and Type are fixed at "000" and "02".
		MessageExt msg = (MessageExt) map.get("msg");
		Map returnMap = new HashMap();
		returnMap.put("MsgId", msg.getMsgId());
		returnMap.put("Msg", map.get("causeInfo"));
		returnMap.put("GuidCode", msg.getKeys());
		returnMap.put("Code", "000");
		returnMap.put("Type", "02");
		return returnMap;
	}

}
