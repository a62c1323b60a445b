/*
 * Stand-in for the Tingyun Java agent's runtime (not served by any reachable registry), with only
 * the members the 001_com plug-in calls. It weaves nothing: the host (an example or a test, in the
 * agent's part) sets the original call with Inspecter.setOriginal, calls the plug-in's traced
 * method, and reads what the plug-in reported from the Agent, whose Logger also prints it.
 */
package com.tingyun.agent.proxy;

public final class AgentProxy {
    private static final Agent agent = new Agent();

    public static final PrivateApi privateApi = new PrivateApi(agent);


    private AgentProxy() {
    }


    public static Agent getAgent() {
        return agent;
    }
}
