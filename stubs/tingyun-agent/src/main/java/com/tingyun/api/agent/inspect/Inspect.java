/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.api.agent.inspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class, or the interface's implementations, whose methods the annotated class's traced
 * methods are woven into.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Inspect {
    MatchType type();

    String originalName();
}
