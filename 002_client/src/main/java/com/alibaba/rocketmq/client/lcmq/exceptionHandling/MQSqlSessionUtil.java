/*
 * Session source for the exception-handling statements; adds nothing to its parent class.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling;

import com.lc.v6.jdbc.mybatis.V6SqlSessionUtil;

public class MQSqlSessionUtil extends V6SqlSessionUtil {
	
}
