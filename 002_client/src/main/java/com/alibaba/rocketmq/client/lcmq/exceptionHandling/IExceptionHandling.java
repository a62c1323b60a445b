/*
 * Contract for recording, listing, checking and updating failed producer and consumer messages.
 * The save methods return a status string rather than throwing, and the update methods return an
 * int count.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling;

import java.util.List;

public interface IExceptionHandling {
	
	public boolean hasProducerExceptionMsg(String msgId);
	
	public boolean HasConsumerExceptionMsg(String msgId);
	
	public boolean HasConsumerExceptionMsgWithMsgId(String msgId);

	public String saveProducerExceptionMsg(ProducerExceptionMsg producerExceptionMsg);
	
	public String saveConsumerExceptionMsg(ConsumerExceptionMsg consumerExceptionMsg);
	
	public List<ProducerExceptionMsg> getProducerExceptionMsgs();
	
	public List<ConsumerExceptionMsg> getConsumerExceptionMsgs();
	
	public int updateProducerExceptionMsg(ProducerExceptionMsg producerExceptionMsg);
	
	public int updateConsumerExceptionMsg(ConsumerExceptionMsg consumerExceptionMsg);
}
