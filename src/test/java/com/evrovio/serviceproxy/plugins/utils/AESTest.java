/*
 * Checks that AES.decrypt reads a key file holding a Base64 key with a trailing newline, and
 * decodes a Base64 AES/ECB/PKCS5Padding ciphertext back to UTF-8 text, for both 128-bit and
 * 256-bit keys.
 */
package com.evrovio.serviceproxy.plugins.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class AESTest {

  /** A value encrypted with the key of a key file (Base64, ending with a newline) decrypts to the text. */
  @Test
  public void decryptsWithTheKeyOfTheKeyFile() throws Exception {
    for (int bits : new int[] {128, 256}) {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(bits);
      SecretKey key = generator.generateKey();
      File keyFile = File.createTempFile("aes", ".key");
      keyFile.deleteOnExit();
      // The trailing newline is part of the file format under test, so the reader must trim it
      // before Base64 decoding.
      Files.write(keyFile.toPath(), (Base64.getEncoder().encodeToString(key.getEncoded()) + "\n").getBytes(StandardCharsets.US_ASCII));
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // The non-ASCII letters make the check fail unless the decrypted bytes are read as UTF-8.
      String text = "smtp.user@example.test pässwörd";
      String value = Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
      assertEquals(text, AES.decrypt(value, keyFile.getPath()));
    }
  }
}
