/*
 * Turns a failure result map into a text notice and passes it to FileService, which writes it as a
 * file in the configured monitor directory.
 */
package com.alibaba.rocketmq.client.lcmq.notify;

import com.alibaba.rocketmq.client.lcmq.notify.file.FileService;

import java.util.Map;

public class Notify {
	public final static String PRUDUCE_MSG = "pruduce_msg";
	public final static String CONSUMER_MSG = "consumer_msg";

	public void sendNotifyMsg (Map resultMap,String msg_type) {
		StringBuffer out = new StringBuffer();
		// msg_type must not be null; unknown types get the generic failure heading.
		if (msg_type.equals(PRUDUCE_MSG)) {
			out.append("消息发送失败\r\n");
		} else if (msg_type.equals(CONSUMER_MSG)) {
			out.append("消息消费失败\r\n");
		} else {
			out.append("消息处理失败\r\n");
		}
		out.append("消息主题：");
		// A missing key appends "null"; a non-String value throws ClassCastException.
		out.append((String) resultMap.get("TOPIC"));
		out.append(";");
		out.append("消息标签：");
		out.append((String) resultMap.get("TAGS"));
		out.append(";");
		out.append("消息KEY：");
		out.append((String) resultMap.get("MQ_KEY"));
		out.append(";");
		out.append("发送结果：");
		out.append((String) resultMap.get("sendResult"));
		out.append(";");
		out.append("失败原因：");
		out.append((String) resultMap.get("causeInfo"));
		out.append(";\r\n");
		out.append("请及时处理");
		FileService fs = new FileService();
		fs.send(out.toString());
	}

	
}
