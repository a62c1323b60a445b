/*
 * Stand-in for the Tingyun Java agent (its API and runtime are not served by any reachable
 * registry), with only the members the 001_com plug-in uses. See AgentProxy.
 */
package com.tingyun.api.agent.datastore;

import com.tingyun.api.agent.InHeaders;

/**
 * A consume from a messaging library, the peer at host:port.
 */
public class MessageConsumeParameters {
    private final String library;
    private String host;
    private int port;
    private DestinationType destinationType;
    private String destinationName;
    private InHeaders inboundHeaders;
    private int byteSize;


    private MessageConsumeParameters(String library) {
        this.library = library;
    }


    public static Builder library(String library) {
        return new Builder(new MessageConsumeParameters(library));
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


    public InHeaders getInboundHeaders() {
        return inboundHeaders;
    }


    public int getByteSize() {
        return byteSize;
    }


    @Override
    public String toString() {
        return "consume " + library + " " + host + ":" + port + " " + destinationType + " " + destinationName
                + " bytes=" + byteSize;
    }

    public static class Builder {
        private final MessageConsumeParameters parameters;


        private Builder(MessageConsumeParameters parameters) {
            this.parameters = parameters;
        }


        public Builder instance(String host, int port) {
            parameters.host = host;
            parameters.port = port;
            return this;
        }


        public Builder destinationType(DestinationType destinationType) {
            parameters.destinationType = destinationType;
            return this;
        }


        public Builder destinationName(String destinationName) {
            parameters.destinationName = destinationName;
            return this;
        }


        public Builder inboundHeaders(InHeaders inboundHeaders) {
            parameters.inboundHeaders = inboundHeaders;
            return this;
        }


        public Builder byteSize(int byteSize) {
            parameters.byteSize = byteSize;
            return this;
        }


        public MessageConsumeParameters build() {
            return parameters;
        }
    }
}
