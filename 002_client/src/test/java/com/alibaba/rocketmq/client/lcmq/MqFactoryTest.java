/*
 * Tests MqFactory.getConfValue: a key that is missing or empty in mq_client_conf.properties falls
 * back to a built-in default, a key whose default is empty throws, and changeDefaultConf alters
 * only that fallback.
 */
package com.alibaba.rocketmq.client.lcmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MqFactoryTest {

    @Test
    public void missingKeysFallBackToDefaultsAndChangesTouchOnlyTheDefault() throws Exception {
        ClientSettings.write("mq_client_conf.properties", "consumer.maxSize", null, "producer.timeOut", "",
            "consumer.groupName", "FROM_FILE");
        assertEquals("32", MqFactory.getConfValue("consumer.maxSize"));
        assertEquals("3000", MqFactory.getConfValue("producer.timeOut"));
        try {
            MqFactory.getConfValue("consumer.HookObject.DEFAULT");
            fail("an empty default was answered");
        }
        catch (RuntimeException expected) {
        }

        // consumer.maxSize is missing from the file, so the new default shows; consumer.groupName
        // is set in the file, so its changed default stays hidden.
        MqFactory.changeDefaultConf("consumer.maxSize", "8");
        MqFactory.changeDefaultConf("consumer.groupName", "FROM_DEFAULT");
        assertEquals("8", MqFactory.getConfValue("consumer.maxSize"));
        assertEquals("FROM_FILE", MqFactory.getConfValue("consumer.groupName"));
    }
}
