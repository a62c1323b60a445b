/*
 * Manual driver that loads a log4j XML config and emits one debug event every ten seconds, 3000
 * times, under one of ten logger names.
 */
package com.alibaba.rocketmq.client.lcmq.log4j;

import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class SendMqMsgAppenderTest {

    public static void main(String[] args) {
        DOMConfigurator.configure("target/classes/log4j_rocketmq_client.xml");
        for (int i = 0; i < 3000; i++) {
            try {
                Random random = new Random();
                // % binds before +, so the suffix is 0 to 9, or -8 when nextInt returns
                // Integer.MIN_VALUE, whose absolute value stays negative.
                Logger log = Logger.getLogger("MQOUT-APPENDER-TEST"+Math.abs(random.nextInt()) % 10);
                log.debug("I,am Test!");
                System.out.println(log.isDebugEnabled());
                System.out.println("我输出了一次");
                Thread.sleep(10000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
