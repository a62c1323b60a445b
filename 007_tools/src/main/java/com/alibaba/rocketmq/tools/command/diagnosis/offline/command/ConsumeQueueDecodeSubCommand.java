/*
 * Adds a ConsumeQueueDecode admin subcommand that decodes consume-queue entries within an offset
 * range through OfflineConsumeQueueMgr. After validating the options, execute builds the manager
 * from the broker config path and settles the range and output path. It then picks one of three
 * load-and-decode pairs: all queues, every queue of one topic (-t), or a single queue (-t with
 * -q). Each decode runs only after its matching load succeeds. main decodes every queue over the
 * full range into a fixed file name.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.command;

import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.tools.command.SubCommand;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.consumequeue.OfflineConsumeQueueMgr;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ConsumeQueueDecodeSubCommand implements SubCommand {

    @Override
    public String commandName() {
        return "ConsumeQueueDecode";
    }


    @Override
    public String commandDesc() {
        return "consumequeue decode";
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

        opt = new Option("t", "topic", true, "topic name");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("q", "queueId", true, "queueId");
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
        // A queue id alone is turned away here, so the final else below is reachable only for that
        // same case and never runs.
        if (!commandLine.hasOption('t') && commandLine.hasOption('q')) {
            System.out.println("please input topic when the queueId isn't null");
            ServerUtil.printCommandLineHelp("mqadmin " + this.commandName(), options);
            return;
        }

        try {
            String configFile = commandLine.getOptionValue('c').trim();

            OfflineConsumeQueueMgr offsetConsumeQueueMgr = new OfflineConsumeQueueMgr(configFile);

            // 确定要解码的范围
            long startOffset = 0L;
            long endOffset = Long.MAX_VALUE;

            if (commandLine.hasOption('s')) {
                long offset = Long.parseLong(commandLine.getOptionValue('s').trim());
                // The start is only raised and the end only lowered, so a negative -s is ignored
                // and 0 is kept.
                if (offset > startOffset) {
                    startOffset = offset;
                }
            }

            if (commandLine.hasOption('e')) {
                long offset = Long.parseLong(commandLine.getOptionValue('e').trim());
                if (offset < endOffset) {
                    endOffset = offset;
                }
            }

            // -s 500 -e 100 leaves start 500 above end 100 and ends the command before any load.
            if (startOffset > endOffset) {
                System.out.println("offset isn't valid, startOffset=" + startOffset + ", endOffset="
                        + endOffset);
                return;
            }

            // The default name is built first and replaced only when -f is given; with no range
            // options it ends in _commitlog_decode_0_9223372036854775807.
            String decodeFilePath =
                    System.currentTimeMillis() + "_commitlog_decode_" + startOffset + "_" + endOffset + "";
            if (commandLine.hasOption('f')) {
                decodeFilePath = commandLine.getOptionValue('f').trim();
            }

            if (!commandLine.hasOption('t') && !commandLine.hasOption('q')) {
                if (!offsetConsumeQueueMgr.load()) {
                    System.out.println("load consumequeue failed.");
                    return;
                }

                offsetConsumeQueueMgr.decode(startOffset, endOffset, decodeFilePath);
            } else if (commandLine.hasOption('t') && !commandLine.hasOption('q')) {
                String topic = commandLine.getOptionValue('t').trim();
                if (!offsetConsumeQueueMgr.load(topic)) {
                    System.out.println("load consumequeue failed.");
                    return;
                }

                offsetConsumeQueueMgr.decode(topic, startOffset, endOffset, decodeFilePath);
            } else if (commandLine.hasOption('t') && commandLine.hasOption('q')) {
                String topic = commandLine.getOptionValue('t').trim();
                // A non-numeric -q value throws NumberFormatException, which the outer catch
                // prints.
                int queueId = Integer.parseInt(commandLine.getOptionValue('q').trim());

                // Both load and decode take the topic and queue id here, so only that one queue is
                // read.
                if (offsetConsumeQueueMgr.load(topic, queueId)) {
                    offsetConsumeQueueMgr.decode(topic, queueId, startOffset, endOffset, decodeFilePath);
                } else {
                    System.out.println("load consumequeue failed.");
                    return;
                }
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws IOException {
        String configFile = "D:\\MQ_WORK\\vm\\master\\conf\\master.conf";
        OfflineConsumeQueueMgr offsetConsumeQueueMgr = new OfflineConsumeQueueMgr(configFile);
        offsetConsumeQueueMgr.load();
        offsetConsumeQueueMgr.decode(0, Long.MAX_VALUE, "decode_consume_queue");
    }
}
