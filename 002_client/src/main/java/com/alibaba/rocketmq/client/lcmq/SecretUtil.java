package com.alibaba.rocketmq.client.lcmq;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret message bodies: AES (ECB, PKCS5 padding) under a 128-bit key, the first 16 bytes of the
 * SHA-256 digest of the client's secret (UTF-8), sent as hex text.
 */
public class SecretUtil {

	/**
	 * Hex text, two digits a byte in either case, as bytes; null for an empty text.
	 */
	public static byte[] parseHexStr2Byte(String hexStr) {
		if (hexStr.length() < 1) {
			return null;
		}
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}


	public static byte[] decrypt(byte[] content, String password) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher.doFinal(content);
	}
}
