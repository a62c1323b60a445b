/*
 * Static registry of warning adapters: sendMsg hands an exception to each registered adapter in
 * registration order and does nothing when none are registered. An adapter registered twice is
 * called twice.
 */
package com.alibaba.rocketmq.client.lcmq.exceptionHandling.warning;

import com.alibaba.rocketmq.client.lcmq.exceptionHandling.exception.EHException;

import java.util.ArrayList;
import java.util.List;

public class ExceptionWarning {
	
	private static List<IWarningAdapter> adapterList = new ArrayList<IWarningAdapter>();
	
	public static void registerAdapter(IWarningAdapter adapter){
		adapterList.add(adapter);
	}
	
	public static void removeAdapter(IWarningAdapter adapter){
		adapterList.remove(adapter);
	}
	
	public static void sendMsg(EHException exception){
		for(IWarningAdapter ad:adapterList){
			ad.sendMsg(exception);
		}
	}
}
