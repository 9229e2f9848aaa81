package com.bellatix.android.other;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a key made from the SHA-256 of the given key text and a random IV in front of the
 * cipher text, all in Base64. The checked form starts the plain text with a hash of the text and
 * its path, so a wrong password or another path is found out.
 */
public class Encryption {

	private static final int CHECK_LENGTH = 32;

	public static String encrypt(String text, String key) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Throws when the text can't be decrypted with this key. */
	public static String decrypt(String encrypted, String key) {
		try {
			byte[] data = Base64.getDecoder().decode(encrypted);
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(data, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't decrypt", e);
		}
	}

	public static String sha512Hex(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A hash of the text that only the holder of the password can make, for one version. */
	public static String hashedKey(String text, String password, int version) {
		return sha512Hex(version + "\n" + sha512Hex(password) + "\n" + text);
	}

	public static String encryptChecked(String text, String password, String path) {
		return encrypt(check(text, path) + text, password);
	}

	/** Throws when the password or the path is wrong. */
	public static String decryptVerified(String encrypted, String password, String path) {
		String plain = decrypt(encrypted, password);
		String text = plain.substring(Math.min(CHECK_LENGTH, plain.length()));
		if (!plain.startsWith(check(text, path)))
			throw new IllegalArgumentException("Wrong password");
		return text;
	}

	private static String check(String text, String path) {
		return sha512Hex(path + "\n" + text).substring(0, CHECK_LENGTH);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
