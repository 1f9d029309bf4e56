package com.kk.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class HashUtils {

  /** Returns the hex SHA-1 digest of the file at path, or an empty string on failure. */
  static String fileSha1(String path) {
    String result = "";
    try {
      MessageDigest md = MessageDigest.getInstance("SHA1");
      md.reset();
      byte[] sha1 = digestFile(md, path);
      if (sha1 != null) {
        result = toHex(sha1);
      }
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return result;
  }

  /** Returns the hex SHA-1 digest of the given bytes. */
  public static String sha1(byte[] data) {
    try {
      return toHex(digest(data, "SHA1"));
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      throw new RuntimeException("get sha1 err for byte array");
    }
  }

  /** Returns the digest of the given bytes with the named algorithm. */
  static byte[] digest(byte[] data, String digestName) throws NoSuchAlgorithmException {
    MessageDigest digester = MessageDigest.getInstance(digestName);
    digester.reset();
    digester.update(data);
    return digester.digest();
  }

  /** Returns a message digest for a file using the given {@code digest}. */
  private static byte[] digestFile(MessageDigest digest, String path) {
    byte[] result = null;
    File f = new File(path);
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] buffer = new byte[32 * 1024];
      for (int c; (c = in.read(buffer)) != -1; ) {
        digest.update(buffer, 0, c);
      }
      result = digest.digest();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  private static String toHex(byte[] bytes) {
    // Two hex characters per byte.
    StringBuffer hash = new StringBuffer(bytes.length << 1);
    for (int i = 0; i < bytes.length; i++) {
      // The mask keeps negative bytes from sign-extending: byte -1 gives "ff", not "ffffffff".
      String s = Integer.toHexString(bytes[i] & 0xff);
      // Pads single digits so every byte is two characters: 0x0a gives "0a".
      if (s.length() == 1) {
        s = "0" + s;
      }
      hash.append(s);
    }
    return hash.toString().toLowerCase();
  }

}
