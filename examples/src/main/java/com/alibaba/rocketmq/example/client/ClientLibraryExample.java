package com.alibaba.rocketmq.example.client;

import com.alibaba.rocketmq.client.lcmq.consumer.ConsumerImpl;
import com.alibaba.rocketmq.client.lcmq.producer.ProducerImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * 002_client as an application uses it, against the running stand-in broker: the consumer of
 * examples/src/main/resources/mq_client_conf.properties (its hook and deal class named there), and
 * the producer sending without a QUERY_ID, with a numeric one and with a string one.
 */
public class ClientLibraryExample {

    private static Map<String, Object> message(String key, Object queryId, String queryType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TOPIC", "ExampleClientTopic");
        map.put("TAGS", "TagA");
        map.put("MQ_KEY", key);
        map.put("BODY", ("hello from " + key).getBytes());
        map.put("QUERY_ID", queryId);
        map.put("QUERY_TYPE", queryType);
        return map;
    }


    public static void main(String[] args) throws Exception {
        ProducerImpl producer = new ProducerImpl();
        for (Map<String, Object> map : new Map[] { message("ORDER-1", null, null), message("ORDER-2", 12345, null),
                message("ORDER-3", "ab", "string") }) {
            String state = producer.sendMsg(map);
            System.out.println("sent " + map.get("MQ_KEY") + ": " + state + ", " + map.get("sendResult"));
        }

        // the consumer starts once its topic exists: a new group begins at the queues' start
        ConsumerImpl consumer = new ConsumerImpl();
        consumer.GetInstance();
        // the deal class prints each message as the consumer hands it on
        Thread.sleep(10000);
        consumer.getShutDown();
        System.exit(0);
    }
}
