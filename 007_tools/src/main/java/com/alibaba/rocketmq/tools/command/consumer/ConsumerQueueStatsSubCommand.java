/*
 * Prints per-queue TPS figures for one topic on one broker, either for the topic alone or for a
 * consumer group on that topic. -t and -b are required and -g is optional. execute starts an admin
 * client and fetches a TopicQueueStatsItem, passing a null group when -g is absent. It then prints
 * one row for each entry of the item's queue table, showing minute, hour and day TPS. Whether a
 * group was given decides if a consumer column is added. Exceptions are printed and the client is
 * always shut down.
 */
package com.alibaba.rocketmq.tools.command.consumer;

import com.alibaba.rocketmq.client.log.ClientLogger;
import com.alibaba.rocketmq.common.protocol.body.BrokerStatsData;
import com.alibaba.rocketmq.common.protocol.body.TopicQueueStatsItem;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.tools.admin.DefaultMQAdminExt;
import com.alibaba.rocketmq.tools.command.SubCommand;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;

/**
 * 统计消费者消费情况
 */
public class ConsumerQueueStatsSubCommand implements SubCommand {

    private final Logger log = ClientLogger.getLog();

    @Override
    public String commandName() {
        return "consumerTopicQueueStats";
    }


    @Override
    public String commandDesc() {
        return "Query consumers's topic queue stats";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("g", "groupName", true, "consumer group name");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("t", "topicName", true, "topic name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "broker address");
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) {
        DefaultMQAdminExt defaultMQAdminExt = new DefaultMQAdminExt(rpcHook);
        defaultMQAdminExt.setInstanceName(Long.toString(System.currentTimeMillis()));

        try {
            defaultMQAdminExt.start();
            String consumerGroup = null, topic = null, brokerAddr = null;

            // -b is read without a hasOption check. It is marked required in
            // buildCommandlineOptions.
            brokerAddr = commandLine.getOptionValue('b').trim();

            if (commandLine.hasOption('g')) {
                consumerGroup = commandLine.getOptionValue('g').trim();

            }

            if (commandLine.hasOption('t')) {
                topic = commandLine.getOptionValue('t').trim();

            }

            // The group stays null unless -g was given, and it is passed to the broker query as it
            // stands.
            TopicQueueStatsItem topicQueueStatsItem = defaultMQAdminExt.getConsumerGroupTopicQueueStats(brokerAddr, consumerGroup,topic);

            // The header and row layout depend only on whether -g was supplied. Both branches go
            // over the same queue table.
            if (consumerGroup == null) {
                System.out.printf("%-32s  %-4s  %-20s  %-20s    %s\n",
                        "#Topic",
                        "#QID",
                        "#Min TPS",
                        "#Hour TPS",
                        "#Day TPS");
                for(String key : topicQueueStatsItem.getTopicQueueTable().keySet()){
                    // The queue id is the text after the last hyphen of the key. For example,
                    // "TopicTest-3" splits into ["TopicTest", "3"] and gives "3". A key with no
                    // hyphen is printed whole.
                    String qid = key.split("-")[key.split("-").length-1];
                    BrokerStatsData bsd = topicQueueStatsItem.getTopicQueueTable().get(key);
                    // The topic column shows the -t value, not text from the key. Each TPS value
                    // is printed with two decimals in a 20-character left-aligned field.
                    System.out.printf("%-32s  %-4s  %-20.2f  %-20.2f    %-20.2f\n", topic, qid, bsd.getStatsMinute().getTps(), bsd.getStatsHour().getTps(), bsd.getStatsDay().getTps());
                }
            }else{
                System.out.printf("%-32s %-32s  %-4s  %-20s  %-20s    %s\n",
                        "#Consumer",
                        "#Topic",
                        "#QID",
                        "#Min TPS",
                        "#Hour TPS",
                        "#Day TPS");
                for(String key : topicQueueStatsItem.getTopicQueueTable().keySet()){
                    String qid = key.split("-")[key.split("-").length-1];
                    BrokerStatsData bsd = topicQueueStatsItem.getTopicQueueTable().get(key);
                    System.out.printf("%-32s %-32s  %-4s  %-20.2f  %-20.2f    %-20.2f\n", consumerGroup, topic, qid, bsd.getStatsMinute().getTps(), bsd.getStatsHour().getTps(), bsd.getStatsDay().getTps());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            defaultMQAdminExt.shutdown();
        }
    }
}
