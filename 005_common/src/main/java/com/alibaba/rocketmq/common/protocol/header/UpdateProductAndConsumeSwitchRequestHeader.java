/*
 * Request header carrying two on/off switches, one for producing and one for consuming.
 */
package com.alibaba.rocketmq.common.protocol.header;

import com.alibaba.rocketmq.remoting.CommandCustomHeader;
import com.alibaba.rocketmq.remoting.annotation.CFNotNull;
import com.alibaba.rocketmq.remoting.exception.RemotingCommandException;

public class UpdateProductAndConsumeSwitchRequestHeader implements CommandCustomHeader {

    @CFNotNull
    private Boolean productSwitch;

    @CFNotNull
    private Boolean consumeSwitch;


    @Override
    public void checkFields() throws RemotingCommandException {
    }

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

    @Override
    public String toString() {
        // Prints both switches, for example "[productSwitch=true, consumeSwitch=null]" when only
        // the first one was set.
        return "[productSwitch=" + productSwitch + ", consumeSwitch=" + consumeSwitch + "]";
    }
}
