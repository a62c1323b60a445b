/*
 * Builds a single shared producer from configuration and sends messages that callers describe as
 * maps. Failed messages are turned into failure records kept by an exception-handling service.
 * sendMsg reads TOPIC, TAGS, MQ_KEY, BODY, QUERY_ID and QUERY_TYPE from the caller's map and picks
 * a queue when an order id is present. It writes the built Message, the send result and any cause
 * back into that same map, then passes the map to LogQueue. If failure handling is enabled and a
 * record already exists for the key, the send is skipped and the message becomes a record at once.
 * sendLogMsg later resends the stored records with retries, updating each record and raising a
 * warning at the first one that still fails.
 */
package com.alibaba.rocketmq.client.lcmq.producer;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.lcmq.CommonState;
import com.alibaba.rocketmq.client.lcmq.MqFactory;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.ExceptionHandlingImpl;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.IExceptionHandling;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.ProducerExceptionMsg;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHException;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHStatus;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.warning.ExceptionWarning;
import com.alibaba.rocketmq.client.lcmq.log.LogQueue;
import com.alibaba.rocketmq.client.lcmq.log.RemoteSaveSendLog;
import com.alibaba.rocketmq.client.lcmq.notify.Notify;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProducerExecute implements IProducer {

	private static Log log = LogFactory.getLog(ProducerExecute.class.getName());
	/**
	 * Shared by every instance and the subclasses, and only assigned inside getInstance under the
	 * class lock.
	 */
	private static DefaultMQProducer _instance = null;
	/**
	 * Started once next to the producer; it stays null after a failed start, so the next
	 * getInstance call tries again.
	 */
	private static RemoteSaveSendLog _remoteSaveLog = null;

	/**
	 * Per-object service, created lazily by getExceptionService.
	 */
	private IExceptionHandling exceptionService = null;

	/**
	 * Only builds or starts the shared producer; the returned producer is dropped.
	 */
	public void GetInstance() {
		getInstance();
	}

	/**
	 * Creates one producer shared by every ProducerExecute through the static field, and starts it
	 * once. A missing namesrvAddr, groupName or timeOut setting makes start fail or throws.
	 * A producer whose settings or start() throw is not kept: _instance is cleared, so the next call
	 * builds and starts one again. An MQClientException is only logged, others are rethrown.
	 */
	public DefaultMQProducer getInstance() {
		// one lock for every ProducerExecute, as the producer is shared by them all
		synchronized (ProducerExecute.class) {
			log.debug("GetInstance start");
			if (_instance == null) {
				log.debug("_instance == null ");
				try {
					String nameSrvAddr = MqFactory.getConfValue("producer.namesrvAddr");
					String groupName = MqFactory.getConfValue("producer.groupName");
					String timeOut = MqFactory.getConfValue("producer.timeOut");
					String maxMessageSize = MqFactory.getConfValue("producer.maxMessageSize");
					_instance = new DefaultMQProducer(groupName);
					_instance.setNamesrvAddr(nameSrvAddr);
					// A missing or non-numeric timeout throws NumberFormatException here, which
					// the RuntimeException branch handles by clearing _instance and rethrowing.
					_instance.setSendMsgTimeout(Integer.valueOf(timeOut));
					// 实例名优先使用系统属性SN，否则用时间戳代替
					String sn = System.getProperty("SN");
					String instanceName = null;
					if (sn == null || sn.equals("")) {
						// SN为空
						instanceName = Long.toString(System.currentTimeMillis());
					} else {
						// For example, SN "42" gives the instance name "P_42".
						instanceName = "P_" + sn;
					}
					log.debug("loadProducer.instanceName ======== " + instanceName);
					_instance.setInstanceName(instanceName);
					// With no setting the limit is 128 * 1024 = 131072 bytes; a non-numeric value
					// throws as the timeout does.
					_instance.setMaxMessageSize((maxMessageSize != null) ? Integer.parseInt(maxMessageSize) : (128 * 1024));
					// Empty hooks here, which a subclass can override to set options before or
					// after start.
					initInstanceBeforeStart(_instance);
					_instance.start();
					initInstanceAfterStart(_instance);
				} catch (MQClientException e) {
					log.debug("Producer start error:" + e);
					_instance = null;
				} catch (RuntimeException e) {
					_instance = null;
					throw e;
				}
			}
			if (_remoteSaveLog == null) {
				try {
					_remoteSaveLog = new RemoteSaveSendLog();
					_remoteSaveLog.start();
				} catch (Exception e1) {
					log.debug("remoteSaveLog start error：", e1);
				}
			}
			log.debug("GetInstance end");
			// Null after an MQClientException; sendMsg then fails inside its try, so that send is
			// handled as a failure.
			return _instance;
		}
	}

	/* 在start调用前，初始化_instance的参数，定义自己的特性 */

	public void initInstanceBeforeStart(DefaultMQProducer instance) {

	}

	/* 在start调用后，初始化_instance的参数，定义自己的特性 */
	public void initInstanceAfterStart(DefaultMQProducer instance) {

	}

	/**
	 * Returns the SendStatus name of a completed send, SEND_FAIL, or the result of saveLog when
	 * failure handling stored the message instead.
	 */
	public String sendMsg(Map<String, Object> resultMap) {
		log.debug("producer  sendMsg  start");
		// 增加是否存在失败日志开关
		boolean exceptionHandling = Boolean.parseBoolean(MqFactory.getConfValue("exception.handling.enable"));
		String sendState = null;
		Map<String, Object> map = resultMap;
		String topic = (String) map.get("TOPIC");
		String tags = (String) map.get("TAGS");
		String keys = (String) map.get("MQ_KEY");
		byte[] body = (byte[]) map.get("BODY");
		String orderId = null;
		try {
			// With no QUERY_ID the toString call throws, and orderId stays null, so the message is
			// sent without a queue selector.
			orderId = map.get("QUERY_ID").toString();
		} catch (Exception e) {
			log.debug("未填充队列分配字段");
		}
		String orderIdType = (String) map.get("QUERY_TYPE");
		SendResult sendResult = null;
		String causeInfo = "";
		Message mqmsg = new Message(topic, tags, keys, body);
		// The caller's map is changed in place, so later steps and LogQueue see the Message.
		map.put("message", mqmsg);
		boolean isExistLog = false;// 初始化是否存在失败日志，true：存在，false：不存在
		if (exceptionHandling) {
			isExistLog = getExceptionService().hasProducerExceptionMsg(keys);
		} // 获取是否有失败日志
		long sTime, mTime;
		sTime = System.currentTimeMillis();// 若存在失败日志，则本次发送记入失败日志
		// No send is tried on this path; the record is built with a null sendResult.
		if (isExistLog && exceptionHandling) {// 存在失败日志
			causeInfo = "Exception:因存在失败日志，所以转存  time is :" + sTime;
			// 保存为err日志
			map.put("sendResult", sendResult);
			map.put("causeInfo", causeInfo);
			sendState = saveLog(map);// 转存错误日志
		} else {// 不存在失败记录
			try {
				Object selectorArg = null;
				MessageQueueSelector mqs = null;
				if (orderId != null && !"".equals(orderId) ) {
					// Queue index is the sum of the char codes modulo the queue count, e.g. "AB"
					// gives 65 + 66 = 131, and with 4 queues 131 % 4 = 3.
					if (orderIdType != null && "string".equals(orderIdType)) {
						selectorArg = orderId;
						mqs = new MessageQueueSelector() {
							@Override
							public MessageQueue select(List<MessageQueue> mqs, Message msg, Object arg) {
								char[] chars = ((String) arg).toCharArray();
								int tId = 0;// id索引
								for (char c : chars) {
									tId = tId + c;// 取出所有特征值的和
								}
								int index = tId % mqs.size();
								return mqs.get(index);
							}
						};
					} else {
						// Uses the last decimal digit of the id, e.g. 1234 gives 4, which is index
						// 0 with 4 queues; a non-numeric id throws and counts as a failed send.
						selectorArg = (int) (Long.valueOf(orderId) % 10);
						mqs = new MessageQueueSelector() {
							@Override
							public MessageQueue select(List<MessageQueue> mqs, Message msg, Object arg) {
								Integer id = (Integer) arg;
								int index = id % mqs.size();
								return mqs.get(index);
							}
							

						};
					}
					sendResult = getInstance().send(mqmsg, mqs, selectorArg);
				} else {
					sendResult = getInstance().send(mqmsg);
				}

				mTime = System.currentTimeMillis();
				log.error("_instance.send (mqmsg , new MessageQueueSelector(){} , orderId)" + " zhengchang costTime= " + (mTime - sTime));
				if (log.isDebugEnabled())
					log.debug("正常返回，getSendStatus = " + sendResult.getSendStatus());
				// A marker only: the finally block replaces it with the real SendStatus name.
				sendState = CommonState.SEND_OK;
			} catch (Exception e) {
				mTime = System.currentTimeMillis();
				log.error("mq send msg fail, Exception:" + e);
				// 截取的错误信息长度
				int pos = 500;
				// String.valueOf turns a null message into "null", so the substring below always
				// has text; an 800-char message keeps its first 500 chars.
				String errorMessage = String.valueOf(e.getLocalizedMessage());
				if (errorMessage.length() > 500) {
					pos = 500;
				} else {
					pos = errorMessage.length();
				}
				causeInfo = "Exception:" + errorMessage.substring(0, pos) + ", time is : " + mTime;
			} finally {
				//判断是否生成失败日志
					map.put("sendResult", sendResult);
					// sendState is still null only when the send threw. With failure logging on,
					// the result of saving the failure record is returned instead of a send
					// status, and SEND_FAIL with it off.
					if (sendState == null && exceptionHandling) {// 生成失败日志
						map.put("causeInfo", causeInfo);
						sendState = saveLog(map);
					} else {
						// A completed send returns e.g. "FLUSH_DISK_TIMEOUT" rather than SEND_OK.
						sendState = (sendResult != null) ? sendResult.getSendStatus().toString() : CommonState.SEND_FAIL;
					}
			}
		}
		if (log.isDebugEnabled())
			log.debug("sendState = " + sendState);
		// Runs on every path, with the map now holding the message, the result and, on failure,
		// the cause.
		LogQueue.putSendQueue(map);

		return sendState;
	}

	// 发送重校信息
	@Override
	public String sendLogMsg(Map<String, Object> message) {
		// Optional Integer settings in the map: retryNum (default 5 attempts per record) and
		// sendInteval (default 1000 ms between attempts).
		log.debug("producer  sendLogMsg  start");
		log.debug("sendLogMsg  map==" + message);
		// 重试条数
		int sendNum = 1;
		if (message.get("sendNum") != null) {
			sendNum = ((Integer) message.get("sendNum")).intValue();
		}
		// 重试次数
		int retryNum = 5;
		if (message.get("retryNum") != null) {
			retryNum = ((Integer) message.get("retryNum")).intValue();
		}
		// 每次重发间隔时间(毫秒)
		int sendInteval = 1000;
		if (message.get("sendInteval") != null) {
			sendInteval = ((Integer) message.get("sendInteval")).intValue();
		}
		String sendState = null;

		EHException exception = null;
		// 从存储队列取出需要发送的消息
		List<ProducerExceptionMsg> logMsgList = getExceptionService().getProducerExceptionMsgs();
		log.debug("logMsgList  logMsgList.size==" + (logMsgList == null ? 0 : logMsgList.size()));
		// 获取存储队列中的消息如果为空则直接返回
		if (logMsgList == null || logMsgList.size() == 0) {
			// Null, not a state, when no records are stored.
			return sendState;
		}
		// 如果不为空就发送
		for (ProducerExceptionMsg producerExceptionMsg : logMsgList) {

			String topic = producerExceptionMsg.getTopic();
			String tags = producerExceptionMsg.getTags();
			String keys = producerExceptionMsg.getKey();
			byte[] body = producerExceptionMsg.getBody();
			String queryId = producerExceptionMsg.getOrderId();
			Message mqmsg = new Message(topic, tags, keys, body);

			// Continues the count stored by earlier runs.
			int repeatCount = Integer.valueOf(producerExceptionMsg.getRepeatCount());
			log.debug("logMsgList  mqmsg==" + mqmsg + "    repeatCount==  " + repeatCount);

			// Routed as sendMsg routed it, so a resend reaches the same queue index while the queue
			// count is unchanged: a numeric order id by its last digit, another one by the sum of
			// its char codes (the string type), and a record without one with no queue selector.
			Integer orderId = null;
			if (queryId != null && queryId.matches("\\d+")) {
				orderId = (int) (Long.valueOf(queryId) % 10);
			} else if (queryId != null && !"".equals(queryId)) {
				int tId = 0;
				for (char c : queryId.toCharArray()) {
					tId = tId + c;
				}
				orderId = tId;
			}
			// 判断重试此案书是否达到设定值
			for (int j = 0; j < retryNum; j++) {
				// Counted before the attempt, so a record at 2 that fails three attempts is stored
				// with 5.
				repeatCount++;
				// 表示距成功还差多少次。第一次还是1，第二次2 。。。。
				// 发送消息
				String causeInfo = "";
				SendResult sendResult = null;
				// Reset so the finally block sees only this attempt's outcome.
				sendState = null;
				try {

					sendResult = (orderId == null) ? getInstance().send(mqmsg) : getInstance().send(mqmsg, new MessageQueueSelector() {
						@Override
						public MessageQueue select(List<MessageQueue> mqs, Message msg, Object arg) {
							Integer id = (Integer) arg;
							int index = id % mqs.size();
							return mqs.get(index);
						}
					}, orderId);
					if (log.isDebugEnabled())
						log.debug("正常返回，getSendStatus = " + sendResult.getSendStatus());
					sendState = CommonState.SEND_OK;
					// 消息发送完成更新缓存队列
					producerExceptionMsg.setRepeatStatus('1');// （消息的重校状态）
					producerExceptionMsg.setRepeatCount(repeatCount);// 发送重试次数
					producerExceptionMsg.setMgsId(sendResult.getMsgId());// 消息id用sendResult的msgid来判断是否成功
					long sTime = System.currentTimeMillis();
					producerExceptionMsg.setSuccessTime(Long.toString(sTime));// 消息发送成功的时间
					producerExceptionMsg.setQueueNum(Integer.toString(sendResult.getMessageQueue().getQueueId()));// 队列编号
					producerExceptionMsg.setBroker(sendResult.getMessageQueue().getBrokerName());// 机器名称
					// 队列id+消息id确定唯一消息

					getExceptionService().updateProducerExceptionMsg(producerExceptionMsg);
					log.debug("msg updateProducerExceptionMsg"+"  repeatCount== "+repeatCount);
					// 发送成功才退出循环
					break;
				} catch (Exception e) {
					long mTime = System.currentTimeMillis();
					log.error("mq send msg fail, Exception:" + e);
					// 截取的错误信息长度
					int pos = 500;
					String errorMessage = String.valueOf(e.getLocalizedMessage());
					if (errorMessage.length() > 500) {
						pos = 500;
					} else {
						pos = errorMessage.length();
					}
					causeInfo = "Exception:" + errorMessage.substring(0, pos) + ", time is : " + mTime;
					exception = new EHException(e);
				} finally {
					// A failed attempt stores its count and cause, marks the record dead on the
					// last attempt (j == 4 when retryNum is 5), then waits sendInteval ms, also
					// after the last attempt.
					if (!CommonState.SEND_OK.equals(sendState)) {
						producerExceptionMsg.setRepeatCount(repeatCount);
						producerExceptionMsg.setCause(causeInfo);
						if (j == (retryNum - 1)) {
							producerExceptionMsg.setDeadMsg('1');
						}
						getExceptionService().updateProducerExceptionMsg(producerExceptionMsg);
						sendState = CommonState.SEND_FAIL;
						try {
							TimeUnit.MILLISECONDS.sleep(sendInteval);
						} catch (InterruptedException e) {
							log.error("线程等待失败！");
							Thread.currentThread().interrupt();
							// Restores the interrupt flag and leaves the retry loop, so the record
							// counts as failed.
							break;
						}
					}

				}

			}

			// 判断是否发送成功 CommonState.SEND_OK
			if (!CommonState.SEND_OK.equals(sendState)) {// 如果不成功就发报警
				// 发送报警
				exception.setMQExceptionCode(EHStatus.SEND_FAIL);
				ExceptionWarning.sendMsg(exception);
				log.debug("msg SLAVE_NOT_AVAILABLE");
				return sendState;
			}
			log.debug("msg SEND_OK");
		}
		// SEND_OK only when every stored record was resent.
		return sendState;
	}

	public ProducerExceptionMsg getProducerExceptionMsgs(Map<String, Object> map) {
		// Every new record starts unsent: repeat count 0, status, dead and deal flags '0',
		// creation time now.
		String creatTime = String.valueOf(System.currentTimeMillis());
		String topic = (String) map.get("TOPIC");
		String tags = (String) map.get("TAGS");
		String keys = (String) map.get("MQ_KEY");
		byte[] body = (byte[]) map.get("BODY");
		// Stored as text so sendLogMsg can route the resend by it.
		String queryId = map.get("QUERY_ID") != null ? map.get("QUERY_ID").toString() : null;
		SendResult sendResult = (SendResult) map.get("sendResult");
		String causeInfo = (String) map.get("causeInfo");
		ProducerExceptionMsg producerExceptionMsgs = new ProducerExceptionMsg();
		producerExceptionMsgs.setTopic(topic);
		producerExceptionMsgs.setTags(tags);
		producerExceptionMsgs.setKey(keys);
		producerExceptionMsgs.setBody(body);
		producerExceptionMsgs.setOrderId(queryId);
		producerExceptionMsgs.setCreatTime(creatTime);
		producerExceptionMsgs.setRepeatCount(0);
		producerExceptionMsgs.setRepeatStatus('0');
		producerExceptionMsgs.setSuccessTime("");
		producerExceptionMsgs.setCause(causeInfo);
		producerExceptionMsgs.setDeadMsg('0');
		producerExceptionMsgs.setDealStatus('0');
		// 获取不到不会报错
		if (sendResult != null) {
			producerExceptionMsgs.setMgsId(sendResult.getMsgId());// 消息id用sendResult的msgid来判断是否成功
			// 队列编号
			producerExceptionMsgs.setQueueNum(Integer.toString(sendResult.getMessageQueue().getQueueId()));// 队列编号
			producerExceptionMsgs.setBroker(sendResult.getMessageQueue().getBrokerName());// 机器名称
			producerExceptionMsgs.setProducer("");// 生产者名称
			producerExceptionMsgs.setConsumer("");// 目的地，消费者名称
		}
		log.debug("getProducerExceptionMsgs   producerExceptionMsgs==" + producerExceptionMsgs);
		return producerExceptionMsgs;
	}

	/**
	 * 保存失败日志
	 * 
	 * @param map
	 * @return
	 */
	public String saveLog(Map<String, Object> map) {
		// 保存为err日志
		// A notification error is logged and does not change the returned state.
		String sendState = saveMap(map);
		// 发送报警信息
		try {
			// Gets the map after saveMap, so a localAddr prefix on causeInfo reaches the
			// notification.
			Notify notify = new Notify();
			notify.sendNotifyMsg(map, Notify.PRUDUCE_MSG);
		} catch (Exception e) {
			log.debug("发送报警信息出错：", e);
		}
		return sendState;
	}

	public String saveProducerExceptionMsg(ProducerExceptionMsg pem) {
		return getExceptionService().saveProducerExceptionMsg(pem);
	}

	/**
	 * 保存失败的日志信息
	 * 
	 * @param map
	 * @return
	 */
	public String saveMap(Map<String, Object> map) {
		// SEND_SUCCESS unless the service reports EHStatus.SEND_FAIL.
		String sendState = CommonState.SEND_SUCCESS;
		// 转换map为ProducerExceptionMsg
		ProducerExceptionMsg producerLogInfo = getProducerExceptionMsgs(map);
		String localAddr = (String) map.get("localAddr");
		String causeInfo = (String) map.get("causeInfo");
		// The record is already built, so the localAddr prefix changes only the map's cause, not
		// the stored one.
		if (null != localAddr) {
			causeInfo = "当前地址:" + localAddr + ";" + causeInfo;
			map.put("causeInfo", causeInfo);
		}
		String sendStateTemp = saveProducerExceptionMsg(producerLogInfo);
		if (EHStatus.SEND_FAIL.equals(sendStateTemp)) {
			sendState = CommonState.SEND_FAIL;
		}
		return sendState;
	}

	public String saveMsg(Message msg) {
		// No QUERY_ID, cause or result is set, so sendLogMsg resends this record without a queue
		// selector.
		Map map = new HashMap();
		map.put("TOPIC", msg.getTopic());
		map.put("TAGS", msg.getTags());
		map.put("MQ_KEY", msg.getKeys());
		map.put("BODY", msg.getBody());
		return saveMap(map);
	}

	/**
	 * True only for a non-empty message id with one of the four listed statuses; a null result
	 * throws before the try, while an error inside it is logged and gives false.
	 */
	public static boolean sendStatusCheck(SendResult sr) {
		log.debug("sendStatusCheck   begin");
		String msgId = sr.getMsgId();
		log.debug("sendStatusCheck.msgId = " + msgId);
		boolean result = false;
		try {
			if (msgId == null || "".equals(msgId)) {
				log.error("sendStatusCheck.msgId is null " + (msgId == null));
				log.error("sendStatusCheck.msgId is \"\" " + ("".equals(msgId)));
			}
			if (msgId != null && !"".equals(msgId)) {
				log.error("sendStatusCheck.msgId is send ok");
				SendStatus status = sr.getSendStatus();
				switch (status) {
				case SEND_OK:
					log.debug("msg SEND_OK");
					result = true;
					break;
				case FLUSH_DISK_TIMEOUT:
					log.debug("msg FLUSH_DISK_TIMEOUT");
					result = true;
					break;
				case FLUSH_SLAVE_TIMEOUT:
					log.debug("msg FLUSH_SLAVE_TIMEOUT");
					result = true;
					break;
				case SLAVE_NOT_AVAILABLE:
					log.debug("msg SLAVE_NOT_AVAILABLE");
					result = true;
					break;
				default:
					log.debug("msg " + "default send failed");
					result = false;
					break;
				}
			}
		} catch (Exception e) {
			log.error("sendStatusCheck  执行出错",e);
		}
		log.debug("sendStatusCheck   end");
		return result;
	}

	public IExceptionHandling getExceptionService() {
		// Not locked, so parallel first calls may each create a service.
		if (exceptionService == null) {
			exceptionService = new ExceptionHandlingImpl();
		}
		return exceptionService;
	}

}
