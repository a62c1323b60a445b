/*
 * Exposes CommitLogDiagnosis as the CommitLogDiagnosis admin subcommand. When -c is given, execute
 * runs a diagnosis on that broker config file and prints the result as indented JSON. Exceptions
 * from loading or scanning are printed as a stack trace instead of being propagated.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.tools.command.SubCommand;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CommitLogDiagnosisSubCommand implements SubCommand {

    @Override
    public String commandName() {
        return "CommitLogDiagnosis";
    }


    @Override
    public String commandDesc() {
        return "commitlog diagnosis";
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
        if (!commandLine.hasOption('c')) {
            ServerUtil.printCommandLineHelp("mqadmin " + this.commandName(), options);
            return;
        }

        String configFile = commandLine.getOptionValue('c').trim();
        // A new instance per run keeps the counts and offset maps of any earlier run out of this
        // result.
        CommitLogDiagnosis cd = new CommitLogDiagnosis();
        try {
            cd.diagnosis(configFile);
            System.out.println("diagnosis result: " + JSON.toJSONString(cd.getResult(), true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
