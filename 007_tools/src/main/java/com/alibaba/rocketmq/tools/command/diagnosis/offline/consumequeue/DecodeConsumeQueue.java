/*
 * Wraps a MapedFileQueue over one consume queue directory to read entries at given offsets and to
 * append raw bytes during repair. load maps the existing files, records their minimum and maximum
 * offsets, and places the write cursor at the maximum, so appendData must follow load. getData
 * locates the mapped file that holds an offset and returns a buffer starting inside it. appendData
 * advances the cursor under a lock on the instance.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.consumequeue;

import com.alibaba.rocketmq.store.MapedFile;
import com.alibaba.rocketmq.store.MapedFileQueue;
import com.alibaba.rocketmq.store.SelectMapedBufferResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从ConsumeQueue中取数据，并修复时写入数据
 */
public class DecodeConsumeQueue {
    private static final Logger log = LoggerFactory.getLogger("RocketmqTools");

    private final MapedFileQueue mapedFileQueue;

    private final int mapedFileSize;

    private final String storePath;


    private long maxOffset;

    private long minOffset;

    private long offset;


    /**
     * minOffset and maxOffset are refreshed only by load or these setters. appendData moves offset
     * but not maxOffset.
     */
    public long getMaxOffset() {
        return maxOffset;
    }


    public void setMaxOffset(long maxOffset) {
        this.maxOffset = maxOffset;
    }

    public long getMinOffset() {
        return minOffset;
    }


    public void setMinOffset(long minOffset) {
        this.minOffset = minOffset;
    }


    public DecodeConsumeQueue(int mapedFileSize, String storePath) {
        this.mapedFileSize = mapedFileSize;
        this.storePath = storePath;
        this.mapedFileQueue = new MapedFileQueue(storePath, mapedFileSize, null);
    }


    public boolean load() {
        boolean result = this.mapedFileQueue.load();
        this.minOffset = this.mapedFileQueue.getMinOffset();
        this.maxOffset = this.mapedFileQueue.getMaxOffset();
        // Starting at the end makes appends continue after the data already on disk.
        this.offset = maxOffset;// offset 默认取当前文件最大maxoffset.
        log.info("load " + this.getClass().getSimpleName() + " " + this.storePath + " "
                + (result ? "OK" : "Failed"));
        return result;
    }


    public void shutdown() {
    }


    public boolean commit(int flushLeastPages) {
        return this.mapedFileQueue.commit(flushLeastPages);
    }


    public void destroy() {
        this.mapedFileQueue.destroy();
    }


    private SelectMapedBufferResult getData(final long offset, boolean returnFirstOnNotFound) {
        MapedFile mapedFile = this.mapedFileQueue.findMapedFileByOffset(offset, returnFirstOnNotFound);
        if (mapedFile != null) {
            // This assumes each file starts at a multiple of the file size. For example, with a
            // size of 6000, offset 13000 falls in the file starting at 12000, at position 1000.
            int pos = (int) (offset % this.mapedFileSize);
            return mapedFile.selectMapedBuffer(pos);
        }

        return null;
    }


    public SelectMapedBufferResult getData(final long offset) {
        // Only offset 0 falls back to the first file when no file covers the offset.
        return getData(offset, 0 == offset);
    }


    public boolean appendData(byte[] data) {
        synchronized (this) {
            MapedFile mapedFile = this.mapedFileQueue.getLastMapedFile(offset);
            if (null == mapedFile) {
                log.error("appendData getLastMapedFile error  " + offset);
                return false;
            }

            boolean result = mapedFile.appendMessage(data);
            if (result) {
                offset = offset + data.length;
            } else {
                // When the current file cannot take the data, the cursor jumps to that file's end.
                // For example, a 6000-byte file starting at 12000 moves the cursor to 18000. The
                // data is not written on this call, so the caller must append again to reach the
                // next file.
                offset = mapedFile.getFileFromOffset() + mapedFile.getFileSize();
            }
            return result;
        }
    }


    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[storePath=" + storePath + ", mapedFileSize="
                + mapedFileSize + ", minOffset=" + minOffset + ", maxOffset=" + maxOffset + "]";
    }
}
