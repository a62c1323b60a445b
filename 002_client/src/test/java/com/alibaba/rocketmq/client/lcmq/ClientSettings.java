package com.alibaba.rocketmq.client.lcmq;

import com.alibaba.rocketmq.client.lcmq.consumer.IBatchConsumerDeal;
import com.alibaba.rocketmq.client.lcmq.consumer.IConsumerDeal;
import com.alibaba.rocketmq.client.lcmq.consumer.IConsumerHook;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.MQSqlSessionUtil;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHException;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client's settings files written onto the test class path (it comes before the main one),
 * as the shipped files with some keys changed; and the deal and hook classes the settings name.
 */
public class ClientSettings {

    /**
     * Pairs of key and value for the named file; a null value leaves the key out.
     */
    public static void write(String file, String... keysAndValues) throws Exception {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(new File(location(MqFactory.class), file));
        properties.load(in);
        in.close();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] == null) {
                properties.remove(keysAndValues[i]);
            }
            else {
                properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        OutputStream out = new FileOutputStream(new File(location(ClientSettings.class), file));
        properties.store(out, null);
        out.close();
    }


    private static File location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }


    /**
     * An embedded database of the test's own for the failure records.
     */
    public static void useDatabase(String name) {
        System.setProperty("mq.exception.db.url", "jdbc:h2:mem:" + name
                + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:mq_exception_handling.sql'");
    }


    /**
     * The consumer failure records of the key not yet replayed.
     */
    static int consumerRecords(String key) {
        return MQSqlSessionUtil.getSqlSession().<Integer> selectOne("ExceptionHandling.hasConsumerExceptionMsg", key);
    }


    /**
     * Waits up to 30 s for the condition.
     */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 150; tries++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }


    /**
     * A body as its sender sends it: hex text of the AES bytes under the secret's key.
     */
    static String encrypt(String body, String secret) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(body.getBytes("UTF-8"))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }


    static Map<String, Object> result(String state, String cause) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("sendState", state);
        result.put("causeInfo", cause);
        result.put("exceptionInfo", new EHException(new Exception(cause)));
        return result;
    }

    /**
     * Keeps the bodies it is given (as "deal1:body", "+hooked" when the hook ran); fails those
     * starting with "fail" while failures are left, and throws on those starting with "throw".
     */
    public static class FirstDeal implements IConsumerDeal {
        public static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        public static volatile int failuresLeft = Integer.MAX_VALUE;


        public Map consumerDeal(MessageExt msg) {
            String body = new String(msg.getBody());
            seen.add("deal1:" + body + (msg.getUserProperty("hooked") == null ? "" : "+hooked"));
            if (body.startsWith("throw")) {
                throw new IllegalStateException("deal1 threw " + body);
            }
            if (body.startsWith("fail") && failuresLeft > 0) {
                failuresLeft--;
                return result(CommonState.CONSUMER_FAIL, "deal1 failed " + body);
            }
            return result(CommonState.CONSUMER_SUCCESS, null);
        }
    }

    public static class SecondDeal implements IConsumerDeal {
        public Map consumerDeal(MessageExt msg) {
            FirstDeal.seen.add("deal2:" + new String(msg.getBody()));
            return result(CommonState.CONSUMER_SUCCESS, null);
        }
    }

    public static class MarkingHook implements IConsumerHook {
        public MessageExt consumerHook(MessageExt msg) {
            msg.putUserProperty("hooked", "yes");
            return msg;
        }
    }

    /**
     * Keeps each batch's bodies; fails a batch holding a body that starts with "fail", and throws on
     * one holding a body that starts with "throw".
     */
    public static class BatchDeal implements IBatchConsumerDeal {
        public static final List<List<String>> batches = Collections.synchronizedList(new ArrayList<List<String>>());


        public Map consumerDeal(List<MessageExt> list) {
            List<String> bodies = new ArrayList<String>();
            boolean fail = false;
            for (MessageExt msg : list) {
                bodies.add(new String(msg.getBody()));
                fail |= bodies.get(bodies.size() - 1).startsWith("fail");
            }
            batches.add(bodies);
            if (bodies.toString().contains("throw")) {
                throw new IllegalStateException("batch threw");
            }
            return fail ? result(CommonState.CONSUMER_FAIL, "batch failed") : result(CommonState.CONSUMER_SUCCESS, null);
        }
    }
}
