/*
 * Adds a CheckConsistent admin subcommand that takes a broker config file path with -c and builds
 * a MessageStroreConsistent from it. repair is called only after load returns true. Any exception
 * along the way is caught and printed as a stack trace rather than rethrown. main runs the same
 * load-then-repair sequence against a fixed path.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.command;

import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.tools.command.SubCommand;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.consistent.MessageStroreConsistent;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CheckConsistentSubCommand implements SubCommand {

    @Override
    public String commandName() {
        return "CheckConsistent";
    }


    @Override
    public String commandDesc() {
        return "check commitlog and consume queue consistent";
    }


    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("c", "configFile", true, "broker config file");
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }


    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) {
        // Without -c there is no config to open, so usage help is printed and the command ends
        // before any store object is created.
        if (!commandLine.hasOption('c')) {
            ServerUtil.printCommandLineHelp("mqadmin " + this.commandName(), options);
            return;
        }

        try {
            String configFile = commandLine.getOptionValue('c').trim();

            MessageStroreConsistent messageStoreConsitent = new MessageStroreConsistent(configFile);
            if (!messageStoreConsitent.load()) {
                System.out.println("load MessageStroreConsistent failed.");
                return;
            }

            messageStoreConsitent.repair();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike execute, main declares IOException and lets failures from construction, load or
     * repair propagate out of the method.
     */
    public static void main(String[] args) throws IOException {
        String configFile = "D:\\MQ_WORK\\store\\store\\broker-a.properties";
        MessageStroreConsistent messageStoreConsitent = new MessageStroreConsistent(configFile);
        if (!messageStoreConsitent.load()) {
            System.out.println("load MessageStroreConsistent failed.");
            return;
        }

        messageStoreConsitent.repair();
    }
}
