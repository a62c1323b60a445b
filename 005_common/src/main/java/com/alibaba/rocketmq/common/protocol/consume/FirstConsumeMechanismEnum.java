/*
 * Maps the integer codes 1, 2 and 3 to ways of choosing where consumption first starts, each with
 * a descriptive name; get turns a received code back into its constant.
 */
package com.alibaba.rocketmq.common.protocol.consume;

public enum FirstConsumeMechanismEnum {
    CLIENT(1,"由客户端指定"),
    FIRST(2,"第一条开始消费"),
    LAST(3,"从接入点开始消费")

    ;
    private int code;
    private String name;

    FirstConsumeMechanismEnum(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for a null code and for any code other than 1 to 3; for example, get(4) scans
     * all three constants and finds no match. The == unboxes code, so the comparison is by number.
     */
    public static FirstConsumeMechanismEnum get(Integer code) {
        if (null == code) {
            return null;
        }

        for (FirstConsumeMechanismEnum pm : FirstConsumeMechanismEnum.values()) {
            if (pm.getCode() == code) {
                return pm;
            }
        }
        return null;
    }
}
