/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.api.agent;

import com.tingyun.api.agent.datastore.MessageConsumeParameters;
import com.tingyun.api.agent.datastore.MessageProduceParameters;

/**
 * The traced method reports the external call it made.
 */
public interface TracedMethod {
    void reportAsExternal(MessageProduceParameters parameters);

    void reportAsExternal(MessageConsumeParameters parameters);
}
