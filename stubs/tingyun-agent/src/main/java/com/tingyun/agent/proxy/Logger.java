/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.agent.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints every line to standard output with an [agent] prefix and keeps the debug lines. Each {}
 * in a format takes the next argument.
 */
public class Logger {
    private final List<String> lines = new ArrayList<String>();


    public void debug(String format, Object... args) {
        String line = format(format, args);
        lines.add(line);
        record("debug " + line);
    }


    public void debug(Throwable t, String format, Object... args) {
        debug(format(format, args) + " : " + t);
    }


    public List<String> getLines() {
        return lines;
    }


    void record(String line) {
        System.out.println("[agent] " + line);
    }


    private static String format(String format, Object[] args) {
        StringBuilder line = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(format, from, at).append(arg);
            from = at + 2;
        }
        return line.append(format.substring(from)).toString();
    }
}
