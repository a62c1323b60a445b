package com.alibaba.rocketmq.common.protocol.body;

/**
 * Element of BDBOffsetBody. No caller reads its fields, so it has none.
 */
public class BDBOffsetMessage {
}
