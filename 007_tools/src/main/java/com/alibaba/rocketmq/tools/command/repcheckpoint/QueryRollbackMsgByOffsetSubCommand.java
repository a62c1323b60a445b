/*
 * Reads messages from a broker's rollback commit-log file, starting at a given offset, and prints
 * them. execute validates the required name server, broker address and file name options, parses
 * the optional start offset and message count, starts the admin client and issues one fetch. It
 * prints the pull result followed by each message in it. main performs the same fetch with fixed
 * values and a count of 1.
 */
package com.alibaba.rocketmq.tools.command.repcheckpoint;

import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.tools.admin.DefaultMQAdminExt;
import com.alibaba.rocketmq.tools.command.SubCommand;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class QueryRollbackMsgByOffsetSubCommand implements SubCommand {
    @Override
    public String commandName() {
        return "queryRollbackMsgFile";
    }


    @Override
    public String commandDesc() {
        return "Query rollback message by offset";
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

        opt = new Option("o", "offset", true, "query start offset, the default value is 0");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("c", "msgNums", true, "query message numbers, the default value is 10");
        opt.setRequired(false);
        options.addOption(opt);
        return options;
    }


    @Override
    public void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook) {
        // This check runs before the admin client is built, so missing options only print usage;
        // no client is created or shut down on that path.
        if (!commandLine.hasOption('n')
                || !commandLine.hasOption('b')
                || !commandLine.hasOption('f')) {
            ServerUtil.printCommandLineHelp("mqadmin " + this.commandName(), options);
            return;
        }

        DefaultMQAdminExt defaultMQAdminExt = new DefaultMQAdminExt(rpcHook);
        defaultMQAdminExt.setInstanceName(Long.toString(System.currentTimeMillis()));
        try {
            String namesrvAddr = commandLine.getOptionValue('n').trim();
            String brokerAddress = commandLine.getOptionValue('b').trim();
            String fileName = commandLine.getOptionValue('f').trim();

            // The offset defaults to 0 and the count to 10. The offset is parsed as a long and the
            // count as an int, so text that is not a number, or is outside their range, throws
            // NumberFormatException. That exception is caught below and printed.
            long startOffset = 0;
            if (commandLine.hasOption('o')) {
                startOffset = Long.parseLong(commandLine.getOptionValue('o').trim());
            }

            int msgNums = 10;
            if (commandLine.hasOption('c')) {
                msgNums = Integer.parseInt(commandLine.getOptionValue('c').trim());
            }

            // The offset and count are parsed before the client is started, so a malformed value
            // fails before start is ever called.
            defaultMQAdminExt.setNamesrvAddr(namesrvAddr);
            defaultMQAdminExt.start();

            // One request asks for msgNums messages from fileName beginning at startOffset, with
            // 30000 passed as the timeout argument; for example -o 100 -c 5 asks for five messages
            // starting at offset 100.
            PullResult pullResult = defaultMQAdminExt.getBrokerRollbackMsg(
                    brokerAddress,
                    fileName,
                    startOffset,
                    msgNums,
                    30000);
            // The whole PullResult is printed first, then each message from its found list on its
            // own line.
            System.out.println(pullResult);
            for (MessageExt msg : pullResult.getMsgFoundList()) {
                System.out.println(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            defaultMQAdminExt.shutdown();
        }
    }

    /**
     * Fetches a single message at offset 0 with fixed name server, broker and file values, in the
     * same start, fetch, print, shutdown order as execute.
     */
    public static void main(String[] args) {
        DefaultMQAdminExt defaultMQAdminExt = new DefaultMQAdminExt();
        defaultMQAdminExt.setInstanceName(Long.toString(System.currentTimeMillis()));
        try {
            String namesrvAddr = "127.0.0.1:9876";
            String brokerAddress = "127.0.0.1:10921";
            String fileName = "1458891102994_3377955_3378094";
            long startOffset = 0L;
            int msgNums = 1;

            defaultMQAdminExt.setNamesrvAddr(namesrvAddr);
            defaultMQAdminExt.start();


            PullResult pullResult = defaultMQAdminExt.getBrokerRollbackMsg(
                    brokerAddress,
                    fileName,
                    startOffset,
                    msgNums,
                    30000);
            System.out.println(pullResult);

            for (MessageExt msg : pullResult.getMsgFoundList()) {
                System.out.println(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            defaultMQAdminExt.shutdown();
        }
    }
}
