package com.alibaba.rocketmq.tools.command.diagnosis.offline.commitlog;

import com.alibaba.rocketmq.common.message.MessageDecoder;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.store.CommitLog;
import com.alibaba.rocketmq.store.MapedFile;
import com.alibaba.rocketmq.store.MapedFileQueue;
import com.alibaba.rocketmq.store.MessageExtBrokerInner;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The commit log of a stopped broker, read from its files: the range its messages take, a text
 * decoding of them, and a walk over them.
 */
public class OfflineCommitLog {
    private static final Logger log = LoggerFactory.getLogger("RocketmqTools");

    /**
     * Marks the unused end of a commit log file: the next message starts in the next file.
     */
    private static final int BlankMagicCode = 0xBBCCDDEE ^ 1880681586 + 8;

    /**
     * Where the stored queue offset (8 bytes) lies in a message: after the total size, magic code,
     * body CRC, queue id and flag.
     */
    private static final int QueueOffsetPosition = 20;

    private final MapedFileQueue mapedFileQueue;
    private final String storePath;
    private long minOffset;
    private long maxOffset;


    public OfflineCommitLog(String storePath, int mapedFileSize, int maxMessageSize) {
        this.storePath = storePath;
        this.mapedFileQueue = new MapedFileQueue(storePath, mapedFileSize, null);
    }


    /**
     * Loads the files; the messages run from the first file's start to the first place that holds
     * no whole message.
     */
    public boolean load() {
        boolean result = this.mapedFileQueue.load();
        this.minOffset = this.mapedFileQueue.getMinOffset();
        this.maxOffset = traverseCommitlog(this.minOffset, Long.MAX_VALUE, null);
        log.info("load commitlog " + this.storePath + " " + (result ? "OK" : "Failed") + ", offsets " + this.minOffset
                + " to " + this.maxOffset);
        return result;
    }


    public long getMinOffset() {
        return minOffset;
    }


    public long getMaxOffset() {
        return maxOffset;
    }


    /**
     * Calls back for each message that starts in [startOffset, endOffset) until the callback (when
     * there is one) answers false, and returns the offset where the walk stopped.
     */
    public long traverseCommitlog(long startOffset, long endOffset, TraverseCommitLogCallback callback) {
        long offset = startOffset;
        while (offset < endOffset) {
            MapedFile mapedFile = this.mapedFileQueue.findMapedFileByOffset(offset);
            if (mapedFile == null) {
                break;
            }
            ByteBuffer byteBuffer = mapedFile.sliceByteBuffer();
            int position = (int) (offset - mapedFile.getFileFromOffset());
            int size = position + 8 <= byteBuffer.limit() ? byteBuffer.getInt(position) : 0;
            int magicCode = position + 8 <= byteBuffer.limit() ? byteBuffer.getInt(position + 4) : BlankMagicCode;
            if (magicCode == BlankMagicCode) {
                offset = mapedFile.getFileFromOffset() + mapedFile.getFileSize();
                continue;
            }
            if (magicCode != CommitLog.MessageMagicCode || size <= 0 || position + size > byteBuffer.limit()) {
                break;
            }
            if (callback != null && !callback.processOneMessage(dispatchRequest(byteBuffer, position, offset, size),
                byteBuffer)) {
                break;
            }
            offset += size;
        }
        return offset;
    }


    private static MessageExt message(ByteBuffer byteBuffer, int position, int size, boolean readBody) {
        ByteBuffer record = byteBuffer.duplicate();
        record.position(position);
        record.limit(position + size);
        return MessageDecoder.decode(record.slice(), readBody, readBody);
    }


    private static DispatchRequestExt dispatchRequest(ByteBuffer byteBuffer, int position, long offset, int size) {
        MessageExt msg = message(byteBuffer, position, size, false);
        long tagsCode = msg.getTags() == null || msg.getTags().length() == 0 ? 0 : MessageExtBrokerInner
            .tagsString2tagsCode(MessageExt.parseTopicFilterType(msg.getSysFlag()), msg.getTags());
        return new DispatchRequestExt(msg.getTopic(), msg.getQueueId(), offset, size, tagsCode,
            msg.getStoreTimestamp(), msg.getQueueOffset(), msg.getKeys(), msg.getSysFlag(),
            msg.getPreparedTransactionOffset(), position + QueueOffsetPosition);
    }


    /**
     * Writes one line per message that starts in [startOffset, endOffset) to the file, line breaks
     * in the body written as \\n.
     */
    public void decode(long startOffset, long endOffset, String decodeFile) throws IOException {
        final PrintWriter out = new PrintWriter(new FileWriter(decodeFile));
        try {
            traverseCommitlog(startOffset, endOffset, new TraverseCommitLogCallback() {
                @Override
                public boolean processOneMessage(DispatchRequestExt request, ByteBuffer byteBuffer) {
                    int position = request.getQueueOffsetPosition() - QueueOffsetPosition;
                    MessageExt msg = message(byteBuffer, position, request.getMsgSize(), true);
                    out.println("phyOffset=" + request.getCommitLogOffset() + ", size=" + request.getMsgSize()
                            + ", topic=" + msg.getTopic() + ", queueId=" + msg.getQueueId() + ", queueOffset="
                            + msg.getQueueOffset() + ", msgId=" + msg.getMsgId() + ", storeTimestamp="
                            + msg.getStoreTimestamp() + ", properties=" + msg.getProperties() + ", body="
                            + new String(msg.getBody()).replace("\r", "\\r").replace("\n", "\\n"));
                    return true;
                }
            });
        }
        finally {
            out.close();
        }
    }


    public void shutdown() {
        this.mapedFileQueue.shutdown(0);
    }
}
