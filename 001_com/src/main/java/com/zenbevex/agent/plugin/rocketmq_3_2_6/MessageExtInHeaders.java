/*
 * Exposes a consumed RocketMQ message's user properties as inbound message headers, so the agent
 * can read tracing values that a producer attached. RocketMQUtil.reportConsume wraps each consumed
 * message in it.
 */
package com.zenbevex.agent.plugin.rocketmq_3_2_6;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.InHeaders;
import com.tingyun.api.agent.Tingyun;

public class MessageExtInHeaders implements InHeaders {
   private final MessageExt message;

   public MessageExtInHeaders(MessageExt message) {
      this.message = message;
   }

   public HeaderType getHeaderType() {
      return HeaderType.MESSAGE;
   }

   /**
    * Looks the name up among the message's user properties. Any exception is logged at debug level
    * and returned as a missing header (null) instead of propagating.
    */
   public String getHeader(String name) {
      try {
         return this.message.getUserProperty(name);
      } catch (Exception e) {
         Tingyun.getAgent().getLogger().debug(e, "Error getting property ({}) from {} message.", new Object[]{name, RocketMQUtil.getLibraryName()});
         return null;
      }
   }

   public boolean canBack() {
      return false;
   }
}
