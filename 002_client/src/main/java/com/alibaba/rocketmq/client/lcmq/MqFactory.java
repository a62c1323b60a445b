/*
 * Resolves client settings from classpath properties files. getConfValue checks
 * mq_client_conf.properties first and falls back to a lazily built default map. The secret and
 * log-queue lookups read their own files and have no defaults. Each lookup reloads its file. A key
 * that is missing or empty in both the file and the defaults throws a RuntimeException.
 */
package com.alibaba.rocketmq.client.lcmq;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MqFactory {
	
	private static Map<String,String> mq_client_conf_default = null;
	
	/**
	 * These prefixes are joined with a topic name to form per-topic keys. For example,
	 * CONF_CONSUMER_DEALOBJECT_PREF plus "DEFAULT" gives "consumer.dealObject.DEFAULT".
	 */
	public final static String CONF_CONSUMER_SUBSCRIBETOPIC = "consumer.subscribeTopic"; 
	public final static String CONF_CONSUMER_SUBSCRIBETAGS_PREF = "consumer.subscribeTags.";
	public final static String CONF_CONSUMER_HOOKOBJECT_PREF = "consumer.HookObject.";
	public final static String CONF_CONSUMER_DEALOBJECT_PREF = "consumer.dealObject.";
	
	private static synchronized void initConfDefault(){
		if(mq_client_conf_default==null){
			mq_client_conf_default = new HashMap<String,String>();
			
			mq_client_conf_default.put("mq.namesrvAddr", "127.0.0.1:9876");

			mq_client_conf_default.put("producer.timeOut", "3000");
			mq_client_conf_default.put("producer.maxMessageSize", "24288");
			
			//消费者
			mq_client_conf_default.put("consumer.maxSize", "32");
			
			//监测报警信息文件夹位置
			mq_client_conf_default.put("monitor.file.path", "/root/log/warn");
			//监测报警信息文件夹编码
			mq_client_conf_default.put("monitor.file.encoded", "UTF-8");
			
			//异常处理是否开启，默认不开启
			mq_client_conf_default.put("exception.handling.enable", "false");
			
			//是否远程转存日志
			mq_client_conf_default.put("remote.save.log.enable", "false");

			mq_client_conf_default.put("producer.groupName", "DEFAULT_P");
			mq_client_conf_default.put("consumer.groupName", "DEFAULT_C");
		    mq_client_conf_default.put(CONF_CONSUMER_SUBSCRIBETOPIC, "DEFAULT"); 
		    // The DEFAULT hook and deal entries are empty strings, and lookups treat empty as
		    // unset. So asking for them without a file entry throws instead of returning "".
		    mq_client_conf_default.put(CONF_CONSUMER_SUBSCRIBETAGS_PREF+"DEFAULT", "*");
		    mq_client_conf_default.put(CONF_CONSUMER_HOOKOBJECT_PREF+"DEFAULT", "");
		    mq_client_conf_default.put(CONF_CONSUMER_DEALOBJECT_PREF+"DEFAULT", "");
			//混用的情况
			mq_client_conf_default.put("producer.namesrvAddr", getConfValueImpl("mq.namesrvAddr"));
			mq_client_conf_default.put("consumer.namesrvAddr", getConfValueImpl("mq.namesrvAddr"));
		}
	}
	
	/**
	 * Builds the defaults first, so the fallback map exists before getConfValueImpl reads it.
	 */
	public static String getConfValue(String key){
		initConfDefault();
		return getConfValueImpl(key);
	}	
	public static String getConfValueImpl(String key){
		Properties pps = new Properties();		
	    try (InputStream in = MqFactory.class.getResourceAsStream("/mq_client_conf.properties")) {
		    pps.load(in);
	    } catch (FileNotFoundException e) {
	      throw new RuntimeException("FileNotFoundException :" + e);
	    } catch (IOException e) {
	      throw new RuntimeException("IOException :" + e);
	    }
	    
	    String value = pps.getProperty(key);
	    // The file value wins whenever it is non-empty. The default map is consulted only for a
	    // missing or empty value.
	    if("".equals(value) || value == null){
	    	value = mq_client_conf_default.get(key);
	    	if("".equals(value) || value == null){
	    		throw new RuntimeException("mq_client_conf.properties文件中未设置 :"+key+" 参数!");
	    	}
	    }
	    return value;
	}	
	/**
	 * An override only takes effect for keys the properties file leaves unset or empty. Changing
	 * mq.namesrvAddr here does not update producer.namesrvAddr or consumer.namesrvAddr, which were
	 * copied at initialisation.
	 */
	public static void changeDefaultConf(String confName,String confValue){
		initConfDefault();
		mq_client_conf_default.put(confName, confValue);
	}
	
	
	public static String getSecretConfValue(String key){
		Properties pps = new Properties();		
	    try (InputStream in = MqFactory.class.getResourceAsStream("/mq_client_secret.properties")) {
		    pps.load(in);
	    } catch (FileNotFoundException e) {
	      throw new RuntimeException("FileNotFoundException :" + e);
	    } catch (IOException e) {
	      throw new RuntimeException("IOException :" + e);
	    }
	    
	    String value = pps.getProperty(key);
	    // There is no default map here, so every key must be present and non-empty in
	    // mq_client_secret.properties.
	    if("".equals(value) || value == null){
    		throw new RuntimeException("mq_client_secret.properties文件中未设置 :"+key+" 参数!");
	    }
	    return value;
	}
	
	public static String getLogQueueConfValue(String key){
		Properties pps = new Properties();		
	    try (InputStream in = MqFactory.class.getResourceAsStream("/mq_log_queue.properties")) {
		    pps.load(in);
	    } catch (FileNotFoundException e) {
	      throw new RuntimeException("FileNotFoundException :" + e);
	    } catch (IOException e) {
	      throw new RuntimeException("IOException :" + e);
	    }
	    
	    String value = pps.getProperty(key);
	    if("".equals(value) || value == null){
    		throw new RuntimeException("mq_log_queue.properties文件中未设置 :"+key+" 参数!");
	    }
	    return value;
	}
}
