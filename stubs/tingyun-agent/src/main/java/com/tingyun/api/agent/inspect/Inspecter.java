/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.api.agent.inspect;

import java.util.concurrent.Callable;

/**
 * In a woven method, callOriginal runs the original method's body. Here the host (an example or a
 * test, in the agent's part) sets that original call on the thread before it calls the woven
 * method.
 */
public final class Inspecter {
    private static final ThreadLocal<Callable<?>> original = new ThreadLocal<Callable<?>>();


    private Inspecter() {
    }


    public static void setOriginal(Callable<?> call) {
        original.set(call);
    }


    /**
     * Runs the original call on this thread and returns its result, or throws its exception as is.
     */
    public static Object callOriginal() {
        try {
            return original.get().call();
        }
        catch (Exception e) {
            throw Inspecter.<RuntimeException> sneaky(e);
        }
    }


    @SuppressWarnings("unchecked")
    private static <T extends Exception> T sneaky(Exception e) throws T {
        throw (T) e;
    }
}
