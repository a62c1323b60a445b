/*
 * Command-line subcommand that sets a broker's produce switch and consume switch in a single
 * request. The broker address and both switch values are required options. execute parses the two
 * switches as booleans, starts an admin client, sends the update and prints success or failure
 * along with the broker address. The client is shut down in the finally block whether the request
 * succeeds, fails or throws.
 */
package com.alibaba.rocketmq.tools.command.broker;

import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.tools.admin.DefaultMQAdminExt;
import com.alibaba.rocketmq.tools.command.SubCommand;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class UpdateProductAndConsumeSwitchSubCommand implements SubCommand{

    @Override
    public String commandName() {
        return "updateProductAndConsumeSwitch";
    }

    @Override
    public String commandDesc() {
        return "Update Product And Consume Switch";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("b", "brokerAddr", true, "update which broker");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("p", "ProductSwitch", true, "update product switch");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("c", "ConsumeSwitch", true, "update consume switch");
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) {
        DefaultMQAdminExt defaultMQAdminExt= new DefaultMQAdminExt(rpcHook);
        // The current time in milliseconds is used as the instance name, so each run of the
        // command gets its own name.
        defaultMQAdminExt.setInstanceName(Long.toString(System.currentTimeMillis()));

        try {
            if (commandLine.hasOption('b')) {
                String brokerAddr = commandLine.getOptionValue('b').trim();
                // Boolean.parseBoolean returns true only for "true" in any letter case, so values
                // such as "yes" or "1" turn the switch off.
                boolean productSwitch = Boolean.parseBoolean(commandLine.getOptionValue('p').trim());
                boolean consumeSwitch = Boolean.parseBoolean(commandLine.getOptionValue('c').trim());

                // The client is started only after all three option values have been read.
                defaultMQAdminExt.start();

                // The broker's answer comes back as a boolean and picks which of the two messages
                // is printed.
                boolean result = defaultMQAdminExt.updateProductAndConsumeSwitch(brokerAddr, productSwitch, consumeSwitch);

                if (result) {
                    System.out.printf("update broker Product And Consume Switch success, %s\n", brokerAddr);
                } else {
                    System.out.printf("update broker Product And Consume Switch fails, %s\n", brokerAddr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            defaultMQAdminExt.shutdown();
        }
    }
}
