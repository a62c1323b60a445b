/*
 * Part of the stand-in broker (see BrokerStandIn): the broker side of this program's own admin
 * requests (007_tools' DefaultMQAdminExt), done on the real 3.2.6 broker it runs. The logger level
 * request is a plain stand-in of a server that commands its clients: the client's side of it is
 * not in the parts, so it only answers whether the client is connected.
 */
package com.alibaba.rocketmq.stub.broker;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.broker.client.ClientChannelInfo;
import com.alibaba.rocketmq.broker.client.ConsumerGroupInfo;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.UserCmdTrace;
import com.alibaba.rocketmq.common.constant.PermName;
import com.alibaba.rocketmq.common.protocol.RequestCode;
import com.alibaba.rocketmq.common.protocol.ResponseCode;
import com.alibaba.rocketmq.common.protocol.header.DelRollbackMsgRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.DeleteConsumerRelationRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.GetConsumerGroupTopicQueueStatsRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.GetRollbackMsgRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.ModifyClientLoggerLevelRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.PullMessageResponseHeader;
import com.alibaba.rocketmq.common.protocol.header.UpdateProductAndConsumeSwitchRequestHeader;
import com.alibaba.rocketmq.common.repcheckpoint.RollbackFileInfo;
import com.alibaba.rocketmq.common.repcheckpoint.RollbackMsgFileListSerializable;
import com.alibaba.rocketmq.remoting.RemotingServer;
import com.alibaba.rocketmq.remoting.common.Pair;
import com.alibaba.rocketmq.remoting.netty.NettyRequestProcessor;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.CommitLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

/**
 * Rollback files lie in the folder "rollback" under the store root, named
 * checkpointTime_startOffset_endOffset_createTime and holding commit-log records; their offsets
 * count from the start of the file.
 */
public class AdminRequestProcessor implements NettyRequestProcessor {
    private static final int[] CODES = { RequestCode.UPDATE_PRODUCT_AND_CONSUME_SWITCH,
            RequestCode.GET_CONSUMER_GROUP_TOPIC_QUEUE_STATS, RequestCode.DELETE_CONSUMER_RELATION,
            RequestCode.LIST_ALL_ROLLBACK_MSG_FILES, RequestCode.GET_ROLLBACK_MSG,
            RequestCode.DEL_ROLLBACK_MSG_FILE, RequestCode.MODIFY_CLIENT_LOGGER_LEVEL };

    private final BrokerController brokerController;
    private final QueueStatsHook queueStatsHook;
    private final File rollbackDir;


    public AdminRequestProcessor(BrokerController brokerController, QueueStatsHook queueStatsHook) {
        this.brokerController = brokerController;
        this.queueStatsHook = queueStatsHook;
        this.rollbackDir =
                new File(brokerController.getMessageStoreConfig().getStorePathRootDir(), "rollback");
    }


    /**
     * Serves the admin requests, and guards the send and pull processors: every send is refused
     * while the product switch is off (the 3.2.6 one then refuses only those to ordered topics,
     * leaving the rest to the routes); each stored message (which the 3.2.6 one answers by itself,
     * returning null) and each pull's start are told to the queue stats.
     */
    public void register(ExecutorService executor) {
        RemotingServer remotingServer = brokerController.getRemotingServer();
        for (int code : CODES) {
            remotingServer.registerProcessor(code, this, executor);
        }
        for (int code : new int[] { RequestCode.SEND_MESSAGE, RequestCode.SEND_MESSAGE_V2, RequestCode.PULL_MESSAGE }) {
            final Pair<NettyRequestProcessor, ExecutorService> original = remotingServer.getProcessorPair(code);
            remotingServer.registerProcessor(code, new NettyRequestProcessor() {
                @Override
                public RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request)
                        throws Exception {
                    if (request.getCode() == RequestCode.PULL_MESSAGE) {
                        queueStatsHook.pullRequested(ctx, request);
                        return original.getObject1().processRequest(ctx, request);
                    }
                    BrokerConfig brokerConfig = brokerController.getBrokerConfig();
                    if (!PermName.isWriteable(brokerConfig.getBrokerPermission())) {
                        return response(ResponseCode.NO_PERMISSION, "the broker[" + brokerConfig.getBrokerIP1()
                                + "] sending message is forbidden");
                    }
                    RemotingCommand response = original.getObject1().processRequest(ctx, request);
                    if (response == null) {
                        queueStatsHook.countPut(request);
                    }
                    return response;
                }
            }, original.getObject2());
        }
    }


    @Override
    public RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request) throws Exception {
        UserCmdTrace.traceBegin(ctx, request);
        RemotingCommand response = null;
        try {
            switch (request.getCode()) {
            case RequestCode.UPDATE_PRODUCT_AND_CONSUME_SWITCH:
                response = updateProductAndConsumeSwitch(request);
                break;
            case RequestCode.GET_CONSUMER_GROUP_TOPIC_QUEUE_STATS:
                response = getConsumerGroupTopicQueueStats(request);
                break;
            case RequestCode.DELETE_CONSUMER_RELATION:
                response = deleteConsumerRelation(request);
                break;
            case RequestCode.LIST_ALL_ROLLBACK_MSG_FILES:
                response = listAllRollbackMsgFiles();
                break;
            case RequestCode.GET_ROLLBACK_MSG:
                response = getRollbackMsg(request);
                break;
            case RequestCode.DEL_ROLLBACK_MSG_FILE:
                response = delRollbackMsgFile(request);
                break;
            case RequestCode.MODIFY_CLIENT_LOGGER_LEVEL:
                response = modifyClientLoggerLevel(request);
                break;
            default:
                response = response(ResponseCode.REQUEST_CODE_NOT_SUPPORTED, "request code " + request.getCode()
                        + " not supported");
            }
            return response;
        }
        finally {
            UserCmdTrace.traceEnd(ctx, request, response);
        }
    }


    private static RemotingCommand response(int code, String remark) {
        return RemotingCommand.createResponseCommand(code, remark);
    }


    /**
     * The product switch is the broker's write permission, the consume switch its read permission.
     */
    private RemotingCommand updateProductAndConsumeSwitch(RemotingCommand request) throws Exception {
        UpdateProductAndConsumeSwitchRequestHeader header = (UpdateProductAndConsumeSwitchRequestHeader) request
            .decodeCommandCustomHeader(UpdateProductAndConsumeSwitchRequestHeader.class);
        BrokerConfig brokerConfig = brokerController.getBrokerConfig();
        int perm = brokerConfig.getBrokerPermission() & ~(PermName.PERM_READ | PermName.PERM_WRITE);
        if (header.getProductSwitch()) {
            perm |= PermName.PERM_WRITE;
        }
        if (header.getConsumeSwitch()) {
            perm |= PermName.PERM_READ;
        }
        brokerConfig.setBrokerPermission(perm);
        // the 3.2.6 name server reads a registration's topic configs only when their version changes
        brokerController.getTopicConfigManager().getDataVersion().nextVersion();
        brokerController.registerBrokerAll(false, false);
        return response(ResponseCode.SUCCESS, null);
    }


    private RemotingCommand getConsumerGroupTopicQueueStats(RemotingCommand request) throws Exception {
        GetConsumerGroupTopicQueueStatsRequestHeader header = (GetConsumerGroupTopicQueueStatsRequestHeader) request
            .decodeCommandCustomHeader(GetConsumerGroupTopicQueueStatsRequestHeader.class);
        TopicConfig topicConfig = brokerController.getTopicConfigManager().selectTopicConfig(header.getTopic());
        if (topicConfig == null) {
            return response(ResponseCode.TOPIC_NOT_EXIST, "topic[" + header.getTopic() + "] not exist");
        }
        RemotingCommand response = response(ResponseCode.SUCCESS, null);
        response.setBody(queueStatsHook.queueStats(header.getTopic(), header.getConsumerGroup(),
            topicConfig.getReadQueueNums()).encode());
        return response;
    }


    private RemotingCommand deleteConsumerRelation(RemotingCommand request) throws Exception {
        DeleteConsumerRelationRequestHeader header = (DeleteConsumerRelationRequestHeader) request
            .decodeCommandCustomHeader(DeleteConsumerRelationRequestHeader.class);
        ConsumerGroupInfo online = brokerController.getConsumerManager().getConsumerGroupInfo(header.getConsumerGroup());
        if (!header.getForceDelete() && online != null && !online.getAllChannel().isEmpty()
                && online.findSubscriptionData(header.getTopic()) != null) {
            return response(ResponseCode.SYSTEM_ERROR, "the consumer group " + header.getConsumerGroup()
                    + " is online and subscribes the topic " + header.getTopic() + ", delete it by force");
        }
        brokerController.getConsumerOffsetManager().getOffsetTable()
            .remove(header.getTopic() + "@" + header.getConsumerGroup());
        brokerController.getConsumerOffsetManager().persist();
        return response(ResponseCode.SUCCESS, null);
    }


    private RemotingCommand listAllRollbackMsgFiles() {
        List<RollbackFileInfo> files = new ArrayList<RollbackFileInfo>();
        String[] names = rollbackDir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                try {
                    files.add(new RollbackFileInfo(name));
                }
                catch (Exception e) {
                    // not a rollback file
                }
            }
        }
        RollbackMsgFileListSerializable body = new RollbackMsgFileListSerializable();
        body.setRollbackFiles(files);
        RemotingCommand response = response(ResponseCode.SUCCESS, null);
        response.setBody(body.encode());
        return response;
    }


    /**
     * Up to msgNums whole records from startOffset, as raw bytes; PULL_NOT_FOUND when there is none.
     */
    private RemotingCommand getRollbackMsg(RemotingCommand request) throws Exception {
        GetRollbackMsgRequestHeader header =
                (GetRollbackMsgRequestHeader) request.decodeCommandCustomHeader(GetRollbackMsgRequestHeader.class);
        File file = new File(rollbackDir, header.getFilePathName());
        if (!file.isFile()) {
            return response(ResponseCode.SYSTEM_ERROR, "the rollback file " + header.getFilePathName()
                    + " does not exist");
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        long offset = header.getStartOffset();
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            for (int i = 0; i < header.getMsgNums() && offset >= 0 && offset + 8 <= in.length(); i++) {
                in.seek(offset);
                int size = in.readInt();
                if (in.readInt() != CommitLog.MessageMagicCode || size < 8 || offset + size > in.length()) {
                    break;
                }
                byte[] record = new byte[size];
                in.seek(offset);
                in.readFully(record);
                records.write(record);
                offset += size;
            }
        }
        finally {
            in.close();
        }

        RemotingCommand response = RemotingCommand.createResponseCommand(PullMessageResponseHeader.class);
        PullMessageResponseHeader responseHeader = (PullMessageResponseHeader) response.readCustomHeader();
        responseHeader.setSuggestWhichBrokerId(MixAll.MASTER_ID);
        responseHeader.setNextBeginOffset(offset);
        responseHeader.setMinOffset(0L);
        responseHeader.setMaxOffset(file.length());
        if (records.size() > 0) {
            response.setCode(ResponseCode.SUCCESS);
            response.setBody(records.toByteArray());
        }
        else {
            response.setCode(ResponseCode.PULL_NOT_FOUND);
            response.setRemark("no message from offset " + header.getStartOffset());
        }
        return response;
    }


    private RemotingCommand delRollbackMsgFile(RemotingCommand request) throws Exception {
        DelRollbackMsgRequestHeader header =
                (DelRollbackMsgRequestHeader) request.decodeCommandCustomHeader(DelRollbackMsgRequestHeader.class);
        File file = new File(rollbackDir, header.getFilePathName());
        if (!file.isFile() || !file.delete()) {
            return response(ResponseCode.SYSTEM_ERROR, "the rollback file " + header.getFilePathName()
                    + " does not exist or can't be deleted");
        }
        return response(ResponseCode.SUCCESS, null);
    }


    private RemotingCommand modifyClientLoggerLevel(RemotingCommand request) throws Exception {
        ModifyClientLoggerLevelRequestHeader header = (ModifyClientLoggerLevelRequestHeader) request
            .decodeCommandCustomHeader(ModifyClientLoggerLevelRequestHeader.class);
        Collection<ClientChannelInfo> clients = Collections.emptyList();
        if (header.getProducer()) {
            HashMap<Channel, ClientChannelInfo> producers =
                    brokerController.getProducerManager().getGroupChannelTable().get(header.getGroup());
            if (producers != null) {
                clients = producers.values();
            }
        }
        else {
            ConsumerGroupInfo consumers = brokerController.getConsumerManager().getConsumerGroupInfo(header.getGroup());
            if (consumers != null) {
                clients = consumers.getChannelInfoTable().values();
            }
        }
        for (ClientChannelInfo client : clients) {
            if (header.getClientId().equals(client.getClientId())) {
                return response(ResponseCode.SUCCESS, null);
            }
        }
        return response(ResponseCode.SYSTEM_ERROR, "the client " + header.getClientId() + " of the group "
                + header.getGroup() + " is not connected");
    }
}
