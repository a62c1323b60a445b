package com.alibaba.rocketmq.tools.command;

import com.alibaba.rocketmq.remoting.RPCHook;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * An mqadmin sub-command: its name, its description, its options, and what it does with them.
 */
public interface SubCommand {
    String commandName();

    String commandDesc();

    Options buildCommandlineOptions(final Options options);

    void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook);
}
