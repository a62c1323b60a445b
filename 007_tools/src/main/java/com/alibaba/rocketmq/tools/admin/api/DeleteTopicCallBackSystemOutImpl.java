/*
 * Sends topic-deletion progress text to standard output and error text to standard error, printing
 * each exactly as given with no added newline.
 */
package com.alibaba.rocketmq.tools.admin.api;

/**
 *  删除Topic在控制台输出信息
 */
public class DeleteTopicCallBackSystemOutImpl implements DeleteTopicCallBack{

    @Override
    public void onProgressInfoOutput(String info) {
        System.out.print(info);
    }

    @Override
    public void onProgressErrorOutput(String info) {
       System.err.print(info);
    }
}
