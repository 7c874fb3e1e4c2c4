package net.lanlanor.newgp.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Stored ids: AES with a key made from the key string (MD5), written as uppercase hex.
 */
public class CryptoUtil {

	private static Cipher cipher(String key, int mode) throws Exception {
		byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"));
		return c;
	}

	public static String encrypt(String key, String text) throws Exception {
		return Hex.encodeHexString(cipher(key, Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), false);
	}

	public static String decrypt(String key, String hex) throws Exception {
		return new String(cipher(key, Cipher.DECRYPT_MODE).doFinal(Hex.decodeHex(hex)), StandardCharsets.UTF_8);
	}

	/** The server address stored (encrypted) as user_id, ending with "/" for endpoint names. */
	public static String buildServerUrl(String key, String storedUserId) throws Exception {
		String url = decrypt(key, storedUserId);
		return url.endsWith("/") ? url : url + "/";
	}
}
