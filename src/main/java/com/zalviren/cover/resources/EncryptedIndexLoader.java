/*
 * Locates a bundled index resource on the classpath and returns a stream that decrypts it with AES
 * in CBC mode with PKCS5 padding. openIndex finds the resource and hands it to decrypt, which
 * builds the cipher from the static key and an IV sized to the cipher block; callers own the
 * returned stream and must close it.
 */
package com.zalviren.cover.resources;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.ResourceExtractionMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.annotation.WillNotClose;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedIndexLoader {

  // 16-byte AES key; the real key bytes must be supplied here
  private static final byte[] aesKey = new byte[16];

  @WillNotClose
  public static InputStream openIndex() {
    String indexName = "/com/diffblue/cover/index/BA0C679893AA6E74D47EDD6FA0886B42";
    InputStream rawStream = EncryptedIndexLoader.class.getResourceAsStream(indexName);
    if (rawStream == null) {
      // We couldn't find the specified index in the internal resources
      throw new BaseException(new ResourceExtractionMessage(indexName));
    }
    // Decryption is lazy: bytes are deciphered only as the returned stream is read, so bad data
    // shows up on reads, not here.
    return decrypt(rawStream);
  }

  @WillNotClose
  private static InputStream decrypt(InputStream stream) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      // The IV length follows the cipher's block size, which is 16 bytes for AES.
      byte[] ivBytes = new byte[cipher.getBlockSize()];
      IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
      Key decryptionKey = new SecretKeySpec(aesKey, "AES");
      cipher.init(Cipher.DECRYPT_MODE, decryptionKey, ivSpec);
      return new CipherInputStream(stream, cipher);
    } catch (GeneralSecurityException ex) {
      // Checked errors from cipher lookup or init are rethrown unchecked, since openIndex declares
      // none.
      throw new BaseException(new UnexpectedMessage("Failed to decode obfuscated resource", ex));
    }
  }
}
