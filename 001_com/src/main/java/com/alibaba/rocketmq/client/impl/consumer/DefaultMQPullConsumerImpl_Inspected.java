/*
 * Reports synchronous pulls from the pull consumer as consumes after the original pull has
 * returned. Both pull paths call the original first. For a non-empty found list they then attach
 * the list size as message.count, report the first message with its born host and the traced
 * method, name the transaction after its topic and save it as consume parameters. The pull result
 * is returned unchanged, and recording failures are only logged at debug.
 */
package com.alibaba.rocketmq.client.impl.consumer;

import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.zenbevex.agent.plugin.rocketmq_3_2_6.RocketMQUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import java.util.List;

/**
 * <code>DefaultMQPullConsumerImpl_Inspected</code>
 *
 */
@Inspect(type = MatchType.ExactClass, originalName = "com.alibaba.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl")
public class DefaultMQPullConsumerImpl_Inspected {

    /**
     * Traced as a dispatcher entry of action type web, as the listener wrappers are.
     */
    @Trace(dispatcher = true, actionType = "web")
    private PullResult pullSyncImpl(MessageQueue mq, String subExpression, long offset, int maxNums, boolean block,
            long timeout) {
        PullResult pullResult = (PullResult) Inspecter.callOriginal();
        // The found list is read outside the try, so this path relies on the original never
        // returning a null result.
        List<MessageExt> msgs=pullResult.getMsgFoundList();
        try {        	
        	if(RocketMQUtil.isMqEnabled()&& msgs != null && msgs.size() > 0) {	        		
        		AgentProxy.privateApi.addCustomAttribute("message.count", msgs.size());
        		MessageExt message=msgs.get(0);
        		// The body is decoded with the platform default charset only to build the debug
        		// line.
        		AgentProxy.getAgent().getLogger().debug("Message DefaultMQPullConsumerImpl Message topic Name : {}, Consumer Address: {}, Message body: {}",message.getTopic(),message.getBornHostString(),new String(message.getBody()));
	        	// 构建消息消息参数
	            RocketMQUtil.reportConsume(msgs.get(0), msgs.get(0).getBornHost(), AgentProxy.getAgent().getTracedMethod());
	            RocketMQUtil.nameTransaction(msgs.get(0).getTopic());
	            RocketMQUtil.saveConsumeParameters(msgs.get(0));
        	}
        	
        } catch (Exception e) {
        	AgentProxy.getAgent().getLogger().debug("DefaultMQPullConsumerImpl pullSyncImpl exception : {}", e.getMessage());
        }

        // This is returned even when recording failed, so callers always get the original result.
        return pullResult;
    }

    @Trace(dispatcher = true, actionType = "web")
    public PullResult pullBlockIfNotFound(MessageQueue mq, String subExpression, long offset, int maxNums)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        // This follows the same flow as pullSyncImpl, but without the debug line that holds the
        // body.
        PullResult pullResult = (PullResult) Inspecter.callOriginal();
        List<MessageExt> msgs=pullResult.getMsgFoundList();
        try {
            if (RocketMQUtil.isMqEnabled() && msgs != null && msgs.size() > 0) {
                AgentProxy.privateApi.addCustomAttribute("message.count", msgs.size());
                MessageExt message = msgs.get(0);
                RocketMQUtil.reportConsume(message, message.getBornHost(), AgentProxy.getAgent().getTracedMethod());
                RocketMQUtil.nameTransaction(message.getTopic());
                RocketMQUtil.saveConsumeParameters(message);
            }
        } catch (Exception e) {
            AgentProxy.getAgent().getLogger().debug("DefaultMQPullConsumerImpl pullBlockIfNotFound exception : {}", e.getMessage());
        }
        return pullResult;
    }
}
