/*
 * Describes one rollback file whose name packs four longs joined by underscores: checkpoint time,
 * start offset, end offset and creation time. One constructor builds that name from offsets and
 * the current clock; another parses a name back into the fields.
 */
package com.alibaba.rocketmq.common.repcheckpoint;

public class RollbackFileInfo {
	// rollback info
	// {checkpointTime}_{startOffset}_{endOffset}_{createTime}
	private long checkpointTime;
	private long startOffset;
	private long endOffset;
	private long createTime;
	private String pathName;


	public RollbackFileInfo() {

	}


	/**
	 * createTime is taken from the clock, so two calls with the same offsets give different path
	 * names.
	 */
	public RollbackFileInfo(long checkpointTime, long startOffset, long endOffset) {
		this.checkpointTime = checkpointTime;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.createTime = System.currentTimeMillis();
		this.pathName =
				this.checkpointTime + "_" + this.startOffset + "_" + this.endOffset + "_" + this.createTime;
	}


	/**
	 * The name must split into exactly four parts, or an Exception is thrown; a non-numeric part
	 * makes parseLong throw NumberFormatException. For "100_0_512_1700" the fields become 100, 0,
	 * 512 and 1700.
	 */
	public RollbackFileInfo(String pathName) throws Exception {
		String[] fields = pathName.split("_");
		if (fields.length != 4) {
			throw new Exception("the rollback file name " + pathName + " is not valid.");
		}
		this.pathName = pathName;
		this.checkpointTime = Long.parseLong(fields[0]);
		this.startOffset = Long.parseLong(fields[1]);
		this.endOffset = Long.parseLong(fields[2]);
		this.createTime = Long.parseLong(fields[3]);
	}


	public long getCheckpointTime() {
		return checkpointTime;
	}


	/**
	 * Setters change only their own field; pathName is not rebuilt, so it can fall out of step
	 * with the numbers.
	 */
	public void setCheckpointTime(long checkpointTime) {
		this.checkpointTime = checkpointTime;
	}


	public long getStartOffset() {
		return startOffset;
	}


	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}


	public long getEndOffset() {
		return endOffset;
	}


	public void setEndOffset(long endOffset) {
		this.endOffset = endOffset;
	}


	public long getCreateTime() {
		return createTime;
	}


	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}


	public String getPathName() {
		return pathName;
	}


	public void setPathName(String pathName) {
		this.pathName = pathName;
	}


	@Override
	public String toString() {
		return "[checkpointTime=" + checkpointTime + ", startOffset=" + startOffset + ", endOffset="
				+ endOffset + ", createTime=" + createTime + ", pathName=" + pathName + "]";
	}
}
