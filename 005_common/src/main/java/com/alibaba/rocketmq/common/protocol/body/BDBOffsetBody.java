/*
 * Serializable body wrapping a list of BDBOffsetMessage entries. The list stays null until it is
 * set.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

import java.util.List;

public class BDBOffsetBody extends RemotingSerializable {

    private List<BDBOffsetMessage> bdbOffsetBody;

    public List<BDBOffsetMessage> getBdbOffsetBody() {
        return bdbOffsetBody;
    }

    public void setBdbOffsetBody(List<BDBOffsetMessage> bdbOffsetBody) {
        this.bdbOffsetBody = bdbOffsetBody;
    }

}
