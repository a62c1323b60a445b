/*
 * Wraps a client instance taken from MQClientManager to do admin work. start registers this object
 * under a fixed group and starts the instance; shutdown undoes both. Route and cluster queries go
 * through the client API to the name server. The other request methods build a request header,
 * send it synchronously through the instance's remoting client with invoke or invokeOrThrow, and
 * decode the response. Every method besides the constructors, start and shutdown dereferences
 * mqClientInstance, which only start sets, so start must run first.
 */
package com.alibaba.rocketmq.tools.admin;

import com.alibaba.rocketmq.client.ClientConfig;
import com.alibaba.rocketmq.client.admin.MQAdminExtInner;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.MQClientManager;
import com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.MessageDecoder;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.RequestCode;
import com.alibaba.rocketmq.common.protocol.ResponseCode;
import com.alibaba.rocketmq.common.protocol.body.ClusterInfo;
import com.alibaba.rocketmq.common.protocol.body.TopicQueueStatsItem;
import com.alibaba.rocketmq.common.protocol.header.DelRollbackMsgRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.DeleteConsumerRelationRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.GetConsumerGroupTopicQueueStatsRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.GetRollbackMsgRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.ModifyClientLoggerLevelRequestHeader;
import com.alibaba.rocketmq.common.protocol.header.PullMessageResponseHeader;
import com.alibaba.rocketmq.common.protocol.header.UpdateProductAndConsumeSwitchRequestHeader;
import com.alibaba.rocketmq.common.protocol.route.BrokerData;
import com.alibaba.rocketmq.common.protocol.route.TopicRouteData;
import com.alibaba.rocketmq.common.repcheckpoint.RollbackMsgFileListSerializable;
import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;
import com.alibaba.rocketmq.remoting.exception.RemotingConnectException;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.rocketmq.remoting.exception.RemotingSendRequestException;
import com.alibaba.rocketmq.remoting.exception.RemotingTimeoutException;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The admin client of the mqadmin commands: a 3.2.6 client instance that examines routes and
 * clusters, and sends this program's own admin requests, answered by its broker. A refused request
 * throws an MQBrokerException with the broker's code and remark.
 */
public class DefaultMQAdminExt extends ClientConfig implements MQAdminExtInner {
    /**
     * Timeout in milliseconds for every request except getBrokerRollbackMsg, which takes the
     * caller's timeout.
     */
    private static final long TIMEOUT_MILLIS = 5000;
    private final RPCHook rpcHook;
    /**
     * Name under which this object is registered on the client instance; start throws when the
     * instance already has an admin registered under it.
     */
    private final String adminExtGroup = "admin_ext_group";
    /**
     * Null until start runs.
     */
    private MQClientInstance mqClientInstance;


    public DefaultMQAdminExt() {
        // Without a hook, no RPCHook is handed to the client instance.
        this(null);
    }


    public DefaultMQAdminExt(RPCHook rpcHook) {
        this.rpcHook = rpcHook;
    }


    public void start() throws MQClientException {
        // The instance is obtained from this object's client config, together with the hook given
        // at construction.
        this.mqClientInstance = MQClientManager.getInstance().getAndCreateMQClientInstance(this, rpcHook);
        // Registration comes before the instance is started, so a refused group throws without
        // starting it.
        if (!this.mqClientInstance.registerAdminExt(adminExtGroup, this)) {
            throw new MQClientException("The adminExt group[" + adminExtGroup + "] has been created already", null);
        }
        this.mqClientInstance.start();
    }


    /**
     * Does nothing when start never ran; otherwise it unregisters the group before shutting the
     * instance down.
     */
    public void shutdown() {
        if (this.mqClientInstance != null) {
            this.mqClientInstance.unregisterAdminExt(adminExtGroup);
            this.mqClientInstance.shutdown();
        }
    }


    public TopicRouteData examineTopicRouteInfo(String topic) throws RemotingException, MQClientException,
            InterruptedException {
        // The route comes from the name server, not from a broker.
        return this.mqClientInstance.getMQClientAPIImpl().getTopicRouteInfoFromNameServer(topic, TIMEOUT_MILLIS);
    }


    public ClusterInfo examineBrokerClusterInfo() throws InterruptedException, MQBrokerException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        return this.mqClientInstance.getMQClientAPIImpl().getBrokerClusterInfo(TIMEOUT_MILLIS);
    }


    private RemotingCommand invoke(String addr, int code, CommandCustomHeader header, long timeoutMillis)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException,
            InterruptedException {
        // Returns the raw response whatever its code; each caller decides which codes count as
        // failure.
        return this.mqClientInstance.getMQClientAPIImpl().getRemotingClient()
            .invokeSync(addr, RemotingCommand.createRequestCommand(code, header), timeoutMillis);
    }


    /**
     * Sends the request and answers its response when it succeeded.
     */
    private RemotingCommand invokeOrThrow(String addr, int code, CommandCustomHeader header)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException,
            InterruptedException, MQBrokerException {
        RemotingCommand response = invoke(addr, code, header, TIMEOUT_MILLIS);
        // Any code other than SUCCESS becomes an MQBrokerException carrying the broker's code and
        // remark, so callers only ever receive successful responses.
        if (response.getCode() != ResponseCode.SUCCESS) {
            throw new MQBrokerException(response.getCode(), response.getRemark());
        }
        return response;
    }


    /**
     * The product switch is the broker's write permission, the consume switch its read permission.
     */
    public boolean updateProductAndConsumeSwitch(String brokerAddr, boolean productSwitch, boolean consumeSwitch)
            throws RemotingException, InterruptedException, MQBrokerException {
        UpdateProductAndConsumeSwitchRequestHeader header = new UpdateProductAndConsumeSwitchRequestHeader();
        header.setProductSwitch(productSwitch);
        header.setConsumeSwitch(consumeSwitch);
        // The response carries nothing that is needed here. Failure shows up as an exception, so
        // when the method returns the result is always true.
        invokeOrThrow(brokerAddr, RequestCode.UPDATE_PRODUCT_AND_CONSUME_SWITCH, header);
        return true;
    }


    /**
     * Per queue of the topic, the broker's puts, or the group's pulls when a group is given.
     */
    public TopicQueueStatsItem getConsumerGroupTopicQueueStats(String brokerAddr, String consumerGroup, String topic)
            throws RemotingException, InterruptedException, MQBrokerException {
        GetConsumerGroupTopicQueueStatsRequestHeader header = new GetConsumerGroupTopicQueueStatsRequestHeader();
        header.setConsumerGroup(consumerGroup);
        header.setTopic(topic);
        RemotingCommand response =
                invokeOrThrow(brokerAddr, RequestCode.GET_CONSUMER_GROUP_TOPIC_QUEUE_STATS, header);
        // The statistics arrive in the response body and are decoded into a TopicQueueStatsItem.
        return TopicQueueStatsItem.decode(response.getBody(), TopicQueueStatsItem.class);
    }


    public void delConsumerRelation(String brokerAddr, String consumerGroup, String topic, boolean forceDelete)
            throws RemotingException, InterruptedException, MQBrokerException {
        DeleteConsumerRelationRequestHeader header = new DeleteConsumerRelationRequestHeader();
        header.setConsumerGroup(consumerGroup);
        header.setTopic(topic);
        header.setForceDelete(forceDelete);
        // Returns normally only when the broker answers SUCCESS.
        invokeOrThrow(brokerAddr, RequestCode.DELETE_CONSUMER_RELATION, header);
    }


    public RollbackMsgFileListSerializable listAllRollbackMsgFiles(String brokerAddr)
            throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException,
            InterruptedException, MQBrokerException {
        // This request needs no header, so null is passed as the header.
        RemotingCommand response = invokeOrThrow(brokerAddr, RequestCode.LIST_ALL_ROLLBACK_MSG_FILES, null);
        return RollbackMsgFileListSerializable.decode(response.getBody(), RollbackMsgFileListSerializable.class);
    }


    /**
     * Up to msgNums messages of the rollback file from startOffset: FOUND with the decoded
     * messages, or NO_NEW_MSG with none past the end.
     */
    public PullResult getBrokerRollbackMsg(String brokerAddr, String filePathName, long startOffset, int msgNums,
            long timeoutMillis) throws RemotingException, InterruptedException, MQBrokerException,
            RemotingCommandException {
        GetRollbackMsgRequestHeader header = new GetRollbackMsgRequestHeader();
        header.setFilePathName(filePathName);
        header.setStartOffset(startOffset);
        header.setMsgNums(msgNums);
        // Uses invoke rather than invokeOrThrow because PULL_NOT_FOUND is also a normal answer
        // here. It also uses the caller's timeout instead of TIMEOUT_MILLIS.
        RemotingCommand response = invoke(brokerAddr, RequestCode.GET_ROLLBACK_MSG, header, timeoutMillis);
        if (response.getCode() != ResponseCode.SUCCESS && response.getCode() != ResponseCode.PULL_NOT_FOUND) {
            throw new MQBrokerException(response.getCode(), response.getRemark());
        }
        // The offsets are read from the response header in both accepted cases. A header that
        // cannot be decoded raises the declared RemotingCommandException.
        PullMessageResponseHeader responseHeader =
                (PullMessageResponseHeader) response.decodeCommandCustomHeader(PullMessageResponseHeader.class);
        // Example: a SUCCESS code gives FOUND with the messages decoded from the body, while
        // PULL_NOT_FOUND gives NO_NEW_MSG with an empty list; both carry the header's next, min
        // and max offsets.
        boolean found = response.getCode() == ResponseCode.SUCCESS;
        return new PullResult(found ? PullStatus.FOUND : PullStatus.NO_NEW_MSG, responseHeader.getNextBeginOffset(),
            responseHeader.getMinOffset(), responseHeader.getMaxOffset(), found
                    ? MessageDecoder.decodes(ByteBuffer.wrap(response.getBody())) : new ArrayList<MessageExt>());
    }


    public void delBrokerRollbackMsgFile(String brokerAddr, String filePathName) throws RemotingException,
            InterruptedException, MQBrokerException {
        DelRollbackMsgRequestHeader header = new DelRollbackMsgRequestHeader();
        header.setFilePathName(filePathName);
        // Returns normally only when the broker answers SUCCESS.
        invokeOrThrow(brokerAddr, RequestCode.DEL_ROLLBACK_MSG_FILE, header);
    }


    /**
     * Asks the master brokers that serve the group, those of the topic's route for a producer or
     * of the group's retry topic for a consumer; true when one of them answers success.
     */
    public boolean modifyClientLoggerLevel(String group, String topic, String clientId, boolean isProducer,
            String loggerName, String loggerLevel) throws RemotingException, MQClientException, InterruptedException {
        // A producer's brokers are found through the topic itself, a consumer's through the retry
        // topic that MixAll derives from its group name.
        TopicRouteData route = examineTopicRouteInfo(isProducer ? topic : MixAll.getRetryTopic(group));
        ModifyClientLoggerLevelRequestHeader header = new ModifyClientLoggerLevelRequestHeader();
        header.setGroup(group);
        header.setTopic(topic);
        header.setClientId(clientId);
        header.setProducer(isProducer);
        header.setLoggerName(loggerName);
        header.setLoggerLevel(loggerLevel);
        boolean result = false;
        // Every broker of the route is asked, even after one has succeeded; a single success is
        // enough for true. A remoting exception from any broker ends the loop and propagates to
        // the caller.
        for (BrokerData brokerData : route.getBrokerDatas()) {
            // Only master addresses are used, so a broker entry without a master is skipped.
            String masterAddr = brokerData.getBrokerAddrs().get(MixAll.MASTER_ID);
            // Codes other than SUCCESS are not thrown here; they only leave result unchanged.
            if (masterAddr != null && invoke(masterAddr, RequestCode.MODIFY_CLIENT_LOGGER_LEVEL, header,
                TIMEOUT_MILLIS).getCode() == ResponseCode.SUCCESS) {
                result = true;
            }
        }
        return result;
    }
}
