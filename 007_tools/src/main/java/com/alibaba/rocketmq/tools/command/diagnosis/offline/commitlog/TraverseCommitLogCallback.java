package com.alibaba.rocketmq.tools.command.diagnosis.offline.commitlog;

import java.nio.ByteBuffer;

/**
 * Implementations see one commit log message per call, with the buffer of the file that holds it
 * (writes to it change the file), and decide whether traversal goes on.
 */
public interface TraverseCommitLogCallback {
    // 返回true表示继续处理下一条消息，返回false表示中断处理
    public boolean processOneMessage(DispatchRequestExt request, ByteBuffer byteBuffer);
}
