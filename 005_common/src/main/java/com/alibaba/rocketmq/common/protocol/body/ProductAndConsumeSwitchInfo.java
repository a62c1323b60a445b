/*
 * Serializable body carrying one switch flag for producing and one for consuming. Both are boxed
 * Booleans, so each is null when never set, as well as true or false.
 */
package com.alibaba.rocketmq.common.protocol.body;

import com.alibaba.rocketmq.remoting.protocol.RemotingSerializable;

public class ProductAndConsumeSwitchInfo extends RemotingSerializable {

    private Boolean productSwitch;

    private Boolean consumeSwitch;

    public Boolean getProductSwitch() {
        return productSwitch;
    }

    public void setProductSwitch(Boolean productSwitch) {
        this.productSwitch = productSwitch;
    }

    public Boolean getConsumeSwitch() {
        return consumeSwitch;
    }

    public void setConsumeSwitch(Boolean consumeSwitch) {
        this.consumeSwitch = consumeSwitch;
    }

}
