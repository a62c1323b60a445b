package com.alibaba.rocketmq.tools.command.diagnosis.offline.consumequeue;

import com.alibaba.rocketmq.store.SelectMapedBufferResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One consume queue of a stopped broker, read from and appended to its files: entries of 20 bytes
 * (commit log offset, message size, tags code), the logical offset of an entry being its position
 * divided by 20.
 */
public class OfflineConsumeQueue {
    private static final Logger log = LoggerFactory.getLogger("RocketmqTools");
    public static final int CQStoreUnitSize = 20;

    private final String topic;
    private final int queueId;
    private final DecodeConsumeQueue decodeConsumeQueue;
    private long maxOffset;// 有效数据的结束位置
    private long maxPhysicOffset = -1;


    public OfflineConsumeQueue(String topic, int queueId, String storePath, int mapedFileSize) {
        this.topic = topic;
        this.queueId = queueId;
        this.decodeConsumeQueue = new DecodeConsumeQueue(mapedFileSize, storePath + File.separator + topic
                + File.separator + queueId);
    }


    /**
     * Loads the files and finds the end of the valid entries; appends go there.
     */
    public boolean load() {
        if (!this.decodeConsumeQueue.load()) {
            return false;
        }
        TraverseConsumeQueueResult result = traverseConsumeQueue(new TraverseConsumeQueueCallback() {
            @Override
            public boolean processOneMessage(ConsumeQueueMessageRequest request) {
                maxPhysicOffset = request.getPhyOffset() + request.getSize();
                return true;
            }
        });
        this.maxOffset = result.getTraversePerfectlyEndOffset();
        // the loaded files count as full: the one holding the end is written up to it
        SelectMapedBufferResult last = this.decodeConsumeQueue.getData(this.maxOffset);
        if (last != null) {
            int position = (int) (this.maxOffset - last.getMapedFile().getFileFromOffset());
            last.getMapedFile().setWrotePostion(position);
            last.getMapedFile().setCommittedPosition(position);
            last.release();
        }
        log.info("load offline consume queue {}-{}, {} entries", this.topic, this.queueId, getMaxOffsetInQuque());
        return true;
    }


    /**
     * Calls back for each valid entry (a commit log offset of 0 or more and a positive size) from
     * the queue's start until the callback answers false or an entry is not valid.
     */
    public TraverseConsumeQueueResult traverseConsumeQueue(TraverseConsumeQueueCallback callback) {
        long start = this.decodeConsumeQueue.getMinOffset();
        long offset = start;
        boolean perfectly = true;
        while (offset + CQStoreUnitSize <= this.decodeConsumeQueue.getMaxOffset()) {
            SelectMapedBufferResult data = this.decodeConsumeQueue.getData(offset);
            if (data == null) {
                break;
            }
            try {
                ByteBuffer buffer = data.getByteBuffer();
                long phyOffset = buffer.getLong();
                int size = buffer.getInt();
                long tagsCode = buffer.getLong();
                if (phyOffset < 0 || size <= 0) {
                    break;
                }
                if (!callback.processOneMessage(new ConsumeQueueMessageRequest(offset / CQStoreUnitSize, phyOffset,
                    size, tagsCode))) {
                    perfectly = false;
                    break;
                }
            }
            finally {
                data.release();
            }
            offset += CQStoreUnitSize;
        }
        return new TraverseConsumeQueueResult(perfectly, start, this.decodeConsumeQueue.getMaxOffset(), offset);
    }


    public String getTopic() {
        return topic;
    }


    public int getQueueId() {
        return queueId;
    }


    public long getMaxPhysicOffset() {
        return maxPhysicOffset;
    }


    public long getMaxOffsetInQuque() {
        return this.maxOffset / CQStoreUnitSize;
    }


    /**
     * Appends the entry of a commit log message at logical offset logicOffset, the queue's end.
     */
    public boolean putMessagePostionInfoWrapper(long offset, int size, long tagsCode, long storeTimestamp,
            long logicOffset) {
        ByteBuffer entry = ByteBuffer.allocate(CQStoreUnitSize);
        entry.putLong(offset);
        entry.putInt(size);
        entry.putLong(tagsCode);
        if (!this.decodeConsumeQueue.appendData(entry.array())) {
            log.error("append consume queue {}-{} entry {} failed", this.topic, this.queueId, logicOffset);
            return false;
        }
        this.maxOffset = (logicOffset + 1) * CQStoreUnitSize;
        this.maxPhysicOffset = offset + size;
        return true;
    }


    /**
     * Writes one line per entry whose commit log offset lies in [startOffset, endOffset] to the
     * file, creating its folders.
     */
    public void decode(final long startOffset, final long endOffset, String decodeFile) {
        File file = new File(decodeFile);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            final PrintWriter out = new PrintWriter(new FileWriter(file));
            try {
                traverseConsumeQueue(new TraverseConsumeQueueCallback() {
                    @Override
                    public boolean processOneMessage(ConsumeQueueMessageRequest request) {
                        if (request.getPhyOffset() >= startOffset && request.getPhyOffset() <= endOffset) {
                            out.println(request);
                        }
                        return true;
                    }
                });
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            log.error("decode consume queue " + this.topic + "-" + this.queueId + " to " + decodeFile + " failed", e);
        }
    }
}
