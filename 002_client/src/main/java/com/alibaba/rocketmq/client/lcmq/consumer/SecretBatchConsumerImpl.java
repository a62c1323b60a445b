/*
 * Batch consumer variant that sets the inherited secretModule flag to true on construction.
 */
package com.alibaba.rocketmq.client.lcmq.consumer;

public class SecretBatchConsumerImpl extends BatchConsumerExcute{

	public SecretBatchConsumerImpl(){ 
		super.secretModule = true ;
	} ;

	
}
