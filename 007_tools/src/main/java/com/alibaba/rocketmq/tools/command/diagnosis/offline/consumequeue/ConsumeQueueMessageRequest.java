/*
 * Holds one consume queue entry as an immutable value: the logical queue offset, the physical
 * commit log offset, the message size and the tags code. All four are set once in the constructor
 * and read through getters.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.consumequeue;

/**
 * ConsumeQueue文件中消息位置内容
 * 
 */
public class ConsumeQueueMessageRequest {
    private final long queueOffset;
    private final long phyOffset;
    private final int size;
    private final long tagsCode;


    public ConsumeQueueMessageRequest(long queueOffset, long phyOffset, int size, long tagsCode) {
        this.queueOffset = queueOffset;
        this.phyOffset = phyOffset;
        this.size = size;
        this.tagsCode = tagsCode;
    }


    public long getQueueOffset() {
        return queueOffset;
    }


    public long getPhyOffset() {
        return phyOffset;
    }


    public int getSize() {
        return size;
    }


    public long getTagsCode() {
        return tagsCode;
    }


    @Override
    public String toString() {
        // Renders all four fields in bracketed name=value form for logs.
        return "[queueOffset=" + queueOffset + ", " + "phyOffset=" + phyOffset + ", size=" + size + //
                ", tagsCode=" + tagsCode + "]";
    }
}
