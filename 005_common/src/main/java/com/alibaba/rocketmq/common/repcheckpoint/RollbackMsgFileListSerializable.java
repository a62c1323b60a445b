/*
 * Wraps a list of RollbackFileInfo so RemotingSerializable can encode and decode it; the list
 * stays null until set.
 */
package com.alibaba.rocketmq.common.repcheckpoint;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.List;

public class RollbackMsgFileListSerializable extends RemotingSerializable {
	List<RollbackFileInfo> rollbackFiles;


	public List<RollbackFileInfo> getRollbackFiles() {
		return rollbackFiles;
	}


	public void setRollbackFiles(List<RollbackFileInfo> rollbackFiles) {
		this.rollbackFiles = rollbackFiles;
	}
}
