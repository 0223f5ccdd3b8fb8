/*
 * Encrypts and decrypts short strings with one AES key built once at class load. encrypt turns the
 * UTF-8 bytes into cipher bytes and then URL-safe Base64; decrypt reverses both steps. run does
 * the cipher work for both modes.
 */
package ru.normevel.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short texts (a stored password, a request parameter): AES of the UTF-8
 * text, as URL-safe Base64. null stays null.
 */
public class CipherHelper {
	/**
	 * Built by makeKey during class initialization, so a failure there makes the class unusable.
	 */
	private static final SecretKeySpec KEY = makeKey();

	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		return Base64.getUrlEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		// Text not produced by encrypt fails: invalid Base64 throws IllegalArgumentException from
		// the decoder, and a bad block or padding surfaces as IllegalStateException from run.
		return new String(run(Cipher.DECRYPT_MODE, Base64.getUrlDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SecretKeySpec makeKey() {
		try {
			// The key depends only on the class's fully qualified name, so every run derives the
			// same key and text encrypted earlier still decrypts. The SHA-256 digest is cut to 16
			// bytes, an AES-128 key.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(CipherHelper.class.getName().getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
