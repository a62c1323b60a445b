/*
 * Serializable body holding a list of per-message consume records for remoting.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.ArrayList;
import java.util.List;

public class ListBDBConsumeInfoBody extends RemotingSerializable {
    /**
     * Starts as an empty list rather than null, so callers can add to it straight away. A later
     * setter call with null removes that guarantee.
     */
    List<ListBDBConsumeInfoMessage> listBDBConsumeInfoMessages = new ArrayList<ListBDBConsumeInfoMessage>();

    public List<ListBDBConsumeInfoMessage> getListBDBConsumeInfoMessages() {
        return listBDBConsumeInfoMessages;
    }

    public void setListBDBConsumeInfoMessages(List<ListBDBConsumeInfoMessage> listBDBConsumeInfoMessages) {
        this.listBDBConsumeInfoMessages = listBDBConsumeInfoMessages;
    }

}
