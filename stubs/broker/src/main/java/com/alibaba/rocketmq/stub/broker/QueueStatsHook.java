/*
 * Part of the stand-in broker (see BrokerStandIn): counts, per queue, the messages put (told by
 * AdminRequestProcessor's guard of the send and pull processors) and the messages each consumer
 * group pulled (its consume hook), for the consumer group topic queue stats request.
 */
package com.alibaba.rocketmq.stub.broker;

import com.alibaba.rocketmq.broker.mqtrace.ConsumeMessageContext;
import com.alibaba.rocketmq.broker.mqtrace.ConsumeMessageHook;
import com.alibaba.rocketmq.common.ThreadFactoryImpl;
import com.alibaba.rocketmq.common.protocol.RequestCode;
import com.alibaba.rocketmq.common.protocol.body.BrokerStatsData;
import com.alibaba.rocketmq.common.protocol.body.BrokerStatsItem;
import com.alibaba.rocketmq.common.protocol.body.TopicQueueStatsItem;
import com.alibaba.rocketmq.common.protocol.header.PullMessageRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.SendMessageRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.SendMessageRequestHeaderV2;
import com.alibaba.rocketmq.common.stats.StatsItem;
import com.alibaba.rocketmq.common.stats.StatsItemSet;
import com.alibaba.rocketmq.common.stats.StatsSnapshot;
import com.alibaba.rocketmq.remoting.common.RemotingHelper;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.netty.channel.ChannelHandlerContext;

/**
 * Puts are kept under "topic-queueId", pulls under "topic-queueId@group", in 3.2.6 stats items:
 * their figures come from samples taken every ten seconds (minute), ten minutes (hour) and hour
 * (day).
 */
public class QueueStatsHook implements ConsumeMessageHook {
    private static final Logger log = LoggerFactory.getLogger("RocketmqStats");
    private final ScheduledExecutorService scheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryImpl("QueueStatsThread"));
    private final StatsItemSet queuePutNums = new StatsItemSet("QUEUE_PUT_NUMS", scheduledExecutorService, log);
    private final StatsItemSet queueGetNums = new StatsItemSet("QUEUE_GET_NUMS", scheduledExecutorService, log);
    private final ConcurrentHashMap<String/* topic-queueId@group@client */, Long> pullStarts =
            new ConcurrentHashMap<String, Long>();


    @Override
    public String hookName() {
        return "QueueStatsHook";
    }


    /**
     * Counts a stored message by its send request. A 3.2.6 send hook can't do it: one registered
     * on the broker never runs (the send processor's own hook list hides the one its hook calls
     * read), and it would not see the topic of a SEND_MESSAGE_V2 request.
     */
    public void countPut(RemotingCommand request) throws RemotingCommandException {
        SendMessageRequestHeader header = request.getCode() == RequestCode.SEND_MESSAGE_V2
                ? SendMessageRequestHeaderV2.createSendMessageRequestHeaderV1((SendMessageRequestHeaderV2) request
                    .decodeCommandCustomHeader(SendMessageRequestHeaderV2.class))
                : (SendMessageRequestHeader) request.decodeCommandCustomHeader(SendMessageRequestHeader.class);
        add(queuePutNums, header.getTopic() + "-" + header.getQueueId(), 1);
    }


    /**
     * Notes where a pull starts. The 3.2.6 consume hook gets the pulled messages' ids with their
     * queue offsets, but equal ids (a 3.2.6 fault in making them) hide some of them: the count is
     * taken from the pull's start to the largest offset instead.
     */
    public void pullRequested(ChannelHandlerContext ctx, RemotingCommand request) throws RemotingCommandException {
        PullMessageRequestHeader header =
                (PullMessageRequestHeader) request.decodeCommandCustomHeader(PullMessageRequestHeader.class);
        pullStarts.put(header.getTopic() + "-" + header.getQueueId() + "@" + header.getConsumerGroup() + "@"
                + RemotingHelper.parseChannelRemoteAddr(ctx.channel()), header.getQueueOffset());
    }


    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        if (context.getMessageIds() != null && !context.getMessageIds().isEmpty()) {
            String key = context.getTopic() + "-" + context.getQueueId() + "@" + context.getConsumerGroup();
            Long start = pullStarts.get(key + "@" + context.getClientHost());
            long count = context.getMessageIds().size();
            if (start != null) {
                count = Collections.max(context.getMessageIds().values()) - start + 1;
            }
            add(queueGetNums, key, (int) count);
        }
    }


    /**
     * A new item is sampled at zero before its first value, so that its first figures count every
     * message: the set samples its items every ten seconds from its start, not from theirs.
     */
    private static void add(StatsItemSet set, String key, int value) {
        if (set.getStatsItem(key) == null) {
            StatsItem item = set.getAndCreateStatsItem(key);
            item.samplingInSeconds();
            item.samplingInMinutes();
            item.samplingInHour();
        }
        set.addValue(key, value, 1);
    }


    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
    }


    /**
     * One entry per queue, keyed "topic-queueId": the puts when group is null, else the group's
     * pulls, each in minute, hour and day figures.
     */
    public TopicQueueStatsItem queueStats(String topic, String group, int queueNums) {
        TopicQueueStatsItem stats = new TopicQueueStatsItem();
        for (int queueId = 0; queueId < queueNums; queueId++) {
            String queue = topic + "-" + queueId;
            StatsItemSet set = group == null ? queuePutNums : queueGetNums;
            String key = group == null ? queue : queue + "@" + group;
            BrokerStatsData data = new BrokerStatsData();
            data.setStatsMinute(toItem(set.getStatsDataInMinute(key)));
            data.setStatsHour(toItem(set.getStatsDataInHour(key)));
            data.setStatsDay(toItem(set.getStatsDataInDay(key)));
            stats.getTopicQueueTable().put(queue, data);
        }
        return stats;
    }


    private static BrokerStatsItem toItem(StatsSnapshot snapshot) {
        BrokerStatsItem item = new BrokerStatsItem();
        item.setSum(snapshot.getSum());
        item.setTps(snapshot.getTps());
        item.setAvgpt(snapshot.getAvgpt());
        return item;
    }


    public void shutdown() {
        scheduledExecutorService.shutdown();
    }
}
