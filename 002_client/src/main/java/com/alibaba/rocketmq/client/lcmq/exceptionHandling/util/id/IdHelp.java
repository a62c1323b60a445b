package com.alibaba.rocketmq.client.lcmq.exceptionHandling.util.id;

public class IdHelp {

	private static UUIDHexLengthGenerator generatorByLength = new UUIDHexLengthGenerator();

	public static String getInnerId(){
		String id = getInnerIdByLength(30);
		return id;
	}
	
	/**
	 * 获取指定长度的id
	 */
	public static String getInnerIdByLength(int length) {
		generatorByLength.setLength(length);
		String id = (String)generatorByLength.generate();
		return id;
	}
}
