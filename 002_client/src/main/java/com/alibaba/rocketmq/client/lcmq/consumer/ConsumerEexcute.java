/*
 * Runs one process-wide orderly push consumer whose settings come from MqFactory. getInstance
 * builds it once and also starts a RemoteSavePushLog once, and the constructor subscribes each
 * configured topic and registers the listener. The listener decrypts bodies if enabled, passes
 * each message through its topic's hook and then every deal class for that topic. It saves
 * messages whose deals fail, or whose key already has a failure record, through the
 * exception-handling service, and it queues every message to LogQueue. sendLogMsg later replays
 * the stored records through the same deal classes.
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
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHException;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHStatus;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.warning.ExceptionWarning;
import com.alibaba.rocketmq.client.lcmq.log.LogQueue;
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
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumerEexcute extends DefaultMQPushConsumer implements IConsumer{
	public static final Log log = LogFactory.getLog(ConsumerEexcute.class.getName());
    private static Map<String,String> secretMap = new HashMap<String, String>();
    /**
     * This flag is static, so a subclass constructor that sets it to true turns on decryption for
     * every listener in the process, including the singleton's.
     */
    protected static boolean secretModule = false;

	/**
	 * This shared consumer is created by getInstance and cleared by getShutDown.
	 */
	private static ConsumerEexcute _instance = null;
	private  IExceptionHandling exceptionService = null;

	/**
	 * IConsumer requires this instance entry point. It only delegates to the static getInstance,
	 * so the object it is called on is never started itself.
	 */
	public synchronized void GetInstance(){
		getInstance();
	}
	/**
	 * Synchronizing on the class means concurrent callers build at most one consumer. If the
	 * constructor throws, the error is logged, _instance stays null and the next call tries again.
	 * The log saver is started on its own, so it may run even when the consumer failed.
	 */
	public static synchronized ConsumerEexcute getInstance(){
		if(_instance==null){//加载消费者
			try {
				String groupName = MqFactory.getConfValue("consumer.groupName");
				_instance = new ConsumerEexcute(groupName);
			} catch (Exception e) {
				log.error("消费者加载出现错误：", e);
			}
		}
		if(_remoteSaveLog==null){//加载日志保存服务
			try {
				_remoteSaveLog = new RemoteSavePushLog();
				_remoteSaveLog.start();
			}catch(Exception e){
				log.debug("remoteSaveLog start error：", e);
			}
		}
		return _instance;
	}
	/**
	 * This locks the instance, not the class, so it does not exclude a concurrent getInstance. It
	 * shuts down the shared singleton rather than this object and clears it, so a later
	 * getInstance builds a new consumer. A second call only clears the field that is already null.
	 */
	public synchronized void getShutDown(){
		log.debug("shutdown()  begin");
		if(_instance!=null){
			shutdown(_instance) ;
		}
		_instance = null ;
		log.debug("shutdown()  end");
	}
	
	

	/**
	 * This starts nothing and is used for reflective creation. GetInstance must then be called to
	 * get the running consumer.
	 */
	public ConsumerEexcute(){} ;

	public void shutdown(ConsumerEexcute consumerInstance){
		consumerInstance.shutdown();
	}
	
	/**
	 * Per-topic caches of deal lists and hooks, shared by all instances and filled lazily by
	 * loadConsumers and loadHooks.
	 */
	private static Map<String,List<IConsumerDeal>> dealClassMap = new ConcurrentHashMap<String,List<IConsumerDeal>>();
	private static Map<String,IConsumerHook> hookClassMap = new ConcurrentHashMap<String,IConsumerHook>();
	/**
	 * Deal classes come from "consumer.dealObject.<topic>", separated by "||", each built with its
	 * no-arg constructor and run in listed order. A list is cached only once every class has
	 * loaded. Class lookup or instantiation errors become RuntimeException, and so does any other
	 * error, such as a missing setting or a class of another type, so no message is committed
	 * without its deals.
	 */
	private List<IConsumerDeal> loadConsumers(String topic){
		//根据配置加载消息处理类
		log.debug("loadConsumers.topic = " + topic);
		// On a cache hit the same list object is returned on every call; on a miss a fresh list is
		// built.
		List<IConsumerDeal> consumerDealInits = null;
		if(dealClassMap!=null){
			consumerDealInits = dealClassMap.get(topic);
			if(consumerDealInits!=null){
				log.debug("consumerDealInits = " + consumerDealInits.toString());
				return consumerDealInits;
			}
			consumerDealInits = new ArrayList<IConsumerDeal>();
		}
		log.debug("consumerDealInits = " + consumerDealInits.toString());
		try{
			// Example: the setting value "x.A||x.B" splits into two class names, and for each
			// message A runs before B.
			String[] dealObjects = MqFactory.getConfValue(MqFactory.CONF_CONSUMER_DEALOBJECT_PREF+topic).split("\\|\\|");
			for (int i = 0; i < dealObjects.length; i++) {
				  log.debug("loadConsumers.dealObject"+i+" = " + dealObjects[i]);
		          Class  reconsumerObject = Class.forName(dealObjects[i]) ;
		          consumerDealInits.add((IConsumerDeal)reconsumerObject.newInstance());
		    }
			dealClassMap.put(topic, consumerDealInits);
		}
        catch (ClassNotFoundException e)
        {
        	log.error("loadConsumers ClassNotFoundException e",e);
            throw new RuntimeException("ClassNotFoundException:" + e);
        }
        catch (InstantiationException e)
        {
        	log.error("loadConsumers InstantiationException e",e);
            throw new RuntimeException("InstantiationException:" + e);
        }
        catch (IllegalAccessException e)
        {
        	log.error("loadConsumers IllegalAccessException e",e);
            throw new RuntimeException("IllegalAccessException:" + e);
        }catch(Exception e){
        	log.error("loadConsumers Exception e",e);
            throw new RuntimeException("Exception:" + e);
        }
		return consumerDealInits;
	}
	/**
	 * Returns the cached hook for the topic, or builds one from the class named in the hook
	 * setting. An empty or absent setting, or any load error, gives null, which means no hook.
	 * Nulls are not cached, so the setting is read again for every message of that topic.
	 */
	private IConsumerHook loadHooks(String topic){
		//根据配置加载消息钩子类
		log.debug("loadHooks.topic = " + topic);
		IConsumerHook consumerHookInit = null;
		if(hookClassMap!=null){
			consumerHookInit = hookClassMap.get(topic);
			if(consumerHookInit!=null){
				return consumerHookInit;
			}
		}
		try{
			String hookObject = MqFactory.getConfValue(MqFactory.CONF_CONSUMER_HOOKOBJECT_PREF+topic);
			log.debug("loadHooks.hookObject = " + hookObject);
			if(hookObject==null||hookObject.equals("")){
				log.warn("consumer.HookObject."+topic+"未配置hook");
			}else{
				Class  consumerHookObject = Class.forName(hookObject) ;
				consumerHookInit = (IConsumerHook)consumerHookObject.newInstance();
				hookClassMap.put(topic, consumerHookInit);
			}
		}
        catch (Exception e)
        {
        	log.warn("consumer.HookObject."+topic+"组装配置出现问题，参数未配置或配置出错，如果不需要Hook请忽略！");
        }
		return consumerHookInit;
	}

	/**
	 * Reads all settings, subscribes, registers the orderly listener and starts. A failure while
	 * subscribing or starting is logged and rethrown, so getInstance keeps no consumer that is not
	 * running.
	 */
	private ConsumerEexcute(String groupName){
		 super(groupName);
		 // parseBoolean gives false for null or any value other than "true" in any case, so
		 // exception handling stays off unless it is enabled.
		 boolean exceptionHandling = Boolean.parseBoolean(MqFactory.getConfValue("exception.handling.enable"));
		 String nameSrvAddr = MqFactory.getConfValue("consumer.namesrvAddr");
		 log.error("nameSrvAddr = " + nameSrvAddr);
		 setNamesrvAddr(nameSrvAddr);
		 String clientIP = "";
		 // If the local address cannot be resolved, the client IP is the empty string and
		 // construction goes on.
		 try{
			 clientIP = this.getLocalIP();
		 }catch(Exception e1){
			 log.error("获取本机地址失败:", e1);
		 }
		 log.debug("clientIP = " + clientIP);
		 setClientIP(clientIP);
	     // Sets how many messages each consumeMessage call receives. A missing or non-numeric
	     // setting throws NumberFormatException before any topic is subscribed.
	     setConsumeMessageBatchMaxSize(Integer.parseInt(MqFactory.getConfValue("consumer.maxSize")));
	     
	     // 如果配置了系统属性SN，则将其作为InstanceName
	     long startTime = System.currentTimeMillis();
	     String sn = System.getProperty("SN");
	     String instanceName = null;
	     // Example: -DSN=7 gives the instance name C_7. Without SN the current time in
	     // milliseconds is used, so each start gets a different name.
	     if(sn!=null&&!sn.equals("")){
	    	 instanceName = "C_"+sn;
	     }else{
	    	 instanceName = Long.toString(System.currentTimeMillis());
	     }
	     log.debug("loadConsumers.instanceName ======== " + instanceName);
		 setInstanceName(instanceName);
		 log.error("startTime = " + startTime);
			try {
				
				String topicInfo = MqFactory.getConfValue(MqFactory.CONF_CONSUMER_SUBSCRIBETOPIC) ;
				log.debug("ConsumerImpl.topicInfo = " +topicInfo);
				// Topics are separated by "||", and each topic's tag expression is read from its
				// own setting keyed by the topic name.
				String[] topics = topicInfo.split("\\|\\|") ;
				log.debug("ConsumerImpl.topics = " + Arrays.deepToString(topics));
				for (int i = 0; i < topics.length; i++)
				{
					log.debug("topics["+i+"]="+topics[i]);
					subscribe(topics[i],  MqFactory.getConfValue(MqFactory.CONF_CONSUMER_SUBSCRIBETAGS_PREF+topics[i]));
				}
				
				log.debug("Consumer try before this.registerMessageListener(new MessageListenerOrderly() {");
				
				// Messages of one queue arrive in sequence. Returning
				// SUSPEND_CURRENT_QUEUE_A_MOMENT makes the whole batch come back later.
				this.registerMessageListener(new MessageListenerOrderly() {
						public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs,ConsumeOrderlyContext context)
						{
							// Decryption runs first, so hooks, deals and saved failure records all
							// see the decrypted body.
							this.consumeMsgBefore(msgs);
							if (log.isDebugEnabled())
							{
								log.debug("Consumer receive message start");
							}
							// With auto-commit, returning SUCCESS commits the batch's offset.
							context.setAutoCommit(true) ;
							String sendState = CommonState.CONSUMER_SUCCESS;
							// Once any message's failure record cannot be saved, this flag
							// suspends the whole batch, including messages that were already
							// processed.
							boolean isReconsume = false;
							log.error("List<MessageExt> msgs = " + msgs);
							for (MessageExt msg : msgs)
							{
								
								Map<String,Object> resultMap = new HashMap<String,Object>();
								long forBegin = System.currentTimeMillis();
								String key = msg.getKeys();
							    boolean isExistLog = false;
							    try{
							    	// The key is looked up in stored failure records only when
							    	// exception handling is on. If the lookup throws, the message
							    	// is treated as having a record and is saved without being
							    	// processed.
							    	if (exceptionHandling) {
										isExistLog = getExceptionService().HasConsumerExceptionMsg(key);
									}
							    }catch(Exception e){
							    	log.error("getExceptionService().HasConsumerExceptionMsg is error e = ",e);
							    	isExistLog = true;
							    }

								if(!isExistLog||!exceptionHandling){//不存在失败日志
									IConsumerHook consumerHook = loadHooks(msg.getTopic());
									if(consumerHook!=null){
										// The hook may replace the message object, and the deals
										// and any saved record use the returned one.
										msg = consumerHook.consumerHook(msg);
									}
									List<IConsumerDeal> consumers = loadConsumers(msg.getTopic());
									StringBuffer causeInfo = new StringBuffer("");
									// Every deal runs even after one has failed. Each failing
									// deal's cause text is appended, so one record can hold
									// several causes back to back.
									for (IConsumerDeal consumerDeal : consumers) {
										Map<String,Object> consumeResult = new HashMap<String,Object>();
										try{
											consumeResult = consumerDeal.consumerDeal(msg);
										}catch(Exception e){
											log.error("consumerDeal.consumerDeal is error e = ",e);
											// A deal that throws fails the message, with the exception as its cause.
											consumeResult.put("sendState", CommonState.CONSUMER_FAIL);
											consumeResult.put("causeInfo", "Exception:" + e);
										}
										String stateTmp = consumeResult.get("sendState").toString();
										if(CommonState.CONSUMER_FAIL.equals(stateTmp)){
											sendState = stateTmp;
											log.debug("sendState = " + sendState);
											causeInfo.append(consumeResult.get("causeInfo"));
										}
									}
									// Without exception handling a failed message is not saved,
									// and the batch still returns SUCCESS and is committed.
									if(CommonState.CONSUMER_FAIL.equals(sendState)&&exceptionHandling){
										resultMap.put("msg", msg);
										resultMap.put("causeInfo",causeInfo.toString());
										sendState = saveLog(resultMap);
										
										// Only a failed save triggers redelivery; a failure that
										// was saved counts as handled.
										if(CommonState.SEND_FAIL.equals(sendState)){
											isReconsume = true;
										}
									}
								}else{
									// A message whose key already has a failure record is saved as
									// another record without running the hook or deals, with its
									// arrival time in the cause text.
									String causeInfo = "Exception:因存在失败日志，所以转存" + "  time is :"+forBegin;
									 resultMap.put("msg", msg);
									 resultMap.put("causeInfo",causeInfo);
									sendState = saveLog(resultMap);
									if(CommonState.SEND_FAIL.equals(sendState)){
										isReconsume = true;
									}
								}
								// Messages that were not saved get an empty cause, so every entry
								// put on the push-log queue has both keys.
								if(resultMap.get("msg")==null){
									resultMap.put("msg", msg);
									resultMap.put("causeInfo","");
								}
								
								LogQueue.putPushQueue(resultMap);
							}
							log.error("isReconsume = " + isReconsume);
							if(isReconsume){//重新消费
								return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
							}else{
								return ConsumeOrderlyStatus.SUCCESS ;
							}
						}
					// When secretModule is set, each message with a client_id property and a body
					// has its body read as a hex string, turned into bytes and decrypted with the
					// secret from that client's setting. An error on one message is logged and
					// leaves its body unchanged, and the loop goes on.
					public void consumeMsgBefore(List<MessageExt> msgs) {
						if (secretModule) {
		                    for (int i = 0; i < msgs.size(); i++) {
		                        try {
		                            MessageExt msg = msgs.get(i);
		                            String client_id = msg.getProperty("client_id");
		                            String password = null;
		                            if (client_id != null && msg.getBody() != null) {
		                            	if (secretMap.get(client_id)==null) {
		                            		
		                            		password = MqFactory.getSecretConfValue("consumer."+client_id+".secret");
		                            	}
		                            	msg.setBody(SecretUtil.decrypt(SecretUtil.parseHexStr2Byte(new String(msg.getBody())), password));
		                            }
		                        } catch (Exception e) {
		                            log.error("消息解析出错：", e);
		                        }
		                    }
		                }
					}
				});
				// Start must come after the listener is registered, because the push consumer
				// checks for a listener when it starts.
				this.start();
				log.error("Consumer start ok");
			}catch (Exception e){
				log.error("Consumer start Exception:" + e);
				throw new RuntimeException(e);
			}
			if ( log.isDebugEnabled())
			{
				log.debug("servlet LoaMqServlet Consumer  end");
			}
	}
	/**
	 * Builds a new failure record from the map's msg and causeInfo: repeat count 0, status '0' and
	 * an empty success time. The creation time is stored as epoch milliseconds in a string. The
	 * queue id, store host and born host are copied so the record shows where the message came
	 * from.
	 */
	public ConsumerExceptionMsg getConsumerExceptionMsgs(Map<String,Object> map){
		String creatTime = String.valueOf(System.currentTimeMillis());
		MessageExt msg = (MessageExt)map.get("msg");
		String msgId = msg.getMsgId();
		String topic= msg.getTopic();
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
		consumerExceptionMsgs.setCause(causeInfo);
		consumerExceptionMsgs.setMgsId(msgId);
		consumerExceptionMsgs.setQueueNum(Integer.toString(msg.getQueueId()));
		consumerExceptionMsgs.setBroker(msg.getStoreHost().toString());
		consumerExceptionMsgs.setProducer(msg.getBornHost().toString());
		consumerExceptionMsgs.setConsumer("");
		return consumerExceptionMsgs;
	}
	
	/**
	 * Returns SEND_FAIL only when the service reports EHStatus.SEND_FAIL, otherwise SEND_SUCCESS.
	 * The notification is tried whatever the save result, and its errors are only logged, so it
	 * never changes the returned state.
	 */
	public String saveLog(Map<String,Object> map){
		String sendState = CommonState.SEND_SUCCESS;
		ConsumerExceptionMsg consumerExceptionMsgs = getConsumerExceptionMsgs(map);
		String sendStateTemp = this.getExceptionService().saveConsumerExceptionMsg(consumerExceptionMsgs) ;
		if(EHStatus.SEND_FAIL.equals(sendStateTemp)){
			sendState = CommonState.SEND_FAIL;
		}

			try{
				new Notify().sendNotifyMsg(map,Notify.CONSUMER_MSG);
			}catch(Exception e){
				log.debug("发送报警信息出错：",e);
			}
		
		return sendState;
	}
	/**
	 * Replays stored failure records through the deal classes. retryNum sets the attempts per
	 * record (default 5) and sendInteval the pause in milliseconds after each failed attempt
	 * (default 1000). Map values must be Integer objects, or the cast throws ClassCastException.
	 * Returns CONSUMER_SUCCESS when there are no records or every replay succeeds.
	 */
	public String sendLogMsg(Map<String,Object> map){
		log.debug("consumer  sendLogMsg  start");
		log.debug("consumer  map=="+map);
		int sendNum = 1;//重新发送消息的条数
		if(map.get("sendNum")!=null){
			sendNum = (Integer)map.get("sendNum");
		}
		int retryNum = 5;//日志重试次数
		if(map.get("retryNum")!=null){
			retryNum = (Integer)map.get("retryNum");
		}
		int sendInteval = 1000;//重试间隔，单位毫秒，默认1秒
		if(map.get("sendInteval")!=null){
			sendInteval = (Integer)map.get("sendInteval");
		}
		String sendState = CommonState.CONSUMER_SUCCESS;
		List<ConsumerExceptionMsg> logMsgList = this.getExceptionService().getConsumerExceptionMsgs() ;
		log.debug("consumer  logMsgList.size=="+(logMsgList == null ? 0 : logMsgList.size()));
		if(logMsgList==null||logMsgList.size()==0){
			return sendState;
		}
		for (ConsumerExceptionMsg consumerExceptionMsg : logMsgList) {
			int repeatCount = Integer.valueOf(consumerExceptionMsg.getRepeatCount());
			EHException exception = null;
			// The message is rebuilt from the stored topic, tags, keys and body only, so during
			// replay the deals see no message id, queue or properties.
			MessageExt msg = new MessageExt();
			msg.setTopic(consumerExceptionMsg.getTopic());
			msg.setTags(consumerExceptionMsg.getTags());
			msg.setKeys(consumerExceptionMsg.getKey());
			msg.setBody(consumerExceptionMsg.getBody());
			// Example: with retryNum 5 and a stored count of 2, three failures and then a success
			// store count 6 and status '1'. Five failures store count 7 with the status unchanged,
			// after about five seconds of pauses. With retryNum 0 no attempt is made and the
			// record counts as successful.
			for(int j = 0;j<retryNum;j++){//重试
				repeatCount = repeatCount+1;
				sendState = CommonState.CONSUMER_SUCCESS;
				List<IConsumerDeal> consumers = loadConsumers(msg.getTopic());
				StringBuffer causeInfo = new StringBuffer("");
				for (IConsumerDeal consumerDeal : consumers) {
					Map<String,Object> consumeResult = new HashMap<String,Object>();
					try{
						consumeResult = consumerDeal.consumerDeal(msg);
					}catch(Exception e){
						log.error("consumerDeal.consumerDeal is error e = ",e);
						consumeResult.put("sendState", CommonState.CONSUMER_FAIL);
						consumeResult.put("causeInfo", "Exception:" + e);
					}
					String stateTmp = consumeResult.get("sendState").toString();
					if(CommonState.CONSUMER_FAIL.equals(stateTmp)){
						sendState = stateTmp;
						// Keeps the exceptionInfo of the last failing deal. A deal that threw
						// leaves it null for that attempt.
						exception = (EHException) consumeResult.get("exceptionInfo");
						log.debug("sendState = " + sendState);
						causeInfo.append(consumeResult.get("causeInfo"));
					}
				}
				if(!CommonState.CONSUMER_SUCCESS.equals(sendState)){
					consumerExceptionMsg.setRepeatCount(repeatCount);
					consumerExceptionMsg.setCause(causeInfo.toString());
					this.getExceptionService().updateConsumerExceptionMsg(consumerExceptionMsg);
					log.debug("consumer  updateConsumerExceptionMsg  SEND_FAIL");
					// After a failed attempt the state becomes SEND_FAIL, and that is returned if
					// no later attempt succeeds.
					sendState = CommonState.SEND_FAIL;
					try {
						TimeUnit.MILLISECONDS.sleep(sendInteval);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Restores the interrupt flag and stops retrying this record.
						Thread.currentThread().interrupt();
						break;
					}
					continue;
				}else{
					consumerExceptionMsg.setRepeatStatus('1');
					consumerExceptionMsg.setRepeatCount(repeatCount);
					long sTime = System.currentTimeMillis();
					consumerExceptionMsg.setSuccessTime(Long.toString(sTime));
					this.getExceptionService().updateConsumerExceptionMsg(consumerExceptionMsg);
					log.debug("consumer  updateConsumerExceptionMsg   repeatCount=="+repeatCount);
					break;
				}
			}
			// Stops at the first record not ending in CONSUMER_SUCCESS and sends a warning with the
			// last deal exception. Later records wait for the next call.
			if(!CommonState.CONSUMER_SUCCESS.equals(sendState)){
				if(exception == null){//失败未带异常信息时以失败原因代替
					exception = new EHException(new Exception(consumerExceptionMsg.getCause()));
				}
				exception.setMQExceptionCode(EHStatus.SEND_FAIL);
				ExceptionWarning.sendMsg(exception);
				log.debug("msg SLAVE_NOT_AVAILABLE");
				return sendState;
			}else{
				log.debug("msg SEND_OK");
			}
			
		}
		return sendState;
	}

	/**
	 * Lazily creates one ExceptionHandlingImpl per ConsumerEexcute object, without
	 * synchronization.
	 */
	public IExceptionHandling getExceptionService(){
		if(exceptionService==null){
			exceptionService = new ExceptionHandlingImpl();
		}
		return exceptionService;
	}
    private static RemoteSavePushLog _remoteSaveLog = null;

    /**
     * Resolves the local host name to an address, which may be a loopback address depending on the
     * host's configuration.
     */
    public String getLocalIP() throws Exception {
		return InetAddress.getLocalHost().getHostAddress();
	}
}
