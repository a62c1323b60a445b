/*
 * Hands out inner ids from one shared generator; getInnerId asks for length 30, and each call sets
 * the length before generating.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling.util.id;

public class IdHelp {

	private static UUIDHexLengthGenerator generatorByLength = new UUIDHexLengthGenerator();

	public static String getInnerId(){
		return getInnerIdByLength(30);
	}
	
	/**
	 * 获取指定长度的id
	 */
	public static String getInnerIdByLength(int length) {
		generatorByLength.setLength(length);
		return (String)generatorByLength.generate();
	}
}
