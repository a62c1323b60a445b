/*
 * Prints the rollback commit-log files held by brokers found through the name server. execute
 * starts the admin client, fetches the cluster's broker table, and either looks up the one broker
 * name given with -b or walks every entry of the table. Each broker entry goes to
 * listBrokerRollbackMsgFiles, which queries every address of that broker and prints the file
 * paths. Any exception ends the whole listing and is printed, and the client is shut down in the
 * finally block.
 */
package com.alibaba.rocketmq.tools.command.repcheckpoint;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.common.protocol.body.ClusterInfo;
import com.alibaba.rocketmq.common.protocol.route.BrokerData;
import com.alibaba.rocketmq.common.repcheckpoint.RollbackFileInfo;
import com.alibaba.rocketmq.common.repcheckpoint.RollbackMsgFileListSerializable;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.remoting.exception.RemotingConnectException;
import com.alibaba.rocketmq.remoting.exception.RemotingSendRequestException;
import com.alibaba.rocketmq.remoting.exception.RemotingTimeoutException;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.tools.admin.DefaultMQAdminExt;
import com.alibaba.rocketmq.tools.command.SubCommand;

import java.util.HashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ListAllRollbackMsgFilesSubCommand implements SubCommand {
    @Override
    public String commandName() {
        return "listRollbackMsgFiles";
    }


    @Override
    public String commandDesc() {
        return "list all rollback commit log files.";
    }


    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("n", "nameserver", true, "nameserver");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("b", "brokerName", true, "broker name");
        opt.setRequired(false);
        options.addOption(opt);
        return options;
    }


    /**
     * Visits every id-to-address pair of the broker entry, so each address registered under the
     * broker name gets its own header, file list and trailing blank line; an exception from one
     * address propagates to execute and stops the rest.
     */
    private void listBrokerRollbackMsgFiles(DefaultMQAdminExt adminExt, final BrokerData brokerData)
            throws RemotingConnectException, RemotingSendRequestException,
            RemotingTimeoutException, InterruptedException, MQBrokerException {
        for (Long id : brokerData.getBrokerAddrs().keySet()) {
            String addr = brokerData.getBrokerAddrs().get(id);
            System.out.printf("the rollback message files in the broker [%s][%d][%s]\n", //
                brokerData.getBrokerName(),//
                id,//
                addr);
            RollbackMsgFileListSerializable fileListSerializable = adminExt.listAllRollbackMsgFiles(addr);

            // A null list and an empty list are handled alike, and both print "none".
            if ((null == fileListSerializable.getRollbackFiles()) || (fileListSerializable.getRollbackFiles().isEmpty())) {
                System.out.println("none");
            } else {
                for (RollbackFileInfo rollbackFileInfo : fileListSerializable.getRollbackFiles()) {
                    System.out.println(rollbackFileInfo.getPathName());
                }
            }

            System.out.println();
        }
        return;
    }


    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) {
        DefaultMQAdminExt adminExt = new DefaultMQAdminExt(rpcHook);
        adminExt.setInstanceName(Long.toString(System.currentTimeMillis()));

        try {
            if (!commandLine.hasOption('n')) {
                ServerUtil.printCommandLineHelp("mqadmin " + this.commandName(), options);
                return;
            }

            String nameServer = commandLine.getOptionValue('n').trim();
            adminExt.setNamesrvAddr(nameServer);
            adminExt.start();
            // The broker address table from this call is the only source of addresses; brokers
            // missing from it are never queried.
            ClusterInfo clusterInfoSerializeWrapper = adminExt.examineBrokerClusterInfo();

            if (commandLine.hasOption('b')) {
                String brokerName = commandLine.getOptionValue('b').trim();
                // The lookup uses the exact broker name after trimming; an unknown name prints a
                // message and returns without listing anything.
                BrokerData brokerData = clusterInfoSerializeWrapper.getBrokerAddrTable().get(brokerName);

                if (null == brokerData) {
                    System.out.println("can't find broker name " + brokerName);
                    return;
                }

                listBrokerRollbackMsgFiles(adminExt, brokerData);
            } else {
                // Without -b every broker in the table is listed, one after another in the map's
                // iteration order.
                HashMap<String, BrokerData> brokerDataTable = clusterInfoSerializeWrapper.getBrokerAddrTable();

                for (BrokerData brokerData : brokerDataTable.values()) {
                    listBrokerRollbackMsgFiles(adminExt, brokerData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            adminExt.shutdown();
        }
    }
}
