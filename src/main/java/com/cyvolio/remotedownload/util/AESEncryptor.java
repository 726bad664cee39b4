/*
 * Encrypts and decrypts text under a key derived from a seed string and exchanges the ciphertext
 * as lowercase hexadecimal. Both directions must use the same seed.
 */
package com.cyvolio.remotedownload.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密：密钥由种子的 SHA-256 摘要生成，密文以十六进制文字保存
 */
public class AESEncryptor {

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] result = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder(result.length * 2);
		for (byte b : result) {
			// Two hex digits per byte make the result twice the ciphertext length. For example, 5
			// bytes of UTF-8 pad to one 16-byte block, giving 32 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		// Reads the input as hex pairs. An odd trailing character is ignored, and a pair that is
		// not hex throws NumberFormatException.
		byte[] data = new byte[encrypted.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(data), "UTF-8");
	}

	private static Cipher cipher(int mode, String seed) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Uses the first 16 of the 32 digest bytes, which makes an AES-128 key.
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}
}
