/*
 * Stand-in for the broker side of this program, which is not among the parts. It runs the real
 * RocketMQ 3.2.6 name server (with the parts' own NamesrvConfig) and broker in one process on
 * loopback, counts every request by its addr@code through 005_common's StatsRequestHook, and
 * answers this program's own admin requests (AdminRequestProcessor).
 */
package com.alibaba.rocketmq.stub.broker;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.broker.topic.TopicConfigManager;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.ThreadFactoryImpl;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.hook.StatsRequestHook;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.common.protocol.body.TopicConfigSerializeWrapper;
import com.alibaba.rocketmq.common.repcheckpoint.RollbackFileInfo;
import com.alibaba.rocketmq.common.stats.RemotingStatsManager;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.srvutil.ServerUtil;
import com.alibaba.rocketmq.store.SelectMapedBufferResult;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * The settings are the 3.2.6 broker's own keys (BrokerConfig, NettyServerConfig and
 * MessageStoreConfig); the name server listens on the port of namesrvAddr. Unset, the broker
 * takes 127.0.0.1:10921 (brokerIP1 and brokerIP2), the name server 127.0.0.1:9876, the HA port
 * listenPort + 1, and the commit log and name server files go under storePathRootDir.
 */
public class BrokerStandIn {
    private final NamesrvController namesrvController;
    private final BrokerController brokerController;
    private final RemotingStatsManager remotingStatsManager = new RemotingStatsManager();
    private final QueueStatsHook queueStatsHook = new QueueStatsHook();
    private final ExecutorService adminExecutor =
            Executors.newSingleThreadExecutor(new ThreadFactoryImpl("StandInAdminThread_"));


    public BrokerStandIn(Properties properties) {
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr("127.0.0.1:9876");
        NettyServerConfig brokerServerConfig = new NettyServerConfig();
        brokerServerConfig.setListenPort(10921);
        MessageStoreConfig messageStoreConfig = new MessageStoreConfig();
        MixAll.properties2Object(properties, brokerConfig);
        MixAll.properties2Object(properties, brokerServerConfig);
        MixAll.properties2Object(properties, messageStoreConfig);
        if (!properties.containsKey("haListenPort")) {
            messageStoreConfig.setHaListenPort(brokerServerConfig.getListenPort() + 1);
        }
        String root = messageStoreConfig.getStorePathRootDir();
        if (!properties.containsKey("storePathCommitLog")) {
            messageStoreConfig.setStorePathCommitLog(root + File.separator + "commitlog");
        }

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(root + File.separator + "namesrv" + File.separator + "kvConfig.json");
        namesrvConfig.setHisRouteInfoPath(root + File.separator + "namesrv" + File.separator + "hisRouteInfo.json");
        NettyServerConfig namesrvServerConfig = new NettyServerConfig();
        String namesrvAddr = brokerConfig.getNamesrvAddr();
        namesrvServerConfig.setListenPort(Integer.parseInt(namesrvAddr.substring(namesrvAddr.lastIndexOf(':') + 1)));

        this.namesrvController = new NamesrvController(namesrvConfig, namesrvServerConfig);
        this.brokerController =
                new BrokerController(brokerConfig, brokerServerConfig, new NettyClientConfig(), messageStoreConfig);
        // The 3.2.6 registration writes a reduced broker permission (a switch off) into the topic
        // configs it registers; they are handed copies, so the topics keep their own permission.
        this.brokerController.setTopicConfigManager(new TopicConfigManager(this.brokerController) {
            @Override
            public TopicConfigSerializeWrapper buildTopicConfigSerializeWrapper() {
                TopicConfigSerializeWrapper wrapper = super.buildTopicConfigSerializeWrapper();
                ConcurrentHashMap<String, TopicConfig> copies = new ConcurrentHashMap<String, TopicConfig>();
                for (TopicConfig topicConfig : wrapper.getTopicConfigTable().values()) {
                    TopicConfig copy = new TopicConfig(topicConfig.getTopicName(), topicConfig.getReadQueueNums(),
                        topicConfig.getWriteQueueNums(), topicConfig.getPerm());
                    copy.setTopicFilterType(topicConfig.getTopicFilterType());
                    copy.setTopicSysFlag(topicConfig.getTopicSysFlag());
                    copy.setOrder(topicConfig.isOrder());
                    copies.put(copy.getTopicName(), copy);
                }
                wrapper.setTopicConfigTable(copies);
                return wrapper;
            }
        });
    }


    public void start() throws Exception {
        // as the 3.2.6 start-ups do: the name server reads the broker's registration by its version
        System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
        if (!this.namesrvController.initialize() || !this.brokerController.initialize()) {
            this.shutdown();
            throw new IllegalStateException("the name server or the broker failed to initialize");
        }
        this.brokerController.registerServerRPCHook(new StatsRequestHook(this.remotingStatsManager));
        this.brokerController.registerConsumeMessageHook(this.queueStatsHook);
        new AdminRequestProcessor(this.brokerController, this.queueStatsHook).register(this.adminExecutor);
        this.namesrvController.start();
        this.brokerController.start();
    }


    public void shutdown() {
        this.brokerController.shutdown();
        this.namesrvController.shutdown();
        this.remotingStatsManager.shutdown();
        this.queueStatsHook.shutdown();
        this.adminExecutor.shutdown();
    }


    /**
     * Creates or updates a topic on the broker and registers it with the name server at once, so
     * that clients find its route without waiting for the periodic registration.
     */
    public void createTopic(String topic, int queueNums) {
        TopicConfig topicConfig = new TopicConfig(topic, queueNums, queueNums,
                this.brokerController.getBrokerConfig().getBrokerPermission());
        this.brokerController.getTopicConfigManager().updateTopicConfig(topicConfig);
        this.brokerController.registerBrokerAll(false, true);
    }


    /**
     * Keeps the commit-log records of [startOffset, endOffset) (within one commit-log file) as a
     * rollback file, and answers its name.
     */
    public String writeRollbackFile(long checkpointTime, long startOffset, long endOffset) throws IOException {
        String name = new RollbackFileInfo(checkpointTime, startOffset, endOffset).getPathName();
        File dir = new File(this.brokerController.getMessageStoreConfig().getStorePathRootDir(), "rollback");
        dir.mkdirs();
        SelectMapedBufferResult records = this.brokerController.getMessageStore().getCommitLogData(startOffset);
        try {
            byte[] bytes = new byte[(int) (endOffset - startOffset)];
            records.getByteBuffer().get(bytes);
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(bytes);
            out.close();
        }
        finally {
            records.release();
        }
        return name;
    }


    public BrokerController getBrokerController() {
        return brokerController;
    }


    /**
     * Starts a stand-in on free loopback ports with its store (commit-log files of 1 MB) under the
     * given folder, as the parts' tests use it.
     */
    public static BrokerStandIn startOnFreePorts(File storeRoot) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("namesrvAddr", "127.0.0.1:" + freePort());
        properties.setProperty("listenPort", String.valueOf(freePort()));
        properties.setProperty("storePathRootDir", storeRoot.getPath());
        properties.setProperty("mapedFileSizeCommitLog", String.valueOf(1024 * 1024));
        BrokerStandIn standIn = new BrokerStandIn(properties);
        standIn.start();
        return standIn;
    }


    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        }
        finally {
            socket.close();
        }
    }


    public String getNamesrvAddr() {
        return this.brokerController.getBrokerConfig().getNamesrvAddr();
    }


    /**
     * Starts the stand-in as its command line says: -c names a settings file, -n the name server
     * address (namesrvAddr).
     */
    public static BrokerStandIn start(String[] args) throws Exception {
        Options options = ServerUtil.buildCommandlineOptions(new Options());
        Option opt = new Option("c", "configFile", true, "broker settings file (3.2.6 broker keys)");
        opt.setRequired(false);
        options.addOption(opt);
        CommandLine commandLine = ServerUtil.parseCmdLine("standInBroker", args, options, new PosixParser());
        if (commandLine == null) {
            System.exit(-1);
        }

        Properties properties = new Properties();
        if (commandLine.hasOption('c')) {
            InputStream in = new FileInputStream(commandLine.getOptionValue('c'));
            properties.load(in);
            in.close();
        }
        properties.putAll(ServerUtil.commandLine2Properties(commandLine));
        BrokerStandIn standIn = new BrokerStandIn(properties);
        standIn.start();
        return standIn;
    }


    public static void main(String[] args) throws Exception {
        final BrokerStandIn standIn = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                standIn.shutdown();
            }
        });
        BrokerConfig brokerConfig = standIn.getBrokerController().getBrokerConfig();
        System.out.printf("The stand-in broker[%s, %s] boot success, name server %s, store %s%n",
            brokerConfig.getBrokerName(), standIn.getBrokerController().getBrokerAddr(),
            brokerConfig.getNamesrvAddr(), standIn.getBrokerController().getMessageStoreConfig().getStorePathRootDir());
    }
}
