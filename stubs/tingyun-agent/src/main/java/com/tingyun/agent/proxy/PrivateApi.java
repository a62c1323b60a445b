/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.agent.proxy;

public class PrivateApi {
    private final Agent agent;


    PrivateApi(Agent agent) {
        this.agent = agent;
    }


    public void addCustomAttribute(String key, Number value) {
        add(key, value);
    }


    public void addCustomAttribute(String key, String value) {
        add(key, value);
    }


    private void add(String key, Object value) {
        agent.getCustomAttributes().put(key, value);
        agent.getLogger().record("custom attribute " + key + "=" + value);
    }
}
