/*
 * Reports whether the running JVM may run the log collector: a java.version starting with 1.4 or
 * 1.5 gives false, as does a missing property, and any other value gives true.
 */
package com.alibaba.rocketmq.client.lcmq;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaVersionUtil {
    private static Log log = LogFactory.getLog(JavaVersionUtil.class);

    public static boolean checkVersion() {
        String version = System.getProperty("java.version", "not specified");
        System.out.println("当前环境运行级别：" + version);
        // indexOf equal to 0 means starts with, so 1.5.0_22 is rejected and 1.8.0 is accepted.
        if (version.indexOf("1.5") == 0) {
            System.out.println("运行级别在1.5!");
            return false;
        }
        if (version.indexOf("1.4") == 0) {
            System.out.println("运行级别在1.4!");
            return false;
        }
        if (version.indexOf("not specified") == 0) {
            return false;
        }
        return true;
    }
}
