/*
 * Holds the int result codes sent back in responses and names them through RequestCode.codeName
 * run on this class. Through getFields, that lookup also sees the public constants inherited from
 * RemotingSysResponseCode.
 */
package com.alibaba.rocketmq.common.protocol;

import com.alibaba.rocketmq.remoting.protocol.RemotingSysResponseCode;

/**
 * Response codes: every code of RocketMQ 3.2.6 under its name and value, the system codes
 * inherited. This class wins over the 3.2.6 one on the class path.
 */
public class ResponseCode extends RemotingSysResponseCode {
    /**
     * If a value here were shared with an inherited system code, the name would depend on
     * reflection order, so new values must avoid both sets.
     */
    public static final int FLUSH_DISK_TIMEOUT = 10;
    public static final int SLAVE_NOT_AVAILABLE = 11;
    public static final int FLUSH_SLAVE_TIMEOUT = 12;
    public static final int MESSAGE_ILLEGAL = 13;
    public static final int SERVICE_NOT_AVAILABLE = 14;
    public static final int VERSION_NOT_SUPPORTED = 15;
    public static final int NO_PERMISSION = 16;
    public static final int TOPIC_NOT_EXIST = 17;
    public static final int TOPIC_EXIST_ALREADY = 18;
    public static final int PULL_NOT_FOUND = 19;
    public static final int PULL_RETRY_IMMEDIATELY = 20;
    public static final int PULL_OFFSET_MOVED = 21;
    public static final int QUERY_NOT_FOUND = 22;
    public static final int SUBSCRIPTION_PARSE_FAILED = 23;
    public static final int SUBSCRIPTION_NOT_EXIST = 24;
    public static final int SUBSCRIPTION_NOT_LATEST = 25;
    public static final int SUBSCRIPTION_GROUP_NOT_EXIST = 26;
    public static final int TRANSACTION_SHOULD_COMMIT = 200;
    public static final int TRANSACTION_SHOULD_ROLLBACK = 201;
    public static final int TRANSACTION_STATE_UNKNOW = 202;
    public static final int TRANSACTION_STATE_GROUP_WRONG = 203;
    public static final int NO_BUYER_ID = 204;
    public static final int NOT_IN_CURRENT_UNIT = 205;
    public static final int CONSUMER_NOT_ONLINE = 206;
    public static final int CONSUME_MSG_TIMEOUT = 207;


    /**
     * Values overlap with request codes, so each lookup is scoped to its own class: 17 here gives
     * TOPIC_NOT_EXIST, while RequestCode gives UPDATE_AND_CREATE_TOPIC for it. A value that no
     * constant holds gives UNKNOWN.
     */
    public static String getResponseCodeName(int code) {
        return RequestCode.codeName(ResponseCode.class, code);
    }
}
