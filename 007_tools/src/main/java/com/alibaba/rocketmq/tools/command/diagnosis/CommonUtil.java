/*
 * Builds a MessageStoreConfig from a properties file. readConfigs loads the file into a Properties
 * object and copies its values onto a fresh config with MixAll.properties2Object. It then logs the
 * path and every config property before returning the config. The commit-log decode subcommand
 * calls it once, before it opens the log.
 */
package com.alibaba.rocketmq.tools.command.diagnosis;

import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtil {
    private final static Logger log = LoggerFactory.getLogger("RocketmqTools");


    public static MessageStoreConfig readConfigs(String configFile) throws IOException {
        MessageStoreConfig messageStoreConfig = new MessageStoreConfig();

        Properties properties = new Properties();
        // try-with-resources closes the stream even when load throws; a missing or unreadable file
        // surfaces as an IOException before any config is built from it.
        try (InputStream in = new BufferedInputStream(new FileInputStream(configFile))) {
            properties.load(in);
        }
        MixAll.properties2Object(properties, messageStoreConfig);

        log.info("load config {} ok", configFile);
        MixAll.printObjectProperties(log, messageStoreConfig);

        return messageStoreConfig;
    }
}
