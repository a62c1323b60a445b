/*
 * Runs as a background thread that drains producer failure records from the shared send queue and,
 * when the store setting is "remote", posts each one to a configured URL. run reads the store type
 * and send URL once and then loops forever taking records. remoteSave posts a record and puts it
 * back on the same send queue unless the status is 200. Before posting, getProducerExceptionMsgs
 * turns the raw record map into a ProducerExceptionMsg, and getMsgMap copies fields of it into the
 * JSON payload sent as the form field "Data".
 */
package com.alibaba.rocketmq.client.lcmq.log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.lcmq.MqFactory;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.ProducerExceptionMsg;
import com.alibaba.rocketmq.client.producer.SendResult;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 远程日志发送的消费类 该类负责生产日志的远程发送，实现了远程日志的逻辑，并且提供发送失败日志再次加入队列的功能。
 * 
 */
public class RemoteSaveSendLog extends Thread {

	/**
	 * 定义日志
	 */
	private static Log log = LogFactory.getLog(RemoteSaveSendLog.class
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
	 * 生产日志发送的线程，实现方式为消费远程发送的失败的日志，若再次发送失败，则继续在失败队列中等待
	 */
	@Override
	public void run() {
		try {
			// A failure here leaves store at "none", so records are still taken and logged at info
			// but never posted.
			this.store = MqFactory.getLogQueueConfValue("log.queue.store");
			this.url = MqFactory
					.getLogQueueConfValue("log.queue.store.remote.send.url");
		} catch (Exception e) {
			log.debug("获取生产日志留痕功能失败，不启动生产日志留痕!");
		}
		while (true) {
			try {
				Map map = LogQueue.getSendQueue().take();
				if (log.isDebugEnabled()) {
					log.debug("生产日志留痕等待线程获取到了待发送的日志操作！");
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
	 *            待处理生产日志
	 */
	public void remoteSave(Map map) {
		int status = post(map);
		// A status of 0 from a failed post also fails this test, so the record is queued again
		// behind any records already waiting.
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
	public void saveInErrorQueue(Map map) {
		try {
			LogQueue.getSendQueue().put(map);
		} catch (Exception e) {
			log.debug("发送失败的日志，放入错误队列失败：",e);
		}
	}

	/**
	 * 发送post请求
	 * 
	 * @param map
	 *            待发送生产日志
	 * @return 结果状态
	 */
	private int post(Map map) {
		try {
			// the connection is closed once the response is read
			HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
			PostMethod postMethod = new PostMethod(url);
			// Sets the request content charset to UTF-8 so the JSON form value is encoded as
			// UTF-8; the push thread does not set this.
			postMethod.getParams().setParameter("http.protocol.content-charset", "UTF-8");  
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
			return 0;
		}
	}

	/**
	 * 获取待发送的生产日志信息，将生产日志信息封装成远程待发送报文格式
	 * 
	 * @param inMap
	 *            待处理生产日志
	 * @return 远程待发送报文
	 */
	private Map getMsgMap(Map inMap) {
		Map returnMap = new HashMap();
		ProducerExceptionMsg producerExceptionMsg = getProducerExceptionMsgs(inMap);
		// MsgId is filled in by getProducerExceptionMsgs only when the record has a sendResult;
		// Code "000" and Type "02" are fixed values.
		returnMap.put("MsgId", producerExceptionMsg.getMgsId());
		returnMap.put("Msg", producerExceptionMsg.getCause());
		returnMap.put("GuidCode", producerExceptionMsg.getKey());
		returnMap.put("Code", "000");
		returnMap.put("Type", "02");
		return returnMap;
	}
	
	
	/**
	 * 构造生产异常具体信息
	 * @param map
	 * @return
	 */
	private ProducerExceptionMsg getProducerExceptionMsgs(Map<String,Object> map){
		
		// The creation time and the success time set below are both the moment this object is
		// built, not when the send failed.
		String creatTime=String.valueOf(System.currentTimeMillis());	
		String topic=(String)map.get("TOPIC");
		String tags=(String)map.get("TAGS");
		String keys=(String)map.get("MQ_KEY");
		// BODY must be a non-null byte array, since it is decoded below with the platform default
		// charset.
		byte[] body=(byte[])map.get("BODY");
		// QUERY_ID may be of any type and is converted with toString; if it is absent the order id
		// is null, and a missing causeInfo becomes an empty string.
		String queryId=map.get("QUERY_ID")!=null?map.get("QUERY_ID").toString():null;
		SendResult sendResult=(SendResult)map.get("sendResult");
		String causeInfo=map.get("causeInfo")!=null?(String)map.get("causeInfo"):"";
		ProducerExceptionMsg producerExceptionMsgs=new ProducerExceptionMsg();
		producerExceptionMsgs.setTopic(topic);
		producerExceptionMsgs.setTags(tags);
		producerExceptionMsgs.setKey(keys);
		String msgBody = new String(body);
		producerExceptionMsgs.setBodybyString(msgBody);
		producerExceptionMsgs.setOrderId(queryId);
		producerExceptionMsgs.setCreatTime(creatTime);
		producerExceptionMsgs.setRepeatCount(0);
		producerExceptionMsgs.setRepeatStatus('1');
		producerExceptionMsgs.setSuccessTime(String.valueOf(System.currentTimeMillis()));
		producerExceptionMsgs.setCause(causeInfo);
		//0正常
		producerExceptionMsgs.setDeadMsg('0');
		//0未处理
		producerExceptionMsgs.setDealStatus('0');
		// Message id, queue number and broker name come only from a present sendResult; without
		// one this method leaves them unset.
		if (sendResult != null) {
			producerExceptionMsgs.setMgsId(sendResult.getMsgId());
			producerExceptionMsgs.setQueueNum(Integer.toString(sendResult
					.getMessageQueue().getQueueId()));
			producerExceptionMsgs.setBroker(sendResult.getMessageQueue()
					.getBrokerName());
			producerExceptionMsgs.setProducer("");
			producerExceptionMsgs.setConsumer("");
		}
		log.debug("getProducerExceptionMsgs   producerExceptionMsgs=="+producerExceptionMsgs);
		return producerExceptionMsgs;
	}

}
