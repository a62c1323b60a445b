/*
 * Carries the fields of a request to set a client logger's level as plain properties. The fields
 * group, clientId, producer, loggerName and loggerLevel carry CFNotNull; topic may be null.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.annotation.CFNotNull;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

/**
 * Asks a broker to change a logger's level on one producer or consumer client of a group, found
 * by its client id. The topic is optional.
 */
public class ModifyClientLoggerLevelRequestHeader implements CommandCustomHeader {

    @CFNotNull
    private String group;

    private String topic;

    @CFNotNull
    private String clientId;

    /**
     * Boxed, so a missing value is null rather than false. It tells whether the client id names a
     * producer client or a consumer client.
     */
    @CFNotNull
    private Boolean producer;

    @CFNotNull
    private String loggerName;

    /**
     * The level as text, not a log4j Level object.
     */
    @CFNotNull
    private String loggerLevel;


    /**
     * Adds no checks beyond the CFNotNull marks, so the level text is not checked here.
     */
    @Override
    public void checkFields() throws RemotingCommandException {
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Boolean getProducer() {
        return producer;
    }

    public void setProducer(Boolean producer) {
        this.producer = producer;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(String loggerLevel) {
        this.loggerLevel = loggerLevel;
    }
}
