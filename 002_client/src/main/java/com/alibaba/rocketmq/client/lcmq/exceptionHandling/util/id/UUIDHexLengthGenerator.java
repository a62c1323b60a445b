package com.alibaba.rocketmq.client.lcmq.exceptionHandling.util.id;

import java.io.Serializable;
import java.util.UUID;

/**
 * Generates random hex ids of the length set (32 unless set), from random UUIDs.
 */
public class UUIDHexLengthGenerator implements IdentifierGenerator {
	private int length = 32;


	public void setLength(int length) {
		this.length = length;
	}


	public Serializable generate() {
		StringBuilder id = new StringBuilder(length + 32);
		while (id.length() < length) {
			id.append(UUID.randomUUID().toString().replace("-", ""));
		}
		return id.substring(0, length);
	}
}
