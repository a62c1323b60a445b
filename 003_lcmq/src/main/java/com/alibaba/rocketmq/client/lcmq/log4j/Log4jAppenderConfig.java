package com.alibaba.rocketmq.client.lcmq.log4j;

public class Log4jAppenderConfig {
    /*
     * topic 消息主题 namesrvAddr rocketMQ name server 地址 groupName
     * producer/consumer group 名称 timeOut 消息发送超时时间 单位毫秒
     * maxMessageSize 单个RocketMQ消息最大值 consumeThreadMax 最大消费线程数 logDir 文件输出根目录
     * pattern 日志输出格式 maxBackupIndex 最大回滚程度 maxFileSize 最大单个文件长度 encoding 编码格式
     */
    private String topic;
    private String nameSrvAddr;
    private String groupName;
    private String timeOut;
    private String maxMessageSize;
    // flush log
    private String consumeThreadMax;
    private String logDir; // 输出路径
    private String pattern;
    private String maxBackupIndex;
    private String maxFileSize;
    private String encoding;

    private String queueSize;// 日志队列大小，队列满时新的日志将被丢弃

    public Log4jAppenderConfig() {
        // RocketMQ Producer
        try {
            topic = Log4jAppenderUtil.getConfValue("appender.topic");
            nameSrvAddr = Log4jAppenderUtil.getConfValue("appender.namesrvAddr");
            groupName = Log4jAppenderUtil.getConfValue("appender.groupName");
            timeOut = Log4jAppenderUtil.getConfValue("appender.timeOut");
            maxMessageSize = Log4jAppenderUtil
                    .getConfValue("appender.maxMessageSize");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // FlushLog Consumer
            consumeThreadMax = Log4jAppenderUtil
                    .getConfValue("appender.consumeThreadMax");
            logDir = Log4jAppenderUtil.getConfValue("appender.logDir");
            pattern = Log4jAppenderUtil.getConfValue("appender.pattern");
            maxBackupIndex = Log4jAppenderUtil
                    .getConfValue("appender.maxBackupIndex");
            maxFileSize = Log4jAppenderUtil.getConfValue("appender.maxFileSizer");
            encoding = Log4jAppenderUtil.getConfValue("appender.encoding");
        } catch (Exception e) {
            System.out.println("cluster deployment model to obtain the parameters of failure, at this time in the independent deployment model");
        }

        try {
            // Logger 队列大小
            queueSize = Log4jAppenderUtil.getConfValue("appender.queue.size");
        } catch (Exception e) {
        }
    }

    /**
     * @return the topic
     */
    public String getTopic() {
        return topic;
    }

    /**
     * @param topic the topic to set
     */
    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * @return the nameSrvAddr
     */
    public String getNameSrvAddr() {
        return nameSrvAddr;
    }

    /**
     * @param nameSrvAddr the nameSrvAddr to set
     */
    public void setNameSrvAddr(String nameSrvAddr) {
        this.nameSrvAddr = nameSrvAddr;
    }

    /**
     * @return the groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @param groupName the groupName to set
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * @return the timeOut
     */
    public String getTimeOut() {
        return timeOut;
    }

    /**
     * @param timeOut the timeOut to set
     */
    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * @return the maxMessageSize
     */
    public String getMaxMessageSize() {
        return maxMessageSize;
    }

    /**
     * @param maxMessageSize the maxMessageSize to set
     */
    public void setMaxMessageSize(String maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * @return the consumeThreadMax
     */
    public String getConsumeThreadMax() {
        return consumeThreadMax;
    }

    /**
     * @param consumeThreadMax the consumeThreadMax to set
     */
    public void setConsumeThreadMax(String consumeThreadMax) {
        this.consumeThreadMax = consumeThreadMax;
    }

    /**
     * @return the logDir
     */
    public String getLogDir() {
        return logDir;
    }

    /**
     * @param logDir the logDir to set
     */
    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    /**
     * @return the pattern
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * @param pattern the pattern to set
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * @return the maxBackupIndex
     */
    public String getMaxBackupIndex() {
        return maxBackupIndex;
    }

    /**
     * @param maxBackupIndex the maxBackupIndex to set
     */
    public void setMaxBackupIndex(String maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    /**
     * @return the maxFileSize
     */
    public String getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * @param maxFileSize the maxFileSize to set
     */
    public void setMaxFileSize(String maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * @return the queueSize
     */
    public String getQueueSize() {
        return queueSize;
    }

    /**
     * @param queueSize the queueSize to set
     */
    public void setQueueSize(String queueSize) {
        this.queueSize = queueSize;
    }

}
