package com.evrovio.serviceproxy.plugins.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class. Decrypts configuration values (such as SMTP credentials) that are
 * stored AES-encrypted.
 * The key file holds the AES key (16, 24 or 32 bytes) in Base64. An encrypted value is
 * the Base64 of the AES/ECB/PKCS5Padding ciphertext of the UTF-8 text, as made by e.g.
 * <code>printf %s 'text' | openssl enc -aes-128-ecb -K "$(base64 -d keyfile | xxd -p)" | base64</code>.
 *
 */
public class AES {

	/**
	 * @param value Base64 of the ciphertext
	 * @param keyFile Path of the key file
	 * @return The plain text
	 * @throws IOException if the key file cannot be read
	 * @throws GeneralSecurityException if the key or the value does not fit, e.g. a wrong key
	 */
	public static String decrypt(String value, String keyFile) throws IOException, GeneralSecurityException {
		String keyText = new String(Files.readAllBytes(Paths.get(keyFile)), StandardCharsets.US_ASCII).trim();
		SecretKeySpec key = new SecretKeySpec(Base64.getDecoder().decode(keyText), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(value.trim()));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
