/*
 * Immutable record of one consume-queue traversal: whether every entry was handled, the offsets
 * where the traversal started and ended, and the offset a later run should resume from. The
 * one-argument constructor sets all three offsets to zero, so a caller should check
 * isConsumeQueuePerfectly before relying on the offsets.
 */
package com.alibaba.rocketmq.tools.command.diagnosis.offline.consumequeue;

public class TraverseConsumeQueueResult {
    private final boolean isConsumeQueuePerfectly;// 是否全部遍历成功
    private final long traverseStartOffset;// 开始遍历的起始位置
    private final long traverseEndOffset;
    private final long traversePerfectlyEndOffset;// 到下一次启动，应该从哪里开始遍历

    public TraverseConsumeQueueResult(boolean isConsumeQueuePerfectly, long traverseStartOffset, long traverseEndOffset,
                                  long traversePerfectlyEndOffset) {
        this.isConsumeQueuePerfectly = isConsumeQueuePerfectly;
        this.traverseStartOffset = traverseStartOffset;
        this.traverseEndOffset = traverseEndOffset;
        this.traversePerfectlyEndOffset = traversePerfectlyEndOffset;
    }

    public TraverseConsumeQueueResult(boolean isConsumeQueuePerfectly) {
        this.isConsumeQueuePerfectly = isConsumeQueuePerfectly;
        this.traverseStartOffset = 0;
        this.traverseEndOffset = 0;
        this.traversePerfectlyEndOffset = 0;
    }

	public boolean isConsumeQueuePerfectly() {
		return isConsumeQueuePerfectly;
	}

	public long getTraverseStartOffset() {
		return traverseStartOffset;
	}

	public long getTraverseEndOffset() {
		return traverseEndOffset;
	}

	public long getTraversePerfectlyEndOffset() {
		return traversePerfectlyEndOffset;
	}
}
