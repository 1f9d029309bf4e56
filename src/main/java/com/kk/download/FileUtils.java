/*
 * Static helpers for the download code: a connectivity check, MD5 hex digests of byte arrays and
 * files, file naming, deletion, copying, random-access opening and quiet closing. Helpers that
 * take a Context catch the exceptions they expect and report them through EventReporter's
 * versioned error event. Callers of those helpers then see null, false or a default result instead
 * of an exception.
 */
package com.kk.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipFile;

public class FileUtils {
     /**
      * Returns true only when a ConnectivityManager exists, reports an active network, and that
      * network is connected. A missing service, no active network or any exception gives false; an
      * exception is also reported as an error event.
      */
     public static boolean isNetworkAvailable(Context context) {
          boolean connected = false;

          try {
               ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
               if(manager == null) {
                    return false;
               } else {
                    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                    if(networkInfo == null) {
                         return false;
                    } else {
                         connected = networkInfo.isConnected();
                         return connected;
                    }
               }
          } catch (Exception e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               EventReporter.trackVersionedEvent(context, element.getFileName() + ":" + element.getLineNumber(), e.toString(), StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
               return connected;
          }
     }

     /**
      * Returns the 32-character lowercase hex MD5 of data, or null if the MD5 algorithm is
      * unavailable. Each byte becomes two digits, high nibble first. For the byte 0xAB, the
      * sign-extended int shifted right by 4 and masked with 15 gives 10, so "a", and masking the
      * low nibble gives 11, so "b".
      */
     public static String md5Hex(Context context, byte[] data) {
          char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

          try {
               MessageDigest digest = MessageDigest.getInstance("MD5");
               digest.update(data);
               byte[] hash = digest.digest();
               char[] hex = new char[32];
               // index walks the 16 hash bytes while pos advances by two output characters per
               // byte.
               int index = 0;
               int pos = 0;

               while(true) {
                    if(index >= 16) {
                         return new String(hex);
                    }

                    byte value = hash[index];
                    int next = pos + 1;
                    hex[pos] = hexDigits[value >>> 4 & 15];
                    pos = next + 1;
                    hex[next] = hexDigits[value & 15];
                    ++index;
               }
          } catch (NoSuchAlgorithmException e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               EventReporter.trackVersionedEvent(context, element.getFileName() + ":" + element.getLineNumber(), e.toString(), StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
               return null;
          }
     }

     /**
      * Uses the same hex encoding as md5Hex, over the file's contents read in 32 KiB chunks.
      * Returns null, after reporting the error, if the file cannot be opened or read. Callers test
      * the result with TextUtils.isEmpty, which treats null as empty, so an unreadable file counts
      * as a mismatch.
      */
     public static String fileMd5(Context context, String path) {
          char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

          // try-with-resources closes the stream on both the return path and the exception path.
          try (FileInputStream input = new FileInputStream(path)) {
               MessageDigest digest = MessageDigest.getInstance("MD5");
               byte[] buffer = new byte[32768];

               while(true) {
                    int read = input.read(buffer, 0, buffer.length);
                    if(read == -1) {
                         byte[] hash = digest.digest();
                         char[] hex = new char[32];
                         int index = 0;

                         int pos;
                         for(pos = 0; index < 16; ++index) {
                              byte value = hash[index];
                              int next = pos + 1;
                              hex[pos] = hexDigits[value >>> 4 & 15];
                              pos = next + 1;
                              hex[next] = hexDigits[value & 15];
                         }

                         return new String(hex);
                    }

                    digest.update(buffer, 0, read);
               }
          } catch (Exception e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               EventReporter.trackVersionedEvent(context, element.getFileName() + ":" + element.getLineNumber(), e.toString(), StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
               return null;
          }
     }

     /**
      * Deletes a file, or a directory after its contents, and returns true when nothing existed at
      * the path. For a directory, the result is that of deleting the directory itself, which fails
      * if any child could not be removed.
      */
     public static boolean deleteRecursively(File file) {
          if(file.exists()) {
               if(file.isFile()) {
                    return file.delete();
               } else {
                    File[] files = file.listFiles();
                    if(files != null) {
                         for(int index = 0; index < files.length; ++index) {
                              if(files[index].isDirectory()) {
                                   deleteRecursively(files[index]);
                              } else {
                                   files[index].delete();
                              }
                         }

                         return file.delete();
                    }
               }
          }

          return true;
     }

     /**
      * Returns the text after the last '/', or the whole string if there is none: "a/b/pkg.zip"
      * gives "pkg.zip", and any query string stays attached.
      */
     public static String getFileName(String path) {
          return path.substring(path.lastIndexOf("/") + 1, path.length());
     }

     /**
      * Opens path in "rw" mode, creating it if absent, and positions it at offset so that a
      * resumed download writes from there. Returns null, after reporting the error, if opening or
      * seeking fails. Seeking past the end is allowed, and later writes extend the file.
      */
     public static RandomAccessFile openRandomAccess(Context context, String path, long offset) {
          RandomAccessFile result = null;

          try {
               RandomAccessFile file = new RandomAccessFile(new File(path), "rw");
               file.seek(offset);
               result = file;
          } catch (FileNotFoundException e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               EventReporter.trackVersionedEvent(context, element.getFileName() + ":" + element.getLineNumber(), e.toString(), StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
          } catch (IOException e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               EventReporter.trackVersionedEvent(context, element.getFileName() + ":" + element.getLineNumber(), e.toString(), StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
          }

          return result;
     }

     /**
      * Copies source to destination through 32 KiB buffered streams, truncating destination.
      * Returns false after reporting any error, and the resources close in reverse order either
      * way.
      */
     public static boolean copyFile(Context context, File source, File destination) {
          try (FileInputStream fileInput = new FileInputStream(source);
               BufferedInputStream input = new BufferedInputStream(fileInput);
               FileOutputStream fileOutput = new FileOutputStream(destination);
               BufferedOutputStream output = new BufferedOutputStream(fileOutput)) {
               byte[] buffer = new byte[32768];

               int read;
               while((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
               }

               output.flush();
               return true;
          } catch (Exception e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               String location = element.getFileName() + ":" + element.getLineNumber();
               String message = e.toString();
               EventReporter.trackVersionedEvent(context, location, message, StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
               return false;
          }
     }

     /**
      * Closes anything non-null and ignores the IOException, for finally blocks where the stream
      * may already be closed or never opened.
      */
     public static void closeQuietly(Closeable closeable) {
          if(closeable != null) {
               try {
                    closeable.close();
               } catch (IOException e) {
               }
          }
     }

     // ZipFile is a Closeable only from API 19 on
     public static void closeQuietly(ZipFile zipFile) {
          // Lets finally blocks pass a ZipFile that may be null or already closed.
          if(zipFile != null) {
               try {
                    zipFile.close();
               } catch (IOException e) {
               }
          }
     }
}
