/*
 * Checks how admin statistics merge. Item counts add up, times keep the larger value and
 * timestamps keep the earliest non-zero one. ConsumeStatsV2 merges the groups and topics it knows
 * and adopts the rest by reference, and TopicQueueStatsItem takes the argument's entries over its
 * own.
 */
package com.alibaba.rocketmq.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.rocketmq.common.admin.ConsumeStatsItem;
import com.alibaba.rocketmq.common.admin.ConsumeStatsV2;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.body.BrokerStatsData;
import com.alibaba.rocketmq.common.protocol.body.TopicQueueStatsItem;

import java.util.HashMap;

import org.junit.Test;

public class AdminStatsMergeTest {

    /**
     * Builds an item whose counts derive from one number: consumed is twice toConsume, retry is 1,
     * and the offset diff equals toConsume. The not-ack and not-pull timestamps share one value,
     * and the not-consume timestamp is left unset.
     */
    private static ConsumeStatsItem item(long toConsume, long consumingTime, long notAckTimestamp) {
        ConsumeStatsItem item = new ConsumeStatsItem();
        item.setSnapshotToConsumeMsgNum(toConsume);
        item.setSnapshotConsumedMsgNum(toConsume * 2);
        item.setSnapshotRetryMsgNum(1);
        item.setSnapshotBrokerOffsetAndConsumeOffsetDiff(toConsume);
        item.setSnapshotMaxMsgConsumingTime(consumingTime);
        item.setSnapshotFirstNotAckMsgTimestamp(notAckTimestamp);
        item.setSnapshotFirstNotPullMsgTimestamp(notAckTimestamp);
        return item;
    }


    @Test
    public void itemSumsCountsKeepsLargerTimeAndEarliestPositiveTimestamp() {
        ConsumeStatsItem item = item(3, 100, 700);
        // Worked numbers: 3+5=8 to consume, 6+10=16 consumed, 1+1=2 retries, max(100,50)=100 for
        // the consuming time and min(700,500)=500 for the timestamp.
        item.mergeStats(item(5, 50, 500));
        assertEquals(8, item.getSnapshotToConsumeMsgNum());
        assertEquals(16, item.getSnapshotConsumedMsgNum());
        assertEquals(2, item.getSnapshotRetryMsgNum());
        assertEquals(8, item.getSnapshotBrokerOffsetAndConsumeOffsetDiff());
        assertEquals(100, item.getSnapshotMaxMsgConsumingTime());
        assertEquals(500, item.getSnapshotFirstNotAckMsgTimestamp());

        // A zero timestamp counts as unset, so merging it keeps 500 instead of taking 0.
        item.mergeStats(item(0, 0, 0));
        assertEquals(500, item.getSnapshotFirstNotAckMsgTimestamp());

        ConsumeStatsItem unset = item(0, 0, 0);
        unset.mergeStats(item(1, 1, 900));
        assertEquals(900, unset.getSnapshotFirstNotPullMsgTimestamp());
        // an unset (zero) not-consume timestamp takes the other's, zero too
        assertEquals(0, unset.getSnapshotFirstNotConsumeMsgTimestamp());
    }


    @Test
    public void statsV2MergesKnownGroupsAndTakesNewGroupsByReference() {
        MessageQueue mq = new MessageQueue("T", "broker-a", 0);
        ConsumeStatsV2 mine = new ConsumeStatsV2();
        mine.getTopicStats().put("G1", new HashMap<String, ConsumeStatsItem>());
        mine.getTopicStats().get("G1").put("T", item(3, 10, 700));
        mine.getStats().put("G1", new HashMap<MessageQueue, ConsumeStatsItem>());
        mine.getStats().get("G1").put(mq, item(3, 10, 700));

        ConsumeStatsV2 other = new ConsumeStatsV2();
        other.getTopicStats().put("G1", new HashMap<String, ConsumeStatsItem>());
        other.getTopicStats().get("G1").put("T", item(5, 20, 500));
        other.getTopicStats().get("G1").put("U", item(7, 0, 0));
        other.getStats().put("G1", new HashMap<MessageQueue, ConsumeStatsItem>());
        // A separate but equal MessageQueue, so the merge finds the existing key by equality and
        // the map keeps one entry.
        other.getStats().get("G1").put(new MessageQueue("T", "broker-a", 0), item(5, 20, 500));
        HashMap<String, ConsumeStatsItem> g2 = new HashMap<String, ConsumeStatsItem>();
        g2.put("T", item(1, 0, 0));
        other.getTopicStats().put("G2", g2);

        // T in G1 merges to 3+5=8 with the larger time 20. U, which is new in G1, and G2, a new
        // group, are taken as the same objects, not copies.
        mine.mergeStats(other);
        // A null argument leaves every value as it was and throws nothing.
        mine.mergeStats(null);
        assertEquals(8, mine.getTopicStats().get("G1").get("T").getSnapshotToConsumeMsgNum());
        assertEquals(20, mine.getTopicStats().get("G1").get("T").getSnapshotMaxMsgConsumingTime());
        assertSame(other.getTopicStats().get("G1").get("U"), mine.getTopicStats().get("G1").get("U"));
        assertSame(g2, mine.getTopicStats().get("G2"));
        assertEquals(1, mine.getStats().get("G1").size());
        assertEquals(8, mine.getStats().get("G1").get(mq).getSnapshotToConsumeMsgNum());
    }


    @Test
    public void topicQueueStatsMergeTakesTheArgumentsValues() {
        TopicQueueStatsItem mine = new TopicQueueStatsItem();
        BrokerStatsData old = new BrokerStatsData();
        mine.getTopicQueueTable().put("T@broker-a-0", old);
        mine.getTopicQueueTable().put("T@broker-a-1", old);
        TopicQueueStatsItem other = new TopicQueueStatsItem();
        BrokerStatsData newer = new BrokerStatsData();
        other.getTopicQueueTable().put("T@broker-a-0", newer);

        // Key 0 is replaced by the argument's object; key 1, which the argument lacks, keeps the
        // old one.
        mine.merge(other);
        assertSame(newer, mine.getTopicQueueTable().get("T@broker-a-0"));
        assertSame(old, mine.getTopicQueueTable().get("T@broker-a-1"));
    }
}
