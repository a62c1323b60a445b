/*
 * Admin sub-command that asks a running producer or consumer client, through DefaultMQAdminExt, to
 * change the level of one named logger. buildCommandlineOptions declares the flags. execute starts
 * an admin client, checks the level, picks producer or consumer from the identity flag, sends the
 * request and prints whether it succeeded. The admin client is shut down in the finally block,
 * which also covers the early return for an invalid level and any exception, which is only
 * printed.
 */
package com.alibaba.rocketmq.tools.command.log;

import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.tools.admin.DefaultMQAdminExt;
import com.alibaba.rocketmq.tools.command.SubCommand;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ModifyClientLoggerLevelSubCommand implements SubCommand {
	@Override
	public String commandName() {
		return "modifyClientLoggerLevel";
	}

	@Override
	public String commandDesc() {
		return "modify client log level.";
	}

	@Override
	public Options buildCommandlineOptions(Options options) {
		Option opt = new Option("g", "groupName", true,
				"consumerGroup or producerGroup");
		opt.setRequired(true);
		options.addOption(opt);

		opt = new Option("c", "clientId", true,
				"clientId,default clientId : IP@instanceName");
		opt.setRequired(true);
		options.addOption(opt);

		opt = new Option("t", "topic", true,
				"topic name,consumer not necessary;producer is necessary;");
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("i", "identity", true,
				"producer or consumer,producer 1 ;consumer 2");
		opt.setRequired(true);
		options.addOption(opt);

		opt = new Option("l", "loggerName", true, "logger name");
		opt.setRequired(true);
		options.addOption(opt);

		opt = new Option("e", "loggerLevel", true,
				"logger level, DEBUG, INFO, WARN, ERROR, FATAL");
		opt.setRequired(true);
		options.addOption(opt);

		return options;
	}

	@Override
	public void execute(CommandLine commandLine, Options options,
			RPCHook rpcHook) {
		DefaultMQAdminExt defaultMQAdminExt = new DefaultMQAdminExt(rpcHook);
		// Uses the current time in milliseconds as the instance name, so separate runs get
		// different names unless they start in the same millisecond.
		defaultMQAdminExt.setInstanceName(Long.toString(System
				.currentTimeMillis()));

		try {
			defaultMQAdminExt.start();

			String group = commandLine.getOptionValue('g').trim();
			// The topic is optional; it stays null when -t is absent and is passed on as null.
			String topic = commandLine.getOptionValue('t') == null ? null
					: commandLine.getOptionValue('t').trim();
			String identity = commandLine.getOptionValue('i').trim();
			String loggerName = commandLine.getOptionValue('l').trim();
			String loggerLevel = commandLine.getOptionValue('e').trim();

			// The match is case-sensitive, so "debug" is rejected; the empty branch means a valid
			// level simply carries on.
			if (loggerLevel.equals("DEBUG") || loggerLevel.equals("INFO")
					|| loggerLevel.equals("WARN")
					|| loggerLevel.equals("ERROR")
					|| loggerLevel.equals("FATAL")) {

			} else {
				System.out.printf("level %s is not valid.\n", loggerLevel);
				return;
			}

			String clientId = commandLine.getOptionValue('c').trim();

			boolean result = false;
			// Only "1" selects a producer; "2" and any other value are sent as a consumer request,
			// with false.
			if (identity.trim().equals("1")) {
				result = defaultMQAdminExt.modifyClientLoggerLevel(group,
						topic, clientId, true, loggerName, loggerLevel);
			} else {
				result = defaultMQAdminExt.modifyClientLoggerLevel(group,
						topic, clientId, false, loggerName, loggerLevel);
			}
			if (result) {
				System.out.println("succ to modify logger level.");
			} else {
				System.out.println("fail to modify logger level.");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			defaultMQAdminExt.shutdown();
		}
	}
}
