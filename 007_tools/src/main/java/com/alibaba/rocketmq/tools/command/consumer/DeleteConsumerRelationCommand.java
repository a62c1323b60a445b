/*
 * Removes the link between a consumer group and a topic on each master broker that the topic's
 * route lists, using the route fetched from the given name server. -n, -t and -g must all be
 * present, and -f can force the deletion. After the client starts, the route is looked up and
 * delConsumerRelation is sent to each broker's master address in turn, with the arguments printed
 * before each call. If options are missing, help is printed. An exception stops the loop and is
 * printed, and the client is always shut down.
 */
package com.alibaba.rocketmq.tools.command.consumer;

import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.protocol.route.BrokerData;
import com.alibaba.rocketmq.common.protocol.route.TopicRouteData;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.tools.admin.DefaultMQAdminExt;
import com.alibaba.rocketmq.tools.command.SubCommand;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class DeleteConsumerRelationCommand implements SubCommand {

    @Override
    public String commandName() {
        return "delConsumerRelation";
    }

    @Override
    public String commandDesc() {
        return "Delete consumer relation.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("n", "nameserver", true, "nameserver");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("t", "topic", true, "topic name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("g", "groupName", true, "group name");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("f", "forceDel", true, "force deletion, true or false");
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) {
        DefaultMQAdminExt adminExt = new DefaultMQAdminExt(rpcHook);
        adminExt.setInstanceName(Long.toString(System.currentTimeMillis()));

        try {
            // All three options are checked here as well, so help is printed instead of the
            // request failing on a missing value.
            if (commandLine.hasOption('n') && commandLine.hasOption('g') && commandLine.hasOption('t')) {
                String nameServer = commandLine.getOptionValue('n').trim();
                String groupName = commandLine.getOptionValue('g').trim();
                String topicName = commandLine.getOptionValue('t').trim();
                boolean forceDelete = false;
                if(commandLine.hasOption('f')){
                    // Only "true", in any letter case, forces the deletion. Any other value, or no
                    // -f at all, leaves it false.
                    forceDelete = Boolean.parseBoolean(commandLine.getOptionValue('f').trim());
                }

                // The name server address is set before start, because the route lookup that
                // follows goes through it.
                adminExt.setNamesrvAddr(nameServer);
                adminExt.start();
                TopicRouteData topicRouteData = adminExt.examineTopicRouteInfo(topicName);

                List<BrokerData> brokerDatas = topicRouteData.getBrokerDatas();
                for(BrokerData bd : brokerDatas){
                    // MixAll.MASTER_ID selects the master entry from the broker's address map.
                    // Map.get gives null when that entry is absent.
                    String bdMasterAddress = bd.getBrokerAddrs().get(MixAll.MASTER_ID);
                    System.out.println("brokerAddress=" + bdMasterAddress +
                            ", topicName=" + topicName +
                            ", groupName=" + groupName +
                            ", forceDelete=" + forceDelete);
                    // Brokers are handled one at a time. If a call throws, the remaining brokers
                    // are skipped and the ok line is not printed.
                    adminExt.delConsumerRelation(bdMasterAddress, groupName, topicName, forceDelete);
                }

                // Printed only when every broker call has returned without throwing.
                System.out.println("deleteConsumerRelation ok");

            } else {
                ServerUtil.printCommandLineHelp("mqadmin " + this.commandName(), options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            adminExt.shutdown();
        }
    }
}
