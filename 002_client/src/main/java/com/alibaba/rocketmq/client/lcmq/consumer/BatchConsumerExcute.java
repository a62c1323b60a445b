/*
 * A RocketMQ push consumer kept as a process-wide singleton. Building it reads the group, name
 * server, batch size and topic list from MqFactory, subscribes each topic with its tags, registers
 * an orderly listener and starts. Each delivered batch is first decrypted when secretModule is
 * set. It then goes to every handler configured for its topic. If any handler reports
 * CONSUMER_FAIL, each message is saved through the exception service and a notification is sent.
 * The queue is suspended when a save fails; otherwise the batch is acknowledged. Handler lists are
 * built by reflection and cached per topic in a static map shared by all listener threads.
 */
package com.alibaba.rocketmq.client.lcmq.consumer;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.lcmq.CommonState;
import com.alibaba.rocketmq.client.lcmq.MqFactory;
import com.alibaba.rocketmq.client.lcmq.SecretUtil;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.ConsumerExceptionMsg;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.ExceptionHandlingImpl;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.IExceptionHandling;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHStatus;
import com.alibaba.rocketmq.client.lcmq.log.RemoteSavePushLog;
import com.alibaba.rocketmq.client.lcmq.notify.Notify;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RocketMQ消费者
 * 
 * 
 */
public class BatchConsumerExcute extends DefaultMQPushConsumer implements IConsumer{
	public static final Log log = LogFactory.getLog(BatchConsumerExcute.class
			.getName());

	private static Map<String, String> secretMap = new HashMap<String, String>();
	// 加密模块是否启动
	protected static boolean secretModule = false;

	/**
	 * Holds the one started consumer. getInstance sets it and getShutDown clears it.
	 */
	private static BatchConsumerExcute _instance = null;
	/**
	 * 异常处理服务
	 */
	private IExceptionHandling exceptionService = null;
	/**
	 * 远程转存日志
	 */
	private static RemoteSavePushLog _remoteSaveLog = null;
	
	/**
	 * RocketMQ消费者单例
	 */
	public synchronized void GetInstance() {
		// Instance-side entry for callers that create this class reflectively through the
		// no-argument constructor. That object only triggers the static singleton and is not
		// itself the running consumer.
		getInstance();
	}

	/**
	 * RocketMQ消费者单例
	 * 
	 * @return 消费者实例
	 */
	public static synchronized BatchConsumerExcute getInstance() {
		// If the constructor throws, for example when start fails, the error is only logged.
		// _instance stays null, so this call returns null and the next call tries again. The
		// remote log is started on its own and does not depend on the consumer starting.
		if (_instance == null) {
			try {
				String groupName = MqFactory.getConfValue("consumer.groupName");
				_instance = new BatchConsumerExcute(groupName);
			} catch (Exception e) {
				log.error("消费者加载出现错误：", e);
			}
		}
		if (_remoteSaveLog == null) {
			try {
				_remoteSaveLog = new RemoteSavePushLog();
				_remoteSaveLog.start();
			} catch (Exception e) {
				log.debug("remoteSaveLog start error：", e);
			}
		}
		return _instance;
	}

	/**
	 * 销毁资源并告诉应用服务器创建ConsumerImpl单例需要重启
	 */
	public synchronized void getShutDown(){
		log.debug("shutdown()  begin");
		if (_instance != null) {
			this.shutdown(_instance);
		}
		// 强制重启实例
		_instance = null;
		log.debug("shutdown()  end");
	}

	/**
	 * 供反射实例化使用
	 */
	public BatchConsumerExcute() {

	}

	/**
	 * 关闭指定消费者
	 * 
	 * @param consumer
	 *        消费者
	 */
	public void shutdown(BatchConsumerExcute consumer) {
		consumer.shutdown();
	}

	/**
	 * Topic to handler list, filled lazily by loadConsumers. It is a concurrent map because
	 * consumeMessage can run on several listener threads.
	 */
	private static Map<String, List<IBatchConsumerDeal>> dealClassMap = new ConcurrentHashMap<String, List<IBatchConsumerDeal>>();
	private static Map<String, IConsumerHook> hookClassMap = new ConcurrentHashMap<String, IConsumerHook>();

	/**
	 * 按主题加载消息处理类，并按主题缓存
	 * 
	 * @param topic
	 *            消息主题
	 * @return 消息处理类数组
	 */
	@SuppressWarnings("unchecked")
	private List<IBatchConsumerDeal> loadConsumers(String topic) {
		// A handler list is cached only after every class in it loads. On any failure nothing is
		// stored, so the next batch for that topic retries the load.
		List<IBatchConsumerDeal> consumerDealInits = null;
		if (dealClassMap != null) {
			consumerDealInits = dealClassMap.get(topic);
			if (consumerDealInits != null) {
				return consumerDealInits;
			}
			consumerDealInits = new ArrayList<IBatchConsumerDeal>();
		}
		try {
			String dealObjects = MqFactory.getConfValue(MqFactory.CONF_CONSUMER_DEALOBJECT_PREF+topic);
			// The setting holds class names separated by "||". For example, "a.X||b.Y" yields
			// handlers X then Y, each made with its no-argument constructor and run in that order.
			String[] dealObjectArs = dealObjects.split("\\|\\|");
			for (int i = 0; i < dealObjectArs.length; i++) {
				log.debug("loadConsumers.dealObject" + i + " = "
						+ dealObjectArs[i]);

				@SuppressWarnings("rawtypes")
				Class reconsumerObject = Class.forName(dealObjectArs[i]);

				consumerDealInits.add((IBatchConsumerDeal) reconsumerObject
						.newInstance());
			}
			dealClassMap.put(topic, consumerDealInits);
		} catch (ClassNotFoundException e) {
			log.error("loadConsumers ClassNotFoundException e", e);
			throw new RuntimeException("ClassNotFoundException:" + e);
		} catch (InstantiationException e) {
			log.error("loadConsumers InstantiationException e", e);
			throw new RuntimeException("InstantiationException:" + e);
		} catch (IllegalAccessException e) {
			log.error("loadConsumers IllegalAccessException e", e);
			throw new RuntimeException("IllegalAccessException:" + e);
		} catch (Exception e ){
			log.error("loadConsumers Exception e", e);
			throw new RuntimeException("Exception:" + e);
		}
		return consumerDealInits;
	}

	/**
	 * 加载钩子类
	 * 
	 * @param topic
	 *            主题
	 * @return 钩子类
	 */
	@SuppressWarnings("unchecked")
	private IConsumerHook loadHooks(String topic) {
		// Only a successfully created hook is cached, so a missing or bad setting is looked up
		// again on every call. getConfValue throws for an unset key, so the unconfigured case
		// normally ends in the catch, which logs and returns null.
		log.debug("loadHooks.topic = " + topic);
		IConsumerHook consumerHookInit = null;
		if (hookClassMap != null) {
			consumerHookInit = hookClassMap.get(topic);
			if (consumerHookInit != null) {
				return consumerHookInit;
			}
		}
		try {
			String hookObject = MqFactory.getConfValue(MqFactory.CONF_CONSUMER_HOOKOBJECT_PREF+topic);
			log.debug("loadHooks.hookObject = " + hookObject);
			if (hookObject == null || "".equals(hookObject)) {
				log.warn("consumer.HookObject."+topic+"未配置hook");
			} else {
				@SuppressWarnings("rawtypes")
				Class consumerHookObject = Class.forName(hookObject);
				consumerHookInit = (IConsumerHook) consumerHookObject
							.newInstance();
				// 如果加载了hook才注册
				hookClassMap.put(topic, consumerHookInit);
			}
		} catch (Exception e) {
			//未配置 不作处理 只记录日志
			log.warn("consumer.HookObject."+topic
					+ "组装配置出现问题，参数未配置或配置出错，如果不需要Hook请忽略！");
		}
		return consumerHookInit;
	}

	/**
	 * 单例模式
	 * 
	 * @param name
	 *            消费者组名
	 */
	private BatchConsumerExcute(String name) {
		// The order matters. The group, name server, client IP, batch size, instance name,
		// subscriptions and listener are all set before start(), which comes last.
		super(name);
		
		String namesrvAddr = MqFactory
				.getConfValue("consumer.namesrvAddr");
		log.error("nameSrvAddr = " + namesrvAddr);
		this.setNamesrvAddr(namesrvAddr);

		String clientIP = "";
		try {
			clientIP = getLocalIP();
		} catch (Exception e) {
			log.error("获取本机地址失败:", e);
		}

					log.debug("clientIP = " + clientIP);

		this.setClientIP(clientIP);

		// consumer.maxSize defaults to 32. A non-numeric value throws NumberFormatException
		// outside the try, which reaches getInstance.
		this.setConsumeMessageBatchMaxSize(Integer.parseInt(MqFactory
				.getConfValue("consumer.maxSize")));

					long startTime = System.currentTimeMillis();


		// 请注意，当有多个消费者或生产者时，请根据情况名字加以区分，否则会出现同一个客户端ID，不同实例的情况！
		String sn = System.getProperty("SN");
		String instanceName = null;
		// The instance name comes from the SN system property. SN=07 gives "C_07"; without SN the
		// current milliseconds are used, so two consumers in one JVM get distinct client IDs.
		if (sn == null || sn.equals("")) {
			instanceName = Long.toString(System.currentTimeMillis());
		}
		else {
			// 加C 标识是消费者
			instanceName = "C_" + sn;
		}

		log.debug("loadConsumers.instanceName ======== "
				+ instanceName);

		this.setInstanceName(instanceName);

					log.error("startTime = " + startTime);

		try {
			String topicInfo = MqFactory.getConfValue(MqFactory.CONF_CONSUMER_SUBSCRIBETOPIC);					
					log.debug("ConsumerImpl.topicInfo = "
							+ topicInfo);

			// consumer.subscribeTopic is split on "||". For example, "A||B" subscribes A with
			// consumer.subscribeTags.A and B with consumer.subscribeTags.B. Only DEFAULT has a
			// default tag expression ("*"), so every other topic needs a tags entry.
			String[] topics = topicInfo.split("\\|\\|");					
					log.debug("ConsumerImpl.topics = "
							+ Arrays.deepToString(topics));
			for (int i = 0; i < topics.length; i++) {
				log.debug("topics[" + i + "]=" + topics[i]);
				this.subscribe(topics[i], MqFactory.getConfValue(MqFactory.CONF_CONSUMER_SUBSCRIBETAGS_PREF+topics[i]));
			}

					log.debug("Consumer try before this.registerMessageListener(new MessageListenerOrderly() {");
			this.registerMessageListener(new MessageListenerOrderly() {

				public ConsumeOrderlyStatus consumeMessage(
						List<MessageExt> msgs, ConsumeOrderlyContext context) {
					// 消费处理前的密钥解析
					consumeMsgBefore(msgs);
					if (log.isDebugEnabled()) {
						log.debug("Consumer receive message start");
					}

					// With auto commit, the library commits offsets itself according to the
					// returned status.
					context.setAutoCommit(true);
					
					String sendState = CommonState.CONSUMER_SUCCESS;
					boolean isReconsume = false; // 是否需要再次消费

					Map<String, Object> resultMap = new HashMap<String, Object>();
					// 加载消息业务类
					List<IBatchConsumerDeal> consumers = loadConsumers(msgs.get(0).getTopic());
					//由于可能存在多个消费实现类 所以任何一个实现层返回消费失败 都认为失败
					StringBuffer causeInfo = new StringBuffer();
					// Every handler runs even after one fails, and any single CONSUMER_FAIL fails
					// the batch. Causes are appended with no separator. For example, handler 1
					// failing with "x" and handler 2 succeeding gives CONSUMER_FAIL and cause "x".
					// Each handler must return a map with a "sendState" entry.
					for (IBatchConsumerDeal consumerDeal : consumers)
					{
						Map<String, Object> consumeResult = new HashMap<String, Object>();
						try
						{
							consumeResult = consumerDeal.consumerDeal(msgs);
						}
						catch (Exception e)
						{
							log.error("consumerDeal.consumerDeal is error e = ", e);
							// A handler that throws fails the batch, with the exception as its cause.
							consumeResult.put("sendState", CommonState.CONSUMER_FAIL);
							consumeResult.put("causeInfo", "Exception:" + e);
						}
						String stateTmp = (consumeResult.get("sendState")).toString();
						if (CommonState.CONSUMER_FAIL.equals(stateTmp))
						{
							sendState = stateTmp;
							log.debug("sendState = " + sendState);
							//每个失败的原因 由消费者提供
							causeInfo.append(consumeResult.get("causeInfo"));
						}
					}
					
					//消费失败
					if (CommonState.CONSUMER_FAIL.equals(sendState))
					{
						// Each message is saved separately with the same joined cause, reusing
						// resultMap. isReconsume turns true if any one save returns SEND_FAIL and
						// stays true.
						for (MessageExt msg : msgs)
						{
							resultMap.put("msg", msg);
							resultMap.put("causeInfo", causeInfo.toString());
							// 报警日志信息转存
							sendState = saveLog(resultMap);
							log.debug("转存日志信息结果：" + sendState);
							if (CommonState.SEND_FAIL.equals(sendState))
							{
								isReconsume = true;
							}
						}
					}

					log.error("isReconsume = " + isReconsume);

					//转存失败时稍后再次消费,否则直接消费掉
					if (isReconsume) {
						return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
					}

					return ConsumeOrderlyStatus.SUCCESS;
				}

				// When secretModule is set, each body is read as a hex string and decrypted with
				// the value of consumer.<client_id>.secret. Messages without a client_id or body
				// are left unchanged. An error on one message is logged and the rest still run.
				public void consumeMsgBefore(List<MessageExt> msgs) {
					// 存在 解密模块开始执行
					if (secretModule) {
						for (int i = 0; i < msgs.size(); i++) {
							try {
								MessageExt msg = msgs.get(i);
								String client_id = msg.getProperty("client_id");

								String password = null;
								if (client_id != null
										&& msg.getBody() != null) {
									if (secretMap.get(client_id) == null) {
										password = MqFactory.getSecretConfValue(
												"consumer." + client_id
														+ ".secret");
									}
									// 进行解密
									msg.setBody(SecretUtil.decrypt(SecretUtil
											.parseHexStr2Byte(new String(msg
													.getBody())), password));
								}
							} catch (Exception e) {
								log.error("消息解析出错：", e);
							}
						}
					}
				}
			});
			this.start();

			log.error("Consumer start ok");

		} catch (Exception e) {
			log.error("Consumer start Exception:" + e);
			// getInstance keeps no consumer that did not start
			throw new RuntimeException(e);
		}
		if (log.isDebugEnabled()) {
			log.debug("servlet LoaMqServlet Consumer  end");
		}
	}
	/**
	 * 获取消费者对象实体
	 * @param map 消息和异常转存对象
	 * @return 消费者对象实体
	 */
	public ConsumerExceptionMsg getConsumerExceptionMsgs(Map<String, Object> map)
	{
		// Builds the record for one failed message: creation time in milliseconds as text, repeat
		// count 0, status '0', and empty success time and consumer. The cause is the joined
		// handler text.
		String creatTime = String.valueOf(System.currentTimeMillis());
		MessageExt msg = (MessageExt) map.get("msg");
		String msgId = msg.getMsgId();
		String topic = msg.getTopic();
		String tags = msg.getTags();
		String keys = msg.getKeys();
		byte[] body = msg.getBody();
		String causeInfo = (String)map.get("causeInfo");
		

		ConsumerExceptionMsg consumerExceptionMsgs = new ConsumerExceptionMsg();
		consumerExceptionMsgs.setTopic(topic);
		consumerExceptionMsgs.setTags(tags);
		consumerExceptionMsgs.setKey(keys);
		consumerExceptionMsgs.setBody(body);
		consumerExceptionMsgs.setCreatTime(creatTime);
		consumerExceptionMsgs.setRepeatCount(0);
		consumerExceptionMsgs.setRepeatStatus('0');
		consumerExceptionMsgs.setSuccessTime("");
		// 预处理 异常信息
		consumerExceptionMsgs.setCause(causeInfo);
		consumerExceptionMsgs.setMgsId(msgId);
		consumerExceptionMsgs.setQueueNum(Integer.toString(msg.getQueueId()));
		consumerExceptionMsgs.setBroker(msg.getStoreHost().toString());
		consumerExceptionMsgs.setProducer(msg.getBornHost().toString());
		consumerExceptionMsgs.setConsumer("");
		return consumerExceptionMsgs;
	}
	/**
	 * 保存转存日志
	 * @param map 消息和异常转存对象
	 */
	public String saveLog(Map<String, Object> map)
	{
		// The result is SEND_FAIL only when the exception service returns EHStatus.SEND_FAIL. A
		// notification error is caught, so it never changes the result.
		String sendState = CommonState.SEND_SUCCESS;
		ConsumerExceptionMsg consumerExceptionMsgs = getConsumerExceptionMsgs(map);
		String sendStateTemp = getExceptionService().saveConsumerExceptionMsg(consumerExceptionMsgs);
		if (EHStatus.SEND_FAIL.equals(sendStateTemp)) {
			sendState = CommonState.SEND_FAIL;
		}

		// 发送报警信息 发生异常不应影响主流程
		try {
			Notify ntf = new Notify();
			ntf.sendNotifyMsg(map, Notify.CONSUMER_MSG);
		} catch (Exception e) {
			log.debug("发送报警信息出错：", e);
		}
		return sendState;
	}
	
	/**
	 * 获取异常处理对象
	 */
	public IExceptionHandling getExceptionService() {

		if (this.exceptionService == null) {

			this.exceptionService = new ExceptionHandlingImpl();
		}
		return exceptionService;
	}

	/**
	 * 得到本机IP
	 * @return 本机IP
	 * @throws Exception
	 */
	public String getLocalIP() throws Exception {
		return InetAddress.getLocalHost().getHostAddress(); //获取本机ip
	}

	/**
	 * This class does not use the log-sending path and returns null.
	 */
	@Override
	public String sendLogMsg(Map<String, Object> map) {
		return null;
	}
}
