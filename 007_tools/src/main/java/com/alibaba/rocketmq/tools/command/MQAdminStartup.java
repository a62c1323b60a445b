/*
 * Entry point of the admin command line. It picks the sub-command named by the first argument from
 * a fixed list. It then parses the remaining arguments against the shared options plus the
 * command's own. Finally it runs the command with a hook that marks each request it sends. A
 * missing or unknown command name prints the list of commands instead.
 */
package com.alibaba.rocketmq.tools.command;

import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.remoting.protocol.RemotingFlagType;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.tools.command.broker.UpdateProductAndConsumeSwitchSubCommand;
import com.alibaba.rocketmq.tools.command.config.ModifyLoggerLevelSubCommand;
import com.alibaba.rocketmq.tools.command.consumer.ConsumerQueueStatsSubCommand;
import com.alibaba.rocketmq.tools.command.consumer.DeleteConsumerRelationCommand;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.command.CheckConsistentSubCommand;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.command.CommitLogDecodeSubCommand;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.command.CommitLogDiagnosisSubCommand;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.command.ConsumeQueueDecodeSubCommand;
import com.alibaba.rocketmq.tools.command.log.ModifyClientLoggerLevelSubCommand;
import com.alibaba.rocketmq.tools.command.repcheckpoint.DelRollbackMsgFileSubCommand;
import com.alibaba.rocketmq.tools.command.repcheckpoint.ListAllRollbackMsgFilesSubCommand;
import com.alibaba.rocketmq.tools.command.repcheckpoint.QueryRollbackMsgByOffsetSubCommand;
import com.alibaba.rocketmq.tools.command.stats.ProducerStatsSubCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * mqadmin: runs one sub-command, as "mqadmin command [options]"; -n names the name server, -h
 * prints the command's usage. Every request it sends carries the command console flag.
 */
public class MQAdminStartup {
    /**
     * Sets the bit that UserCmdTrace checks to log a request with the CmdConsole prefix. The OR
     * keeps any flag bits already set.
     */
    private static final RPCHook cmdConsoleHook = new RPCHook() {
        @Override
        public void doBeforeRequest(String remoteAddr, RemotingCommand request) {
            request.setFlag(request.getFlag() | RemotingFlagType.CMD_CONSOLE_FLAG);
        }


        // Nothing needs doing after a response.
        @Override
        public void doAfterResponse(String remoteAddr, RemotingCommand request, RemotingCommand response) {
        }
    };

    /**
     * This order is the order in which help prints the commands. Names are matched exactly, and
     * the first match wins.
     */
    private static final List<SubCommand> subCommandList = new ArrayList<SubCommand>(Arrays.asList(
        new UpdateProductAndConsumeSwitchSubCommand(), new ConsumerQueueStatsSubCommand(),
        new DeleteConsumerRelationCommand(), new ListAllRollbackMsgFilesSubCommand(),
        new QueryRollbackMsgByOffsetSubCommand(), new DelRollbackMsgFileSubCommand(),
        new ModifyClientLoggerLevelSubCommand(), new ModifyLoggerLevelSubCommand(), new ProducerStatsSubCommand(),
        new CommitLogDecodeSubCommand(), new ConsumeQueueDecodeSubCommand(), new CommitLogDiagnosisSubCommand(),
        new CheckConsistentSubCommand()));


    public static void main(String[] args) {
        // Records MQVersion.CurrentVersion under the remoting version key before any command is
        // looked up or run.
        System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));

        // With no arguments there is no name to look up, so cmd stays null.
        SubCommand cmd = args.length == 0 ? null : findSubCommand(args[0]);
        if (cmd == null) {
            // The "not exist" message is printed only when a name was given; help is printed in
            // both cases.
            if (args.length > 0) {
                System.out.printf("The sub command %s not exist.%n", args[0]);
            }
            printHelp();
            return;
        }

        // The common options from ServerUtil come first, then the command adds its own to the same
        // Options object, which execute also receives.
        Options options = ServerUtil.buildCommandlineOptions(new Options());
        // args[0] is the command name, so parsing starts at index 1; "mqadmin " plus that name is
        // passed to ServerUtil as the usage title.
        CommandLine commandLine = ServerUtil.parseCmdLine("mqadmin " + cmd.commandName(),
            Arrays.copyOfRange(args, 1, args.length), cmd.buildCommandlineOptions(options), new PosixParser());
        // null after -h or a parse error, both of which printed the command's usage
        if (commandLine == null) {
            return;
        }
        // The -n value is trimmed and stored as the name server address system property before the
        // command runs.
        if (commandLine.hasOption('n')) {
            System.setProperty(MixAll.NAMESRV_ADDR_PROPERTY, commandLine.getOptionValue('n').trim());
        }
        // The command receives the parsed line, the options and the flag-setting hook.
        cmd.execute(commandLine, options, cmdConsoleHook);
    }


    /**
     * Linear search over the list; returns null when no command has exactly this name, case
     * included.
     */
    private static SubCommand findSubCommand(String name) {
        for (SubCommand cmd : subCommandList) {
            if (cmd.commandName().equals(name)) {
                return cmd;
            }
        }
        return null;
    }


    private static void printHelp() {
        System.out.println("The most commonly used mqadmin commands are:");
        for (SubCommand cmd : subCommandList) {
            // Each name is left-aligned in a 30-character column, followed by its description.
            System.out.printf("   %-30s %s%n", cmd.commandName(), cmd.commandDesc());
        }
        System.out.println("\nSee 'mqadmin <command> -h' for more information on a specific command.");
    }
}
