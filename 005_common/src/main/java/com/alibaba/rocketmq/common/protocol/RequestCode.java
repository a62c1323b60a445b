/*
 * Holds the int codes that name each request on the wire, and turns a code back into the name of
 * the constant that holds it. The lookup reads the constants by reflection, so a constant added
 * here is found by name with no table to update. ResponseCode reuses the same lookup on its own
 * class. Declaration order does not matter to the lookup. Each value in this class appears once,
 * which keeps the answer unique, since Java fixes no order for the fields that reflection returns.
 */
package com.alibaba.rocketmq.common.protocol;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Request codes: every code of RocketMQ 3.2.6 under its name and value, and the codes that this
 * program's own requests add (400 and up, unused by 3.2.6). This class wins over the 3.2.6 one on the class path.
 */
public class RequestCode {
    /**
     * Values start at 10 and have gaps: for example 16, 18 to 20 and 24 are not used, so those
     * codes resolve to UNKNOWN.
     */
    public static final int SEND_MESSAGE = 10;
    public static final int PULL_MESSAGE = 11;
    public static final int QUERY_MESSAGE = 12;
    public static final int QUERY_BROKER_OFFSET = 13;
    public static final int QUERY_CONSUMER_OFFSET = 14;
    public static final int UPDATE_CONSUMER_OFFSET = 15;
    public static final int UPDATE_AND_CREATE_TOPIC = 17;
    public static final int GET_ALL_TOPIC_CONFIG = 21;
    public static final int GET_TOPIC_CONFIG_LIST = 22;
    public static final int GET_TOPIC_NAME_LIST = 23;
    public static final int UPDATE_BROKER_CONFIG = 25;
    public static final int GET_BROKER_CONFIG = 26;
    public static final int TRIGGER_DELETE_FILES = 27;
    public static final int GET_BROKER_RUNTIME_INFO = 28;
    public static final int SEARCH_OFFSET_BY_TIMESTAMP = 29;
    public static final int GET_MAX_OFFSET = 30;
    public static final int GET_MIN_OFFSET = 31;
    public static final int GET_EARLIEST_MSG_STORETIME = 32;
    public static final int VIEW_MESSAGE_BY_ID = 33;
    public static final int HEART_BEAT = 34;
    public static final int UNREGISTER_CLIENT = 35;
    public static final int CONSUMER_SEND_MSG_BACK = 36;
    public static final int END_TRANSACTION = 37;
    public static final int GET_CONSUMER_LIST_BY_GROUP = 38;
    public static final int CHECK_TRANSACTION_STATE = 39;
    public static final int NOTIFY_CONSUMER_IDS_CHANGED = 40;
    public static final int LOCK_BATCH_MQ = 41;
    public static final int UNLOCK_BATCH_MQ = 42;
    public static final int GET_ALL_CONSUMER_OFFSET = 43;
    public static final int GET_ALL_DELAY_OFFSET = 45;
    public static final int PUT_KV_CONFIG = 100;
    public static final int GET_KV_CONFIG = 101;
    public static final int DELETE_KV_CONFIG = 102;
    public static final int REGISTER_BROKER = 103;
    public static final int UNREGISTER_BROKER = 104;
    public static final int GET_ROUTEINTO_BY_TOPIC = 105;
    public static final int GET_BROKER_CLUSTER_INFO = 106;
    public static final int UPDATE_AND_CREATE_SUBSCRIPTIONGROUP = 200;
    public static final int GET_ALL_SUBSCRIPTIONGROUP_CONFIG = 201;
    public static final int GET_TOPIC_STATS_INFO = 202;
    public static final int GET_CONSUMER_CONNECTION_LIST = 203;
    public static final int GET_PRODUCER_CONNECTION_LIST = 204;
    public static final int WIPE_WRITE_PERM_OF_BROKER = 205;
    public static final int GET_ALL_TOPIC_LIST_FROM_NAMESERVER = 206;
    public static final int DELETE_SUBSCRIPTIONGROUP = 207;
    public static final int GET_CONSUME_STATS = 208;
    public static final int SUSPEND_CONSUMER = 209;
    public static final int RESUME_CONSUMER = 210;
    public static final int RESET_CONSUMER_OFFSET_IN_CONSUMER = 211;
    public static final int RESET_CONSUMER_OFFSET_IN_BROKER = 212;
    public static final int ADJUST_CONSUMER_THREAD_POOL = 213;
    public static final int WHO_CONSUME_THE_MESSAGE = 214;
    public static final int DELETE_TOPIC_IN_BROKER = 215;
    public static final int DELETE_TOPIC_IN_NAMESRV = 216;
    public static final int GET_KV_CONFIG_BY_VALUE = 217;
    public static final int DELETE_KV_CONFIG_BY_VALUE = 218;
    public static final int GET_KVLIST_BY_NAMESPACE = 219;
    public static final int RESET_CONSUMER_CLIENT_OFFSET = 220;
    public static final int GET_CONSUMER_STATUS_FROM_CLIENT = 221;
    public static final int INVOKE_BROKER_TO_RESET_OFFSET = 222;
    public static final int INVOKE_BROKER_TO_GET_CONSUMER_STATUS = 223;
    /**
     * Out of numeric order here, between 223 and 224; the lookup scans every field, so its place
     * in the list changes nothing.
     */
    public static final int QUERY_TOPIC_CONSUME_BY_WHO = 300;
    public static final int GET_TOPICS_BY_CLUSTER = 224;
    public static final int REGISTER_FILTER_SERVER = 301;
    public static final int REGISTER_MESSAGE_FILTER_CLASS = 302;
    public static final int QUERY_CONSUME_TIME_SPAN = 303;
    public static final int GET_SYSTEM_TOPIC_LIST_FROM_NS = 304;
    public static final int GET_SYSTEM_TOPIC_LIST_FROM_BROKER = 305;
    public static final int CLEAN_EXPIRED_CONSUMEQUEUE = 306;
    public static final int GET_CONSUMER_RUNNING_INFO = 307;
    public static final int QUERY_CORRECTION_OFFSET = 308;
    public static final int CONSUME_MESSAGE_DIRECTLY = 309;
    public static final int SEND_MESSAGE_V2 = 310;
    public static final int GET_UNIT_TOPIC_LIST = 311;
    public static final int GET_HAS_UNIT_SUB_TOPIC_LIST = 312;
    public static final int GET_HAS_UNIT_SUB_UNUNIT_TOPIC_LIST = 313;
    public static final int CLONE_GROUP_OFFSET = 314;
    public static final int VIEW_BROKER_STATS_DATA = 315;

    // this program's own admin requests (007_tools), answered by its broker
    public static final int UPDATE_PRODUCT_AND_CONSUME_SWITCH = 400;
    /**
     * These follow 400 one by one. A new code needs a value unused anywhere above, or the name
     * lookup could return either constant.
     */
    public static final int GET_CONSUMER_GROUP_TOPIC_QUEUE_STATS = 401;
    public static final int DELETE_CONSUMER_RELATION = 402;
    public static final int LIST_ALL_ROLLBACK_MSG_FILES = 403;
    public static final int GET_ROLLBACK_MSG = 404;
    public static final int DEL_ROLLBACK_MSG_FILE = 405;
    public static final int MODIFY_CLIENT_LOGGER_LEVEL = 406;


    /**
     * Looks only among this class's constants: getRequestCodeName(34) gives HEART_BEAT, while 44,
     * which no constant here holds, gives UNKNOWN.
     */
    public static String getRequestCodeName(int code) {
        return codeName(RequestCode.class, code);
    }


    /**
     * The name of the public int constant of the class (its inherited ones included) that holds
     * the code; UNKNOWN when none does.
     */
    static String codeName(Class<?> codes, int code) {
        // getFields returns only public fields, including those inherited from superclasses and
        // interfaces; that is how ResponseCode's lookup also finds the system codes it inherits.
        for (Field field : codes.getFields()) {
            try {
                // Only static int fields count. The && stops before getInt for any other field,
                // and getInt with a null target reads a static field.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                        && field.getInt(null) == code) {
                    // Returns the first match in reflection order, which is the only match as long
                    // as values stay distinct.
                    return field.getName();
                }
            }
            catch (IllegalAccessException e) {
                // public fields only
            }
        }
        // Also the answer for a class with no public static int fields.
        return "UNKNOWN";
    }
}
