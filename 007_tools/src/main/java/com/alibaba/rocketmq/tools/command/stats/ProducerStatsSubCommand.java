/*
 * Tails the PRODUCER_STATS_MESSAGE topic with a pull consumer and prints aggregated producer
 * statistics once per period. Each pass of execute's endless loop calls periodExec. periodExec
 * pulls new messages from every queue of that topic, decodes each body into ProduceStatus entries,
 * filters them by topic and IP, and folds them into the shared reportStats list through merge.
 * getProducerStatsInfo then drains the list, and startOffsets lets the next pass resume where this
 * one stopped.
 */
package com.alibaba.rocketmq.tools.command.stats;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.stats.ProduceStatus;
import com.alibaba.rocketmq.common.protocol.stats.ProducerGroupStats;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.tools.command.SubCommand;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ProducerStatsSubCommand implements SubCommand {

    /**
     * Holds the merged entries of the current pass; every access is made while holding the lock on
     * this list, and it is emptied at the end of each pass.
     */
    private List<ProduceStatus> reportStats = new LinkedList<ProduceStatus>();


    @Override
    public String commandName() {
        return "producerStats";
    }


    @Override
    public String commandDesc() {
        return "Producer status info.";
    }


    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("n", "nameserver", true, "nameserver");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("g", "groupName", true, "the group name of producer");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("t", "topic", true, "topic name");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("i", "ip", true, "producer ip address");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("p", "period", true, "statistical period");
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }


    /**
     * Entries that differ in topic, cluster, group, IP or abnormal code get different keys and
     * stay separate.
     */
    private String getKey(ProduceStatus prodStats) {
        return prodStats.getTopic() + "@" + prodStats.getClusterName() + "@" + prodStats.getGroupName() + "@"
                + prodStats.getIp() + "@" + prodStats.getAbnormalCode();
    }


    /**
     * Appends the new entries and then collapses the whole list by key. The first entry for a key
     * is kept and mutated; later ones add their msgNums to it and raise its createTime to the
     * larger value. For example, same-key entries with 3 and 5 messages at createTime 100 and 200
     * become one entry with 8 messages at 200. The list is rebuilt in sorted key order.
     */
    private void merge(List<ProduceStatus> newStatsInfo) {
        TreeMap<String, ProduceStatus> statsMap = new TreeMap<String, ProduceStatus>();
        synchronized (reportStats) {
            // merge local stats
            reportStats.addAll(newStatsInfo);
            for (ProduceStatus prodStats : reportStats) {
                String key = getKey(prodStats);
                if (!statsMap.containsKey(key)) {
                    statsMap.put(key, prodStats);
                } else {
                    ProduceStatus destProdStats = statsMap.get(key);
                    destProdStats.setMsgNums(destProdStats.getMsgNums() + prodStats.getMsgNums());
                    if (destProdStats.getCreateTime() < prodStats.getCreateTime()) {
                        destProdStats.setCreateTime(prodStats.getCreateTime());
                    }
                }
            }

            reportStats.clear();
            reportStats.addAll(statsMap.values());
        }
    }


    /**
     * Copies and clears the list under one lock, so the caller gets every entry merged in this
     * pass and the next pass starts empty.
     */
    private List<ProduceStatus> getProducerStatsInfo() {
        List<ProduceStatus> result = new LinkedList<ProduceStatus>();
        synchronized(reportStats) {
            result.addAll(reportStats);
            reportStats.clear();
        }

        return result;
    }


    private List<ProduceStatus> periodExec(DefaultMQPullConsumer consumer, String subExpression, String topic,
            String ip, HashMap<MessageQueue, Long> startOffsets)
                    throws MQClientException {
        Set<MessageQueue> mqs = consumer.fetchSubscribeMessageQueues("PRODUCER_STATS_MESSAGE");
        for (MessageQueue mq : mqs) {
            if (!startOffsets.containsKey(mq)) {
                startOffsets.put(mq, 0L);
            }

            // A queue seen for the first time starts at 0, which leads to the time-based search
            // below.
            long minOffset = startOffsets.get(mq);
            long maxOffset = consumer.maxOffset(mq);
            if (minOffset <= 0) {
                // The net adjustment is five minutes back with seconds and milliseconds zeroed; a
                // run at 10:07:42.500 searches from 10:02:00.000.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.add(Calendar.DAY_OF_MONTH, 0);
                cal.add(Calendar.HOUR_OF_DAY, 0);
                cal.add(Calendar.MINUTE, -5);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                minOffset = consumer.searchOffset(mq, cal.getTimeInMillis());
            }
            long offset = minOffset;

            // maxOffset is read once before the loop, so messages appended during this pass are
            // left for the next one.
            while (offset < maxOffset) {
                try {
                    PullResult pullResult = consumer.pull(mq, subExpression, offset, 32, 1000);
                    offset = pullResult.getNextBeginOffset();
                    switch (pullResult.getPullStatus()) {
                        case FOUND:
                            for (final MessageExt msg : pullResult.getMsgFoundList()) {
                                try {
                                    byte[] body = msg.getBody();
                                    List<ProduceStatus> result = ProducerGroupStats.decodeMsgBody(body);
                                    List<ProduceStatus> newStatsInfo = new LinkedList<ProduceStatus>();
                                    for (ProduceStatus prodStatus : result) {
                                        // An empty topic or ip option means that field is not
                                        // filtered.
                                        if (topic.isEmpty() || prodStatus.getTopic().equals(topic)) {
                                            if (ip.isEmpty() || prodStatus.getIp().equals(ip)) {
                                                newStatsInfo.add(prodStatus);
                                            }
                                        }
                                    }
                                    merge(newStatsInfo);
                                } catch (IOException e) {
                                    // A body that fails to decode is reported and skipped, and the
                                    // rest of the batch is still processed.
                                    System.out.println(e.toString());
                                }
                            }
                            break;
                        case NO_NEW_MSG:
                        case NO_MATCHED_MSG:
                        case OFFSET_ILLEGAL:
                            // These statuses end the loop for this queue by moving the offset to
                            // maxOffset.
                            offset = maxOffset;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any other failure prints its message and abandons this queue for the pass.
                    System.out.println(e.getMessage());
                    break;
                }
            }

            // The queue's offset is set to maxOffset even when the loop ended early, so the next
            // pass starts from there.
            startOffsets.put(mq, maxOffset);
        }

        return getProducerStatsInfo();
    }


    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) {
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("TOOLS_CONSUMER", rpcHook);

        try {
            String nameserver = commandLine.getOptionValue('n').trim();
            // The group name, when given, is passed as the subscription expression of every pull;
            // otherwise "*" is used.
            String subExpression = commandLine.hasOption('g') ? commandLine.getOptionValue('g').trim() : "*";
            String topic = commandLine.hasOption('t') ? commandLine.getOptionValue('t').trim() : "";
            String ip = commandLine.hasOption('i') ? commandLine.getOptionValue('i').trim() : "";
            int period = commandLine.hasOption('p') ? Integer.parseInt(commandLine.getOptionValue('p').trim()) : 60;

            consumer.setNamesrvAddr(nameserver);
            consumer.start();
            Thread.sleep(1 * 1000);

            HashMap<MessageQueue, Long> startOffsets = new HashMap<MessageQueue, Long>();

            // The loop has no exit condition and ends only through an exception, after which the
            // consumer is shut down.
            while (true) {
                long begin = System.currentTimeMillis();
                List<ProduceStatus> result = periodExec(consumer, subExpression, topic, ip, startOffsets);

                System.out.println();
                for (ProduceStatus prodStatus : result) {
                    System.out.println(prodStatus);
                }

                long end = System.currentTimeMillis();
                // Sleeps for what remains of the period, which is in seconds and defaults to 60. A
                // pass that takes 4500 ms leaves a 55500 ms sleep, and a pass longer than the
                // period starts the next one at once.
                long sleepTime = period * 1000L - ((end - begin));
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            consumer.shutdown();
        }
    }

}
