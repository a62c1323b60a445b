/*
 * Sets the static secretModule flag, which turns on body decryption for every ConsumerEexcute
 * listener.
 */
package com.alibaba.rocketmq.client.lcmq.consumer;

public class SecretConsumerImpl extends ConsumerEexcute{
	public SecretConsumerImpl(){ 
		super.secretModule = true ;
	} ;
}
