/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.datastore.MessageConsumeParameters;
import com.tingyun.api.agent.datastore.MessageProduceParameters;

/**
 * Records each external report. A produce gets a trace id in its outbound headers; a consume's
 * inbound trace id is printed with it.
 */
public class TracedMethod implements com.tingyun.api.agent.TracedMethod {
    private final Agent agent;
    private int traces = 0;


    TracedMethod(Agent agent) {
        this.agent = agent;
    }


    @Override
    public void reportAsExternal(MessageProduceParameters parameters) {
        String traceId = null;
        if (parameters.getOutboundHeaders() != null) {
            traceId = "trace-" + (++traces);
            parameters.getOutboundHeaders().setHeader(Agent.TRACE_HEADER, traceId);
        }
        agent.getExternals().add(parameters);
        agent.getLogger().record(parameters + " " + Agent.TRACE_HEADER + "=" + traceId);
    }


    @Override
    public void reportAsExternal(MessageConsumeParameters parameters) {
        agent.getExternals().add(parameters);
        String traceId = parameters.getInboundHeaders() == null ? null
                : parameters.getInboundHeaders().getHeader(Agent.TRACE_HEADER);
        agent.getLogger().record(parameters + " " + Agent.TRACE_HEADER + "=" + traceId);
    }
}
