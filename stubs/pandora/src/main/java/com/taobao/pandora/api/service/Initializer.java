/*
 * Stand-in for the Pandora container's start hook interface (the container is not served by any
 * reachable registry). The container loads an Initializer and starts the module only when
 * permitStartup answers true.
 */
package com.taobao.pandora.api.service;

public interface Initializer {
	boolean permitStartup(Context ctx);
}
