/*
 * Stores and queries failed producer and consumer messages through named database statements, and
 * each call takes its session from MQSqlSessionUtil. The save methods assign a fresh inner id and
 * then insert; on failure they warn the registered adapters and return a status code instead of
 * throwing. The check methods turn a count into a boolean.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling;

import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHException;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHStatus;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.util.id.IdHelp;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.warning.ExceptionWarning;

import java.util.List;

public class ExceptionHandlingImpl implements IExceptionHandling {

	/**
	 * True when the count statement finds at least one stored producer record matching msg; a
	 * count of 0 gives false.
	 */
	public boolean hasProducerExceptionMsg(String msg) {
		Integer count = MQSqlSessionUtil.getSqlSession().selectOne("ExceptionHandling.hasProducerExceptionMsg", msg);
		if(count>0)
			return true;
		else
			return false;
	}

	public boolean HasConsumerExceptionMsg(String msg) {
		Integer count = MQSqlSessionUtil.getSqlSession().selectOne("ExceptionHandling.hasConsumerExceptionMsg", msg);
		if(count>0)
			return true;
		else
			return false;
	}
	
	public boolean HasConsumerExceptionMsgWithMsgId(String msgId){
		Integer count = MQSqlSessionUtil.getSqlSession().selectOne("ExceptionHandling.hasConsumerExceptionMsgWithMsgId", msgId);
		if(count>0)
			return true;
		else
			return false;
	}

	public String saveProducerExceptionMsg(ProducerExceptionMsg producerExceptionMsg) {
		// The id is written into the caller's object before the insert, so the caller can read it
		// afterwards even when the insert fails.
		producerExceptionMsg.setId(IdHelp.getInnerId());
		try{
			MQSqlSessionUtil.getSqlSession().insert("ExceptionHandling.saveProducerExceptionMsg",producerExceptionMsg);
		}catch(Exception e){
			// Any insert failure is caught here and wrapped with code SEND_FAIL. It is then passed
			// to each adapter registered with ExceptionWarning and reported back as SEND_FAIL
			// instead of propagating.
			EHException exception = new EHException(e);
			exception.setMQExceptionCode(EHStatus.SEND_FAIL);
			ExceptionWarning.sendMsg(exception);
			return EHStatus.SEND_FAIL;
		}
		return EHStatus.SEND_SUCCESS;
	}

	public String saveConsumerExceptionMsg(ConsumerExceptionMsg consumerExceptionMsg) {
		consumerExceptionMsg.setId(IdHelp.getInnerId());
		try{
			MQSqlSessionUtil.getSqlSession().insert("ExceptionHandling.saveConsumerExceptionMsg",consumerExceptionMsg);
		}catch(Exception e){
			EHException exception = new EHException(e);
			exception.setMQExceptionCode(EHStatus.SEND_FAIL);
			ExceptionWarning.sendMsg(exception);
			return EHStatus.SEND_FAIL;
		}
		return EHStatus.SEND_SUCCESS;
	}

	public List<ProducerExceptionMsg> getProducerExceptionMsgs() {
		return MQSqlSessionUtil.getSqlSession().selectList("ExceptionHandling.getProducerExceptionMsgs");
	}

	public List<ConsumerExceptionMsg> getConsumerExceptionMsgs() {
		return MQSqlSessionUtil.getSqlSession().selectList("ExceptionHandling.getConsumerExceptionMsgs");
	}

	public int updateProducerExceptionMsg(ProducerExceptionMsg producerExceptionMsg) {
		// Returns the session's update count unchanged.
		return MQSqlSessionUtil.getSqlSession().update("ExceptionHandling.updateProducerExceptionMsg",producerExceptionMsg);
	}

	public int updateConsumerExceptionMsg(ConsumerExceptionMsg consumerExceptionMsg) {
		return MQSqlSessionUtil.getSqlSession().update("ExceptionHandling.updateConsumerExceptionMsg",consumerExceptionMsg);
	}
}
