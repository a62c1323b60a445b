/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.agent.proxy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what the plug-in reported, for the host to read: custom attributes, the produce and
 * consume parameters, the action (Action) and the debug lines (Logger).
 */
public class Agent {
    /**
     * The header the agent puts into each produced message, holding the produce's trace id.
     */
    public static final String TRACE_HEADER = "X-Trace-Id";

    private final Logger logger = new Logger();
    private final Config config = new Config();
    private final Action action = new Action(logger);
    private final TracedMethod tracedMethod = new TracedMethod(this);
    private final Map<String, Object> customAttributes = new LinkedHashMap<String, Object>();
    private final List<Object> externals = new ArrayList<Object>();


    public Logger getLogger() {
        return logger;
    }


    public Config getConfig() {
        return config;
    }


    public Action getAction() {
        return action;
    }


    public TracedMethod getTracedMethod() {
        return tracedMethod;
    }


    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }


    /**
     * The reported MessageProduceParameters and MessageConsumeParameters, in order.
     */
    public List<Object> getExternals() {
        return externals;
    }


    /**
     * Forgets everything reported so far.
     */
    public void reset() {
        customAttributes.clear();
        externals.clear();
        action.reset();
        logger.getLines().clear();
    }
}
