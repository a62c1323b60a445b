package com.alibaba.rocketmq.common.protocol.body;

/**
 * Plain holder for a producer's send metrics: response time and TPS as doubles and a
 * failed-message count. All fields default to 0, and nothing here computes or bounds them.
 */
public class ProducerStatus {
    private double sendRT;
    private double sendTPS;
    private long sendFailedMsgs;


    public double getSendRT() {
        return sendRT;
    }

    public void setSendRT(double sendRT) {
        this.sendRT = sendRT;
    }

    public double getSendTPS() {
        return sendTPS;
    }

    public void setSendTPS(double sendTPS) {
        this.sendTPS = sendTPS;
    }

    public long getSendFailedMsgs() {
        return sendFailedMsgs;
    }

    public void setSendFailedMsgs(long sendFailedMsgs) {
        this.sendFailedMsgs = sendFailedMsgs;
    }
}
