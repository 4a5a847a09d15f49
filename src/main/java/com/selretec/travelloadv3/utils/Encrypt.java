/*
 * Produces salted MD5 hex strings and checks text against them. encryptString hashes the text with
 * a random two-character salt in front, keeps the first 30 hex digits and appends the salt, 32
 * characters in all. validateEncryption takes the salt from the end and repeats the hash.
 */
package com.selretec.travelloadv3.utils;

import java.security.MessageDigest;

public class Encrypt {

	private static final String TAG = "travelload.Encrypt";

	public static String padZeros(String number, int length) {
		while (number.length() < length) {
			number = "0" + number;
		}
		return number;
	}

	public static String md5(String raw) {
		try {

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(raw.getBytes("UTF-8"));
			byte[] result = md5.digest();

			StringBuffer hexString = new StringBuffer();
			for (byte b : result) {
				// b & 0xFF turns a byte such as -16 into 240, and padding keeps every byte at two
				// digits, as in "0a".
				hexString.append(padZeros(Integer.toHexString(b & 0xFF), 2));
			}
			return hexString.toString();
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
	}

	public static String encryptString(String plain) {
		StringBuffer checksum = new StringBuffer();
		for (int i = 0; i < 10; i++)
			checksum.append(Math.random());
		String salt = md5(checksum.toString()).substring(0, 2);
		return md5(salt + plain).substring(0, 30) + salt;
	}

	public static boolean validateEncryption(String plain, String encrypted) {
		if (plain != null && encrypted != null && encrypted.length() == 32) {
			String salt = encrypted.substring(30);
			String pass = md5(salt + plain).substring(0, 30);
			String pass2 = encrypted.substring(0, 30);
			return pass.equals(pass2);
		} else
			return false;
	}
}
