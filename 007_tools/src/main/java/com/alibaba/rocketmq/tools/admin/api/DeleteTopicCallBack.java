/*
 * Callback that receives the progress text and the error text produced while a topic is being
 * deleted.
 */
package com.alibaba.rocketmq.tools.admin.api;

/**
 * 删除Topic相关的一些输出
 */
public interface DeleteTopicCallBack {
    void onProgressInfoOutput(String info);
    void onProgressErrorOutput(String info);
}
