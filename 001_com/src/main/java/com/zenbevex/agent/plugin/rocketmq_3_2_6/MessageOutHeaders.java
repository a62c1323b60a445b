/*
 * Lets the agent write outbound tracing headers into a RocketMQ message as user properties before
 * it is sent. RocketMQUtil.buildProduceParameters attaches it to the produce parameters.
 */
package com.zenbevex.agent.plugin.rocketmq_3_2_6;

import com.alibaba.rocketmq.common.message.Message;
import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.OutHeaders;
import com.tingyun.api.agent.Tingyun;

public class MessageOutHeaders implements OutHeaders {
   private final Message message;

   public MessageOutHeaders(Message message) {
      this.message = message;
   }

   /**
    * Failures from putUserProperty are logged at debug level and swallowed, so the header is
    * simply left unset.
    */
   public void setHeader(String name, String value) {
      try {
         this.message.putUserProperty(name, value);
      } catch (Exception e) {
         Tingyun.getAgent().getLogger().debug(e, "Error setting property ({}) on {} message.", new Object[]{name, RocketMQUtil.getLibraryName()});
      }

   }

   public HeaderType getHeaderType() {
      return HeaderType.MESSAGE;
   }
}
