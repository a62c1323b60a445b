package com.alibaba.rocketmq.client.lcmq;

import com.alibaba.rocketmq.client.lcmq.consumer.IBatchConsumerDeal;
import com.alibaba.rocketmq.client.lcmq.consumer.IConsumerDeal;
import com.alibaba.rocketmq.client.lcmq.consumer.IConsumerHook;
import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHException;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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


    static Map<String, Object> result(String state, String cause) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("sendState", state);
        result.put("causeInfo", cause);
        result.put("exceptionInfo", new EHException(new Exception(cause)));
        return result;
    }

    /**
     * Keeps the bodies it is given (as "deal1:body"); fails those starting with "fail" while
     * failing is on.
     */
    public static class FirstDeal implements IConsumerDeal {
        public static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        public static volatile boolean failing = true;


        public Map consumerDeal(MessageExt msg) {
            String body = new String(msg.getBody());
            seen.add("deal1:" + body + (msg.getUserProperty("hooked") == null ? "" : "+hooked"));
            return failing && body.startsWith("fail") ? result(CommonState.CONSUMER_FAIL, "deal1 failed " + body)
                    : result(CommonState.CONSUMER_SUCCESS, null);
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
     * Keeps each batch's bodies; fails a batch holding a body that starts with "fail".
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
            return fail ? result(CommonState.CONSUMER_FAIL, "batch failed") : result(CommonState.CONSUMER_SUCCESS, null);
        }
    }
}
