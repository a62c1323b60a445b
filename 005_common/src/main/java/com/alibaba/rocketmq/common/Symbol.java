/*
 * Holds three separator strings as public constants for reuse across the code.
 */
package com.alibaba.rocketmq.common;

public class Symbol {
    public static final String COLONS = ":";
    public static final String UNDERLINE = "_";
    public static final String DASH = "-";
}
