package com.alibaba.rocketmq.example.plugin;

import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.Initializer;

/**
 * Plays the Pandora container's part: it loads the module's start hook by its class name and asks
 * it whether the module may start. Run it with and without -Ddisable.pandora.rocketmq=true.
 */
public class PandoraContainerExample {

    public static void main(String[] args) throws Exception {
        Initializer initializer =
                (Initializer) Class.forName("com.alibaba.rocketmq.client.plugin.Initial").newInstance();
        boolean permitted = initializer.permitStartup(new Context() {
        });
        System.out.println("disable.pandora.rocketmq=" + System.getProperty("disable.pandora.rocketmq")
                + " -> rocketmq module startup " + (permitted ? "permitted" : "refused"));
    }
}
