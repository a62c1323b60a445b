/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.ActionNamePriority;

import java.util.Map;

/**
 * The action (transaction) being traced: its name, whether it is ignored, the message parameters
 * saved with it.
 */
public class Action {
    private final Logger logger;
    private String name;
    private ActionNamePriority namePriority;
    private boolean ignored;
    private Map<String, Object> messageParameters;


    Action(Logger logger) {
        this.logger = logger;
    }


    /**
     * The name is the category and the parts joined by '/', e.g. RocketMQ/Topic/orders.
     */
    public void setActionName(ActionNamePriority priority, boolean override, String category, String[] parts) {
        StringBuilder name = new StringBuilder(category);
        for (String part : parts) {
            name.append('/').append(part);
        }
        this.name = name.toString();
        this.namePriority = priority;
        logger.record("action name " + this.name + " at " + priority);
    }


    public void ignore() {
        this.ignored = true;
        logger.record("action ignored");
    }


    public void saveMessageParameters(Map<String, Object> parameters) {
        this.messageParameters = parameters;
        logger.record("message parameters " + parameters);
    }


    public String getName() {
        return name;
    }


    public ActionNamePriority getNamePriority() {
        return namePriority;
    }


    public boolean isIgnored() {
        return ignored;
    }


    public Map<String, Object> getMessageParameters() {
        return messageParameters;
    }


    void reset() {
        name = null;
        namePriority = null;
        ignored = false;
        messageParameters = null;
    }
}
