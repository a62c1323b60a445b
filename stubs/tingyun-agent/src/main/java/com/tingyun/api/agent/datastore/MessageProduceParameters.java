/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.api.agent.datastore;

import com.tingyun.api.agent.OutHeaders;

/**
 * A produce to a messaging library at host:port; the byte size may be set after reporting.
 */
public class MessageProduceParameters {
    private final String library;
    private final String host;
    private final int port;
    private DestinationType destinationType;
    private String destinationName;
    private OutHeaders outboundHeaders;
    private int byteSize;


    private MessageProduceParameters(String library, String host, int port) {
        this.library = library;
        this.host = host;
        this.port = port;
    }


    public static Builder library(String library, String host, int port) {
        return new Builder(new MessageProduceParameters(library, host, port));
    }


    public String getLibrary() {
        return library;
    }


    public String getHost() {
        return host;
    }


    public int getPort() {
        return port;
    }


    public DestinationType getDestinationType() {
        return destinationType;
    }


    public String getDestinationName() {
        return destinationName;
    }


    public OutHeaders getOutboundHeaders() {
        return outboundHeaders;
    }


    public int getByteSize() {
        return byteSize;
    }


    public void setByteSize(int byteSize) {
        this.byteSize = byteSize;
    }


    @Override
    public String toString() {
        return "produce " + library + " " + host + ":" + port + " " + destinationType + " " + destinationName
                + " bytes=" + byteSize;
    }

    public static class Builder {
        private final MessageProduceParameters parameters;


        private Builder(MessageProduceParameters parameters) {
            this.parameters = parameters;
        }


        public Builder destinationType(DestinationType destinationType) {
            parameters.destinationType = destinationType;
            return this;
        }


        public Builder destinationName(String destinationName) {
            parameters.destinationName = destinationName;
            return this;
        }


        public Builder outboundHeaders(OutHeaders outboundHeaders) {
            parameters.outboundHeaders = outboundHeaders;
            return this;
        }


        public Builder byteSize(int byteSize) {
            parameters.byteSize = byteSize;
            return this;
        }


        public MessageProduceParameters build() {
            return parameters;
        }
    }
}
