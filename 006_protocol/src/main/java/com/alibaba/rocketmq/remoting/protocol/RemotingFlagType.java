/*
 * Integer flags that mark a remoting message as default, from a command-line console or from a web
 * console.
 */
package com.alibaba.rocketmq.remoting.protocol;

/**
 * The two console flags use separate bits (0x40 and 0x80), so both can be set together; the
 * default flag sets neither.
 */
public class RemotingFlagType {

	/**
	 * 默认
	 */
	public static final int DEFAULT_FLAG = 0x00;
	/**
	 * 命令行Console
	 */
	public static final int CMD_CONSOLE_FLAG = 0x40;
	
	/**
	 * Web Console
	 */
	public static final int WEB_CONSOLE_FLAG = 0x80;
}
