/*
 * Serializable body carrying a list of subscription group names; the list field is package-visible
 * and stays null until setSubscriptionGroupList is called.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.List;

public class AllowdSubscriptionGroupListBody extends RemotingSerializable {
    List<String> subscriptionGroupList;

    public List<String> getSubscriptionGroupList() {
        return subscriptionGroupList;
    }

    public void setSubscriptionGroupList(List<String> subscriptionGroupList) {
        this.subscriptionGroupList = subscriptionGroupList;
    }
}
