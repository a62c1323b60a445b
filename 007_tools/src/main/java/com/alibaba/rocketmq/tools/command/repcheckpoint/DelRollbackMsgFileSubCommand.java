/*
 * Deletes one named rollback commit-log file on a single broker through the admin client. execute
 * checks the name server, broker address and file name options, starts the client, sends the
 * delete to the broker address and prints a success line. Any exception is printed, and the client
 * is shut down in every case. main issues the same request with fixed values.
 */
package com.alibaba.rocketmq.tools.command.repcheckpoint;

import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.tools.admin.DefaultMQAdminExt;
import com.alibaba.rocketmq.tools.command.SubCommand;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class DelRollbackMsgFileSubCommand implements SubCommand {
    @Override
    public String commandName() {
        return "delRollbackMsgFile";
    }


    @Override
    public String commandDesc() {
        return "delete rollback commit log file(you must process rollback commit log file first).";
    }


    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("n", "nameserver", true, "nameserver");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "Broker address");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("f", "filename", true, "rollback message file name");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }


    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) {
        DefaultMQAdminExt adminExt = new DefaultMQAdminExt(rpcHook);
        // The instance name is the current time in milliseconds, so separate runs of the tool
        // register under different instance names.
        adminExt.setInstanceName(Long.toString(System.currentTimeMillis()));

        try {
            // The options are also declared required, but this check prints usage and returns
            // before the client is started; the finally block still calls shutdown on that path.
            if (!commandLine.hasOption('n')
                    || !commandLine.hasOption('b')
                    || !commandLine.hasOption('f')) {
                ServerUtil.printCommandLineHelp("mqadmin " + this.commandName(), options);
                return;
            }

            String nameServer = commandLine.getOptionValue('n').trim();
            adminExt.setNamesrvAddr(nameServer);
            adminExt.start();
            String brokerAddress = commandLine.getOptionValue('b').trim();
            String fileName = commandLine.getOptionValue('f').trim();

            // The success line is only reached when this call returns without throwing; a failure
            // goes to the catch block and prints the stack trace instead.
            adminExt.delBrokerRollbackMsgFile(brokerAddress, fileName);
            System.out.println("delete rollback file " + fileName + " successfully.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            adminExt.shutdown();
        }
    }


    /**
     * Builds the client without an RPC hook and sends one delete with fixed name server, broker
     * and file values, in the same start, request, shutdown order as execute.
     */
    public static void main(String[] args) {
        DefaultMQAdminExt adminExt = new DefaultMQAdminExt();
        adminExt.setInstanceName(Long.toString(System.currentTimeMillis()));
        try {
            String namesrvAddr = "127.0.0.1:9876";
            String brokerAddress = "127.0.0.1:10921";
            String fileName = "1458891102994_3377955_3378094";

            adminExt.setNamesrvAddr(namesrvAddr);
            adminExt.start();

            adminExt.delBrokerRollbackMsgFile(brokerAddress, fileName);
            System.out.printf("delete rollback file %s in the broker %s successfully.", fileName, brokerAddress);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            adminExt.shutdown();
        }
    }
}
