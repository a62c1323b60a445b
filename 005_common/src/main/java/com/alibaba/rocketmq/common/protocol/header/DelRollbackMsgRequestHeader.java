/*
 * Request header naming one file path for a delete-rollback-message command.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

public class DelRollbackMsgRequestHeader implements CommandCustomHeader {

    private String filePathName;

    /**
     * No check runs here, so a null or empty filePathName is passed on unchanged.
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
}
