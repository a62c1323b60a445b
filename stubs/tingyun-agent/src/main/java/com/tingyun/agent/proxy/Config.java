/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.agent.proxy;

/**
 * The agent's settings, from system properties: -Dmq.enabled=true switches the plug-in on.
 */
public class Config {

    /**
     * The system property of the key, typed like the default (Boolean or String); the default when
     * it is unset.
     */
    public Object getValue(String key, Object defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Boolean) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
