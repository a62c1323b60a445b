/*
 * Carries one producer group's name and the set of topics it publishes to, as a plain bean with no
 * checks on either field.
 */
package com.alibaba.rocketmq.common.protocol.heartbeat;

import java.util.HashSet;
import java.util.Set;

/**
 * Producer Client包含的Producer信息
 */
public class ProducerData {
	// Producer所属组
	private String groupName;

	// Producer发送的Topic列表
	private Set<String> publishTopicSet = new HashSet<String>();


	public String getGroupName() {
		return groupName;
	}


	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}


	public Set<String> getPublishTopicSet() {
		return publishTopicSet;
	}


	/**
	 * The getter returns this live set, so adding to it changes the object, while this setter
	 * swaps in the caller's set, which may be null.
	 */
	public void setPublishTopicSet(Set<String> publishTopicSet) {
		this.publishTopicSet = publishTopicSet;
	}


	@Override
	public String toString() {
		return "ProducerData [groupName=" + groupName + ", publishTopicSet=" + publishTopicSet + "]";
	}
}
