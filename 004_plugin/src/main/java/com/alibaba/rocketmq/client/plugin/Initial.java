/*
 * Answers a startup permission check, refusing only when a JVM system property requests it.
 */
package com.alibaba.rocketmq.client.plugin;

import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.Initializer;

public class Initial implements Initializer {
	public boolean permitStartup(Context ctx) {
		// Boolean.getBoolean is true only for the property value "true" (any case), so an unset
		// property permits startup.
		if (Boolean.getBoolean("disable.pandora.rocketmq")) {
			return false;
		} else {
			return true;
		}
	}
}
