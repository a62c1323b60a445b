/*
 * Request header for reading rollback messages: a file path, a start offset, and how many messages
 * to return.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

public class GetRollbackMsgRequestHeader implements CommandCustomHeader {

    private String filePathName;

    private long startOffset;

    private int msgNums;

    /**
     * Nothing is validated here, so a negative startOffset or a msgNums of 0 reaches the handler
     * unchanged; numeric fields left unset default to 0.
     */
    @Override
    public void checkFields() throws RemotingCommandException {
    }

    public String getFilePathName() {
        return filePathName;
    }

    public void setFilePathName(String filePathName) {
        this.filePathName = filePathName;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public int getMsgNums() {
        return msgNums;
    }

    public void setMsgNums(int msgNums) {
        this.msgNums = msgNums;
    }
}
