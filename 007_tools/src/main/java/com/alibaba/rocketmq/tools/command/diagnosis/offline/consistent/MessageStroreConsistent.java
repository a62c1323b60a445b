/*
 * Rebuilds consume queue position entries offline by replaying the commit log. The constructor
 * reads the store settings from a config file and builds an offline commit log from them, and load
 * must succeed before repair runs. repair walks the commit log from its minimum to its maximum
 * offset. For each message it finds or loads the consume queue for the message's topic and queue
 * id, and takes that queue's current maximum as the message's logical offset. It rewrites the
 * offset stored in the message when the two differ, then appends a position entry to the queue.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.consistent;

import com.alibaba.rocketmq.store.config.MessageStoreConfig;
import com.alibaba.rocketmq.tools.command.diagnosis.CommonUtil;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.commitlog.DispatchRequestExt;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.commitlog.OfflineCommitLog;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.commitlog.TraverseCommitLogCallback;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.consumequeue.OfflineConsumeQueue;
import com.alibaba.rocketmq.tools.command.diagnosis.offline.consumequeue.OfflineConsumeQueueMgr;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对ConsumeQueue文件按照CommitLog重新生成消息位置信息。
 * 
 */
public class MessageStroreConsistent {
    private static final Logger log = LoggerFactory.getLogger("RocketmqTools");

    private final MessageStoreConfig messageStoreConfig;

    private OfflineCommitLog offlineCommitLog;

    private OfflineConsumeQueueMgr offlineConsumeQueueMgr;

    /**
     * The store config is parsed here, but the queue manager is handed the config file path
     * itself.
     */
    public MessageStroreConsistent(String configFile) throws IOException {
        this.messageStoreConfig = CommonUtil.readConfigs(configFile);

        // The commit log's directory, mapped file size and largest message size all come from the
        // parsed store config.
        this.offlineCommitLog =
                new OfflineCommitLog(messageStoreConfig.getStorePathCommitLog(),
                        this.messageStoreConfig.getMapedFileSizeCommitLog(),
                        this.messageStoreConfig.getMaxMessageSize());
        this.offlineConsumeQueueMgr = new OfflineConsumeQueueMgr(configFile);

    }

    /**
     * The && short-circuits, so the queue manager is not loaded once the commit log load returns
     * false. Any exception from either load is logged and reported as false.
     */
    public boolean load() {
        boolean result = true;

        try {
            result = result && this.offlineCommitLog.load();
            result = result && this.offlineConsumeQueueMgr.load();
        } catch (Exception e) {
            log.error("load exception", e);
            result = false;
        }

        return result;
    }

    public void shutdown() {
        this.offlineCommitLog.shutdown();
    }

    public void checkCommitLogConsistent() {

    }

    /**
     * 通过遍历CommitLog生成ConsumeQueue的位置信息
     */
    public void repair() {
        // The traversal covers everything currently held in the commit log, from its lowest to its
        // highest offset.
        long startOffset = this.offlineCommitLog.getMinOffset();
        long endOffset = this.offlineCommitLog.getMaxOffset();
        this.offlineCommitLog.traverseCommitlog(startOffset, endOffset, new TraverseCommitLogCallback() {

            @Override
            public boolean processOneMessage(DispatchRequestExt request, ByteBuffer byteBuffer) {
                String topic = request.getTopic();
                int queueId = request.getQueueId();

                OfflineConsumeQueue offlineConsumeQueue =
                        offlineConsumeQueueMgr.getOfflineConsumeQueue(topic, queueId);
                // A queue unknown to the manager is loaded into it here, so later messages of the
                // same topic and queue use the same one.
                if (null == offlineConsumeQueue) {
                    if (!offlineConsumeQueueMgr.load(topic, queueId)) {
                        log.error("load consumequeue {}-{} failed.", topic, queueId);
                        // A false return reports to the traversal that this message could not be
                        // indexed.
                        return false;
                    }
                    offlineConsumeQueue = offlineConsumeQueueMgr.getOfflineConsumeQueue(topic, queueId);
                }
                // The logical offset is not taken from the message. It comes from what the rebuilt
                // queue already holds, so it reflects the queue's state at this point in the
                // replay.
                long logicOffset = offlineConsumeQueue.getMaxOffsetInQuque();

                // rewrite the queue offset stored in the commit log message when it differs
                if (logicOffset != request.getConsumeQueueOffset()) {

                    // Absolute putLong writes the whole 8-byte field at that index without moving
                    // the buffer position.
                    byteBuffer.putLong(request.getQueueOffsetPosition(), logicOffset);

                }

                // The entry records where the message lives in the commit log (offset and size),
                // its tags code and store time, and the logical offset chosen above.
                offlineConsumeQueue.putMessagePostionInfoWrapper(request.getCommitLogOffset(),//
                    request.getMsgSize(),//
                    request.getTagsCode(),//
                    request.getStoreTimestamp(),//
                    logicOffset);

                return true;
            }
        });

    }
}
