/*
 * Checks two producer reports. A compressed group statistics body decodes both into flat
 * ProduceStatus rows and back into the whole ProducerGroupStats. A ProducerRunningInfo renders a
 * fixed-width text report that a JSON encode and decode leaves unchanged.
 */
package com.alibaba.rocketmq.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.producer.TopicPublishInfo;
import com.alibaba.rocketmq.common.protocol.body.ProducerRunningInfo;
import com.alibaba.rocketmq.common.protocol.route.BrokerData;
import com.alibaba.rocketmq.common.protocol.route.QueueData;
import com.alibaba.rocketmq.common.protocol.route.TopicRouteData;
import com.alibaba.rocketmq.common.protocol.stats.ProduceStatus;
import com.alibaba.rocketmq.common.protocol.stats.ProduceTopicStats;
import com.alibaba.rocketmq.common.protocol.stats.ProducerGroupStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProducerReportsTest {

    @Test
    public void groupStatsDecodeOneStatusPerTopicAndNonEmptyCode() throws Exception {
        ProducerGroupStats stats = new ProducerGroupStats();
        stats.setGroupName("PG");
        stats.setIp("10.0.0.1");
        ProduceTopicStats topicStats = new ProduceTopicStats();
        topicStats.setClusterName("C");
        Map<Long, Long> timeout = new HashMap<Long, Long>();
        timeout.put(100L, 3L);
        timeout.put(250L, 2L);
        topicStats.getAbnormalStatsTable().put("TIMEOUT", timeout);
        // A code whose time map is empty yields no row, which is why only one status comes out.
        topicStats.getAbnormalStatsTable().put("EMPTY", new HashMap<Long, Long>());
        stats.getTopicStatsTable().put("T", topicStats);
        // The decoders take compressed bytes, so the encoded stats are compressed first, here at
        // level 5.
        byte[] body = UtilAll.compress(stats.encode(), 5);

        List<ProduceStatus> list = ProducerGroupStats.decodeMsgBody(body);
        assertEquals(1, list.size());
        ProduceStatus status = list.get(0);
        assertEquals("T", status.getTopic());
        assertEquals("C", status.getClusterName());
        assertEquals("PG", status.getGroupName());
        assertEquals("10.0.0.1", status.getIp());
        assertEquals("TIMEOUT", status.getAbnormalCode());
        // The row keeps the latest time, 250 out of 100 and 250, and sums the counts, 3+2=5.
        assertEquals(250L, status.getCreateTime());
        assertEquals(5L, status.getMsgNums());
        assertTrue(status.toString().contains("msgNums=5"));

        ProducerGroupStats all = ProducerGroupStats.decodeMsgBodyAll(body);
        assertEquals("PG", all.getGroupName());
        // The full decode keeps each time and its count, so 250 still maps to 2.
        assertEquals(Long.valueOf(2L), all.getTopicStatsTable().get("T").getAbnormalStatsTable().get("TIMEOUT").get(250L));
    }


    @Test
    public void runningInfoReportSurvivesAJsonRoundTrip() {
        ProducerRunningInfo info = new ProducerRunningInfo();
        info.getProperties().put(ProducerRunningInfo.PROP_NAMESERVER_ADDR, "127.0.0.1:9876");
        TopicPublishInfo publishInfo = new TopicPublishInfo();
        publishInfo.setOrderTopic(true);
        publishInfo.setHaveTopicRouterInfo(true);
        publishInfo.setSendWhichQueue(7);
        publishInfo.getMessageQueueList().add(new MessageQueue("T", "broker-a", 3));
        info.getTopicPublishInfoTable().put("T", publishInfo);
        TopicRouteData route = new TopicRouteData();
        BrokerData brokerData = new BrokerData();
        brokerData.setBrokerName("broker-a");
        brokerData.setBrokerAddrs(new HashMap<Long, String>());
        brokerData.getBrokerAddrs().put(0L, "127.0.0.1:10921");
        route.setBrokerDatas(new ArrayList<BrokerData>(Arrays.asList(brokerData)));
        QueueData queueData = new QueueData();
        queueData.setBrokerName("broker-a");
        queueData.setReadQueueNums(4);
        queueData.setWriteQueueNums(4);
        queueData.setPerm(6);
        route.setQueueDatas(new ArrayList<QueueData>(Arrays.asList(queueData)));
        info.getTopicRouteTable().put("T", route);
        info.setJstack("main thread");

        // The report opens with the properties section and closes with the jstack text. The
        // publish info, queue rows, broker addresses and queue data come in between.
        String report = info.formatString();
        assertTrue(report.startsWith("#Producer Properties#\n"));
        // Property names are left-aligned in 40 columns, followed by a colon and the value.
        assertTrue(report.contains(String.format("%-40s: %s\n", "PROP_NAMESERVER_ADDR", "127.0.0.1:9876")));
        assertTrue(report.contains("orderTopic: true\nhaveTopicRouterInfo: true\nsendWhichQueue: 7\n"));
        // Queue rows hold the topic and the broker name in 32 columns each, and the queue id in 4.
        assertTrue(report.contains(String.format("%-32s  %-32s  %-4d \n", "T", "broker-a", 3)));
        assertTrue(report.contains(String.format("%-32s  %-4d  %-32s \n", "broker-a", 0, "127.0.0.1:10921")));
        // The queue data row holds the broker, the read and write queue counts, perm 6, and a last
        // column left at 0 because the test sets nothing for it.
        assertTrue(report.contains(String.format("%-32s %-10s %-10s %-10s %-10s \n", "broker-a", 4, 4, 6, 0)));
        assertTrue(report.endsWith("\n#Producer jstack#\nmain thread"));

        ProducerRunningInfo decoded = ProducerRunningInfo.decode(info.encode(), ProducerRunningInfo.class);
        // Comparing whole reports checks that every field survived the JSON round trip, the route
        // tables and the jstack included.
        assertEquals(report, decoded.formatString());
    }
}
