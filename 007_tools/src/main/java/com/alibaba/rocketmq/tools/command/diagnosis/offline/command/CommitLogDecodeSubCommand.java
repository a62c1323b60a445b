/*
 * Adds a CommitLogDecode admin subcommand that decodes a range of commit-log offsets into a file.
 * execute reads the store config through CommonUtil.readConfigs, then opens an OfflineCommitLog
 * with the commit-log path, file size and max message size, and loads it before anything else. The
 * loaded log's min and max offsets form the default range, which -s and -e can only narrow. Output
 * goes to the -f path or to a generated name. main repeats the load and decodes the whole log into
 * a fixed file name.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.command;

import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;
import com.alibaba.rocketmq.tools.command.SubCommand;
import com.alibaba.rocketmq.tools.command.diagnosis.CommonUtil;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.commitlog.OfflineCommitLog;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CommitLogDecodeSubCommand implements SubCommand {

    @Override
    public String commandName() {
        return "CommitLogDecode";
    }


    @Override
    public String commandDesc() {
        return "commitlog decode";
    }


    @Override
    public Options buildCommandlineOptions(Options options) {
        Option opt = new Option("c", "configFile", true, "broker config file");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("s", "startOffset", true, "start phy offset");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("e", "endOffset", true, "end phy offset");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("f", "decodeFilePath", true, "decode file path");
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }


    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) {
        if (!commandLine.hasOption('c')) {
            ServerUtil.printCommandLineHelp("mqadmin " + this.commandName(), options);
            return;
        }

        try {
            String configFile = commandLine.getOptionValue('c').trim();

            // Config and log are set up before any range option is read, because the range
            // defaults come from the loaded log.
            MessageStoreConfig messageStoreConfig = CommonUtil.readConfigs(configFile);
            OfflineCommitLog offsetCommitLog =
                    new OfflineCommitLog(messageStoreConfig.getStorePathCommitLog(),
                        messageStoreConfig.getMapedFileSizeCommitLog(), messageStoreConfig.getMaxMessageSize());
            if (!offsetCommitLog.load()) {
                System.out.println("load commitlog failed.");
                return;
            }

            // 确定要解码的范围
            long startOffset = offsetCommitLog.getMinOffset();
            long endOffset = offsetCommitLog.getMaxOffset();

            if (commandLine.hasOption('s')) {
                // A non-numeric value throws NumberFormatException, which the outer catch prints
                // as a stack trace.
                long offset = Long.parseLong(commandLine.getOptionValue('s').trim());
                // The start is only ever raised: with a loaded minimum of 1024, -s 100 keeps 1024,
                // while -s 4096 moves the start to 4096.
                if (offset > startOffset) {
                    startOffset = offset;
                }
            }

            if (commandLine.hasOption('e')) {
                long offset = Long.parseLong(commandLine.getOptionValue('e').trim());
                // Likewise the end is only lowered toward the loaded maximum, so the range never
                // reaches past the offsets the log reports.
                if (offset < endOffset) {
                    endOffset = offset;
                }
            }

            // Narrowing from both sides can cross the ends: with min 0 and max 2048, -s 5000
            // leaves start 5000 above end 2048, and the command stops here without decoding.
            if (startOffset > endOffset) {
                System.out.println("offset isn't valid, startOffset=" + startOffset + ", endOffset=" + endOffset);
                return;
            }

            String decodeFile = null;
            if (commandLine.hasOption('f')) {
                decodeFile = commandLine.getOptionValue('f').trim();
            } else {
                // The generated name is the current time in millis followed by _commitlog_decode_,
                // the start and the end; a range 1024..2048 gives a name ending in
                // _commitlog_decode_1024_2048.
                decodeFile = System.currentTimeMillis() + "_commitlog_decode_" + startOffset + "_" + endOffset + "";
            }

            offsetCommitLog.decode(startOffset, endOffset, decodeFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws IOException {
        String configFile = "D:\\MQ_WORK\\vm\\master\\conf\\master.conf";

        MessageStoreConfig messageStoreConfig = CommonUtil.readConfigs(configFile);
        OfflineCommitLog offsetCommitLog =
                new OfflineCommitLog(messageStoreConfig.getStorePathCommitLog(),
                    messageStoreConfig.getMapedFileSizeCommitLog(), messageStoreConfig.getMaxMessageSize());
        if (!offsetCommitLog.load()) {
            System.out.println("load commitlog failed.");
            return;
        }

        // 确定要解码的范围
        long startOffset = offsetCommitLog.getMinOffset();
        long endOffset = offsetCommitLog.getMaxOffset();

        offsetCommitLog.decode(startOffset, endOffset, "decode_commitlog");
    }
}
