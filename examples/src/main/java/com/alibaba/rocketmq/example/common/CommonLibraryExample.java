/*
 * Runs three separate uses of the common library one after another and prints what they give. main
 * first raises one alarm through the alarm the factory returns for a null argument. It then builds
 * two consume-stats snapshots with the snapshot helper and merges the second into the first. Last,
 * it fills a producer running report with two properties and one topic's publish info and prints
 * its formatted text. The steps share no state, so their order only sets the order of the printed
 * lines.
 */
package com.alibaba.rocketmq.example.common;

import com.alibaba.rocketmq.common.admin.ConsumeStatsItem;
import com.alibaba.rocketmq.common.admin.ConsumeStatsV2;
import com.alibaba.rocketmq.common.alarm.MQAlarm;
import com.alibaba.rocketmq.common.alarm.MQAlarmFactory;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.producer.TopicPublishInfo;
import com.alibaba.rocketmq.common.protocol.body.ProducerRunningInfo;

import java.util.HashMap;

/**
 * 005_common as a library: raises an alarm through the default alarm, merges two consume stats
 * snapshots of one group, and prints a producer's running report.
 */
public class CommonLibraryExample {

    /**
     * Each snapshot nests its one item under the same two keys, the group outside and the topic
     * inside, as the lookup in main reads them back, so merging two snapshots meets both items at
     * one entry.
     */
    private static ConsumeStatsV2 snapshot(long toConsume, long firstNotAckTimestamp) {
        ConsumeStatsItem item = new ConsumeStatsItem();
        item.setSnapshotToConsumeMsgNum(toConsume);
        item.setSnapshotFirstNotAckMsgTimestamp(firstNotAckTimestamp);
        ConsumeStatsV2 stats = new ConsumeStatsV2();
        stats.getTopicStats().put("ExampleGroup", new HashMap<String, ConsumeStatsItem>());
        stats.getTopicStats().get("ExampleGroup").put("ExampleTopic", item);
        return stats;
    }


    public static void main(String[] args) throws Exception {
        MQAlarm alarm = MQAlarmFactory.createMQAlarm(null);
        alarm.alarm("1001", "consume delay", "ExampleGroup is 1000 messages behind");

        // The two snapshots differ in both fields, 300 against 700 messages to consume and a later
        // against an earlier first unacknowledged timestamp, so the printed item shows how
        // mergeStats combines each field.
        ConsumeStatsV2 merged = snapshot(300, 1700000000000L);
        merged.mergeStats(snapshot(700, 1600000000000L));
        System.out.println("merged: " + merged.getTopicStats().get("ExampleGroup").get("ExampleTopic"));

        ProducerRunningInfo info = new ProducerRunningInfo();
        info.getProperties().put(ProducerRunningInfo.PROP_NAMESERVER_ADDR, "127.0.0.1:9876");
        info.getProperties().put(ProducerRunningInfo.PROP_CLIENT_VERSION, "V3_2_6");
        TopicPublishInfo publishInfo = new TopicPublishInfo();
        publishInfo.setHaveTopicRouterInfo(true);
        // Two queues of one broker, ids 0 and 1, give the reported topic a route with more than
        // one queue.
        publishInfo.getMessageQueueList().add(new MessageQueue("ExampleTopic", "broker-a", 0));
        publishInfo.getMessageQueueList().add(new MessageQueue("ExampleTopic", "broker-a", 1));
        info.getTopicPublishInfoTable().put("ExampleTopic", publishInfo);
        System.out.println(info.formatString());
    }
}
