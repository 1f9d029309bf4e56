/*
 * Checks for a newer version of one resource on a worker thread and installs it in one of two
 * ways: by applying a downloaded delta patch to the existing file, or by downloading and unpacking
 * a full zip package. doInBackground picks the route, and dispatchDownload and downloadPackage
 * fetch the archive and check its MD5. extractAndPatch or extractZip then produce info.tempPath,
 * which is renamed onto info.targetPath. The shared DownloadInfo carries the resume offset
 * (downloadedBytes) and the cancelled flag that the transfer loops poll. Progress runs 0–90 while
 * bytes arrive and 90–100 while a full package is unpacked, and outcomes reach the listener and
 * the analytics events.
 */
package com.kk.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadTask2 extends AsyncTask {
     /**
      * Copy buffer of 32 KiB, used for network reads and zip extraction alike.
      */
     private static final int BUFFER_SIZE = 32768;
     private static final int RESULT_NONE = 0;
     private static final int RESULT_SUCCESS = 1;
     private static final int RESULT_ABORTED = 2;
     private static final int RESULT_FAILED = 3;
     /**
      * The two weights split the 0–100 progress scale: downloads report up to 90, and full-package
      * extraction adds up to 10 more.
      */
     private static final int DOWNLOAD_PROGRESS_WEIGHT = 90;
     private static final int PATCH_PROGRESS_WEIGHT = 10;
     /**
      * Limits requests, not redirects: the first request counts too, so a chain longer than 19
      * redirects ends on a 30x code and the download fails.
      */
     private static final int MAX_REDIRECTS = 20;
     private DownloadInfo info;
     private Context context;
     private ResourceManager.ResourceListener listener;
     
     /**
      * Mutable state for one resource download, shared between the caller and this task;
      * downloadedBytes and cancelled are written and read while the transfer runs.
      */
     public static class DownloadInfo {
          public String url;
          public String name;
          public String version;
          public int versionCode;
          public int type;
          /**
           * saveDir is joined to file names by plain string concatenation, so it has to end with a
           * path separator.
           */
          public String saveDir;
          /**
           * tempPath receives the unpacked or patched result before it is renamed onto targetPath;
           * targetPath is also the old file that a patch is applied to.
           */
          public String tempPath;
          public String targetPath;
          /**
           * Absolute byte count written so far, including any resume offset; downloadPackage reads
           * it to decide where to resume, and the loops update it after each chunk.
           */
          public int downloadedBytes;
          /**
           * Polled between chunks by both download loops; once it is true they stop with
           * RESULT_ABORTED and the listener gets onCancel.
           */
          public boolean cancelled;
          public Object tag;
          public ResourceManager.ResourceListener listener;
     }

     /**
      * Only stores its arguments; no work starts until AsyncTask runs doInBackground.
      */
     public DownloadTask2(Context context, DownloadInfo info, ResourceManager.ResourceListener listener) {
          this.context = context;
          this.listener = listener;
          this.info = info;
     }

     /**
      * Runs on the AsyncTask worker thread, so every listener call made here and in the helpers
      * below happens off the main thread. The update query runs first. A null result or an empty
      * resName means there is nothing to fetch, which is reported as onSuccess followed by
      * onFinish(false). Returns null in every case, so results travel only through the listener.
      */
     @Override
     protected Object doInBackground(Object[] params) {
          UpdateQuery.UpdateInfo update = UpdateQuery.query(this.context, this.info.url, this.info.name, this.info.version, this.info.versionCode, this.info.type);
          if(update == null || TextUtils.isEmpty(update.resName)) {
               this.listener.onSuccess(this.info, update);
               this.listener.onFinish(this.info, false);
          } else {
               // Both download helpers write into saveDir, so it is created before either route
               // runs; a failed mkdirs shows up later when the output file cannot be opened and
               // the transfer returns RESULT_FAILED.
               File saveDir = new File(this.info.saveDir);
               if(!saveDir.exists()) {
                    saveDir.mkdirs();
               }

               this.listener.onSuccess(this.info, update);
               // The target file doubles as the patch source: without an existing file there is
               // nothing to patch, so the full package is fetched instead.
               File target = new File(this.info.targetPath);
               // Use the incremental patch when the patcher is ready and an old file is present
               if(DeltaPatcher.isInitialized() && !TextUtils.isEmpty(update.patchUrl) && target.exists()) {
                    this.dispatchDownload(update.patchUrl, update.sourceMd5, update.patchMd5);
               } else {
                    this.downloadPackage(update.downloadUrl, update.size, update.md5);
               }
          }

          return null;
     }

     /**
      * Patch route: downloads the patch archive into saveDir and checks its MD5 against patchMd5.
      * It then unpacks and applies the patch, checks the patched output in tempPath against the
      * value passed as resultMd5, and renames it onto targetPath. Example: with saveDir "d/", a
      * patch URL ending in "p.zip" is stored at "d/p.zip".
      */
     private void dispatchDownload(String patchUrl, String resultMd5, String patchMd5) {
          String fileName = FileUtils.getFileName(patchUrl);
          String patchPath = this.info.saveDir + fileName;
          boolean success;
          int result = this.downloadPatch(patchUrl, patchPath);
          // A transfer that reports success still counts as failed if the file is missing, hashes
          // to null or empty, or differs from patchMd5 ignoring case; the bad file is removed so
          // that it is not reused.
          if(result == RESULT_SUCCESS) {
               File patchFile = new File(patchPath);
               String fileMd5 = "";
               if(patchFile.exists()) {
                    fileMd5 = FileUtils.fileMd5(this.context, patchPath);
               }

               if(TextUtils.isEmpty(fileMd5) || !fileMd5.equalsIgnoreCase(patchMd5)) {
                    patchFile.delete();
                    result = RESULT_FAILED;
               }
          }

          switch(result) {
               case RESULT_SUCCESS:
                    // If extraction or patching fails, the hash check is skipped and success stays
                    // false; the patch archive is still deleted and onFinish(false) is reported.
                    success = this.extractAndPatch(patchPath);
                    if(success) {
                         String tempMd5 = FileUtils.fileMd5(this.context, this.info.tempPath);
                         if(!TextUtils.isEmpty(tempMd5) && tempMd5.equalsIgnoreCase(resultMd5)) {
                              File tempFile = new File(this.info.tempPath);
                              File targetFile = new File(this.info.targetPath);
                              // The old target is deleted first because File.renameTo behaves
                              // differently across platforms when the destination exists;
                              // onFailure is invoked before that deletion.
                              if(targetFile.exists()) {
                                   this.listener.onFailure(this.info);
                                   FileUtils.deleteRecursively(targetFile);
                              }

                              // The overall result is the rename's result, so a failed rename
                              // reports onFinish(false) even though tempPath holds a verified
                              // file.
                              success = tempFile.renameTo(targetFile);
                         } else {
                              success = false;
                         }
                    }

                    (new File(patchPath)).delete();
                    this.listener.onFinish(this.info, success);
                    EventReporter.trackEventParam(this.context, StatKeys.DOWNLOAD_PACKAGE_RESULT_EVENT, StatKeys.DOWNLOAD_PACKAGE_KEY, String.valueOf(success));
                    break;
               // Cancellation produces only onCancel: there is no onFinish and no result event,
               // and the partial patch file stays in saveDir.
               case RESULT_ABORTED:
                    this.listener.onCancel(this.info);
                    break;
               case RESULT_FAILED:
                    this.listener.onFinish(this.info, false);
                    EventReporter.trackEventParam(this.context, StatKeys.DOWNLOAD_PACKAGE_RESULT_EVENT, StatKeys.DOWNLOAD_PACKAGE_KEY, "false");
                    break;
               default:
                    break;
          }

     }

     /**
      * Full-package route: fetches the zip named by the URL's last path segment into saveDir,
      * resuming where possible, and checks its MD5. It then extracts the zip into tempPath and
      * renames that onto targetPath. The zip is deleted after extraction whether or not extraction
      * succeeded.
      */
     private void downloadPackage(String url, int size, String md5) {
          String fileName = FileUtils.getFileName(url);
          String filePath = this.info.saveDir + fileName;
          File file = new File(filePath);
          long length;
          if(file.exists()) {
               length = file.length();
          } else {
               length = 0L;
          }

          int downloaded = this.info.downloadedBytes;
          int result;
          // Resume from the recorded offset when the partial file is at least that long
          if(downloaded > 0 && length >= downloaded) {
               // Example: downloadedBytes 4000 with a 5000-byte file and size 5000 counts as
               // finished without any request. With size 8000 the transfer resumes at byte 4000,
               // not 5000, and rewrites bytes 4000–4999 in place. A downloadedBytes of 0, or a
               // file shorter than it, restarts from byte 0.
               if(length == size) {
                    result = RESULT_SUCCESS;
               } else {
                    result = this.downloadWithResume(url, filePath, downloaded);
               }
          } else {
               result = this.downloadWithResume(url, filePath, 0L);
          }

          // Files that are missing, cannot be hashed or do not match are deleted and turned into
          // RESULT_FAILED; a later attempt then finds no file and restarts from byte 0.
          if(result == RESULT_SUCCESS) {
               String fileMd5 = "";
               if(file.exists()) {
                    fileMd5 = FileUtils.fileMd5(this.context, filePath);
               }

               if(TextUtils.isEmpty(fileMd5) || !fileMd5.equalsIgnoreCase(md5)) {
                    file.delete();
                    result = RESULT_FAILED;
               }
          }

          switch(result) {
               case RESULT_SUCCESS:
                    boolean success = this.extractZip(filePath, this.info.tempPath);
                    file.delete();
                    if(success) {
                         File tempFile = new File(this.info.tempPath);
                         File targetFile = new File(this.info.targetPath);
                         // As in dispatchDownload, the existing target is removed before the
                         // rename, and onFailure is invoked first.
                         if(targetFile.exists()) {
                              this.listener.onFailure(this.info);
                              FileUtils.deleteRecursively(targetFile);
                         }

                         success = tempFile.renameTo(targetFile);
                    }

                    this.listener.onFinish(this.info, success);
                    EventReporter.trackEventParam(this.context, StatKeys.DOWNLOAD_PACKAGE_RESULT_EVENT, StatKeys.DOWNLOAD_PACKAGE_KEY, String.valueOf(success));
                    break;
               // An aborted download keeps the partial file and downloadedBytes, which is what
               // lets a later run resume.
               case RESULT_ABORTED:
                    this.listener.onCancel(this.info);
                    break;
               case RESULT_FAILED:
                    this.listener.onFinish(this.info, false);
                    EventReporter.trackEventParam(this.context, StatKeys.DOWNLOAD_PACKAGE_RESULT_EVENT, StatKeys.DOWNLOAD_PACKAGE_KEY, "false");
                    break;
               default:
                    break;
          }

     }

     /**
      * Downloads url into path, starting at byte offset when offset is positive, and returns one
      * of the RESULT_ codes. It follows redirects itself, accepts only 200 or 206, and counts
      * success only when the bytes written reach the reported length plus offset. Any exception,
      * including a write through a null RandomAccessFile from openRandomAccess, is reported as an
      * error event and returns RESULT_FAILED; the finally block closes whatever is still open.
      */
     private int downloadWithResume(String url, String path, long offset) {
          HttpURLConnection connection = null;
          InputStream input = null;
          FileOutputStream output = null;
          RandomAccessFile randomFile = null;
          try {
               int requests = 0;
               int responseCode;

               // Follow 301/302 redirects by hand, at most MAX_REDIRECTS requests
               do {
                    // Each redirect opens a new connection, so the previous one is released first.
                    if(connection != null) {
                         connection.disconnect();
                    }

                    URL target = new URL(url);
                    connection = (HttpURLConnection)target.openConnection();
                    connection.setRequestProperty("Host", target.getHost());
                    connection.setRequestMethod("GET");
                    if(offset > 0L) {
                         // Asks for everything from offset to the end of the file; the header is
                         // re-sent on every redirect hop.
                         connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    }

                    connection.setConnectTimeout(30000);
                    // Automatic redirects are off so that each 301/302 hop counts against
                    // MAX_REDIRECTS and its Location can be reported.
                    connection.setInstanceFollowRedirects(false);
                    responseCode = connection.getResponseCode();
                    // url is overwritten with Location after every response; this only matters for
                    // a redirect, because any other code ends the loop.
                    url = connection.getHeaderField("Location");
                    requests = requests + 1;
                    if(responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                         EventReporter.trackEventParam(this.context, StatKeys.DOWNLOAD_PACKAGE_30X_EVENT, StatKeys.DOWNLOAD_LOCATION_URL_KEY, url);
                    }
               } while(requests < MAX_REDIRECTS && (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP));

               EventReporter.trackEventParam(this.context, StatKeys.DOWNLOAD_PACKAGE_REQUEST_EVENT, StatKeys.DOWNLOAD_REQUEST_KEY, String.valueOf(responseCode));
               // Any other status, including a 30x still left after MAX_REDIRECTS requests, fails
               // without touching the file.
               if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    return RESULT_FAILED;
               }

               // A server that ignores Range sends the whole file: write it from the start
               if(responseCode == HttpURLConnection.HTTP_OK) {
                    offset = 0L;
               }

               input = connection.getInputStream();
               // A fresh download truncates path through FileOutputStream; a resumed one writes
               // through a RandomAccessFile already positioned at offset, which keeps the earlier
               // bytes.
               if(offset == 0L) {
                    output = new FileOutputStream(path);
                    randomFile = null;
               } else {
                    randomFile = FileUtils.openRandomAccess(this.context, path, offset);
                    output = null;
               }

               byte[] buffer = new byte[BUFFER_SIZE];
               // For a 206 reply the length is that of the remaining range, which is why the
               // expected total below is contentLength + offset; a length of -1 or 0 fails without
               // reading.
               int contentLength = connection.getContentLength();
               int result;
               if(contentLength > 0) {
                    long total = offset;
                    // Starts as failed, so a stream that ends before total reaches the expected
                    // size returns RESULT_FAILED.
                    result = RESULT_FAILED;
                    while(true) {
                         int read = input.read(buffer);
                         if(read == -1) {
                              break;
                         }

                         // Checked before writing, so a chunk read after cancellation is dropped.
                         if(this.info.cancelled) {
                              result = RESULT_ABORTED;
                              break;
                         }

                         if(offset == 0L) {
                              output.write(buffer, 0, read);
                         } else {
                              randomFile.write(buffer, 0, read);
                         }

                         total += read;
                         // Example: with offset 1000, a 206 reply with contentLength 3000 succeeds
                         // when total reaches 4000; after 2500 bytes the progress is 90 * 2500 /
                         // 4000 = 56.
                         if(total == contentLength + offset) {
                              result = RESULT_SUCCESS;
                         }

                         if(!this.info.cancelled) {
                              int progress = (int)(DOWNLOAD_PROGRESS_WEIGHT * total / (contentLength + offset));
                              // downloadedBytes follows the absolute position in the file, offset
                              // included, so a later resume starts after the last written chunk.
                              this.info.downloadedBytes = (int)total;
                              this.listener.onProgress(this.info, progress);
                         } else {
                              // A cancellation seen after a write marks the result as aborted; the
                              // next pass then breaks at the check above, or the loop ends if the
                              // stream is exhausted.
                              result = RESULT_ABORTED;
                         }
                    }
               } else {
                    result = RESULT_FAILED;
               }

               // Only one of output and randomFile was opened, chosen by the same offset test as
               // above.
               if(offset == 0L) {
                    output.flush();
                    output.close();
               } else {
                    randomFile.close();
               }

               input.close();
               return result;
          } catch (Exception e) {
               // Element 0 of a new Throwable's stack trace is this line in this method, so the
               // error event records where the exception was caught, together with the exception
               // text.
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               String location = element.getFileName() + ":" + element.getLineNumber();
               String message = e.toString();
               EventReporter.trackVersionedEvent(this.context, location, message, StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
               return RESULT_FAILED;
          } finally {
               FileUtils.closeQuietly(input);
               FileUtils.closeQuietly(output);
               FileUtils.closeQuietly(randomFile);
               if(connection != null) {
                    connection.disconnect();
               }
          }
     }

     /**
      * Downloads a patch archive from url into path, always from the start and never sending
      * Range. It uses the same redirect handling, status check, length check, cancellation and
      * progress rules as downloadWithResume. Progress runs 0–90 over contentLength alone, and
      * downloadedBytes is overwritten with the patch's byte count.
      */
     private int downloadPatch(String url, String path) {
          HttpURLConnection connection = null;
          InputStream input = null;
          FileOutputStream output = null;
          try {
               int requests = 0;
               int responseCode;

               // Follow 301/302 redirects by hand, at most MAX_REDIRECTS requests
               do {
                    if(connection != null) {
                         connection.disconnect();
                    }

                    URL target = new URL(url);
                    connection = (HttpURLConnection)target.openConnection();
                    connection.setRequestProperty("Host", target.getHost());
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(30000);
                    connection.setInstanceFollowRedirects(false);
                    responseCode = connection.getResponseCode();
                    url = connection.getHeaderField("Location");
                    requests = requests + 1;
                    if(responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                         EventReporter.trackEventParam(this.context, StatKeys.DOWNLOAD_PATCH_30X_EVENT, StatKeys.DOWNLOAD_LOCATION_URL_KEY, url);
                    }
               } while(requests < MAX_REDIRECTS && (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP));

               EventReporter.trackEventParam(this.context, StatKeys.DOWNLOAD_PATCH_REQUEST_EVENT, StatKeys.DOWNLOAD_REQUEST_KEY, String.valueOf(responseCode));
               if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    return RESULT_FAILED;
               }

               input = connection.getInputStream();
               // Always truncates path, so an interrupted patch download is never resumed.
               output = new FileOutputStream(path);
               byte[] buffer = new byte[BUFFER_SIZE];
               long total = 0L;
               int contentLength = connection.getContentLength();
               int result;
               int read;
               if(contentLength > 0) {
                    result = RESULT_FAILED;
                    while((read = input.read(buffer)) != -1) {
                         if(this.info.cancelled) {
                              result = RESULT_ABORTED;
                              break;
                         }

                         output.write(buffer, 0, read);
                         total += read;
                         if(total == contentLength) {
                              result = RESULT_SUCCESS;
                         }

                         // continue skips the progress call; the next pass reads once more and
                         // then breaks at the check above.
                         if(info.cancelled) {
                              result = RESULT_ABORTED;
                              continue;
                         }

                         // Example: after 600 of 2000 bytes, the progress is 90 * 600 / 2000 = 27.
                         int progress = (int)(DOWNLOAD_PROGRESS_WEIGHT * total / contentLength);
                         this.info.downloadedBytes = (int)total;
                         this.listener.onProgress(this.info, progress);
                    }
               } else {
                    result = RESULT_FAILED;
               }

               output.flush();
               output.close();
               input.close();
               return result;
          } catch (Exception e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               String location = element.getFileName() + ":" + element.getLineNumber();
               String message = e.toString();
               EventReporter.trackVersionedEvent(this.context, location, message, StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
               return RESULT_FAILED;
          } finally {
               FileUtils.closeQuietly(input);
               FileUtils.closeQuietly(output);
               if(connection != null) {
                    connection.disconnect();
               }
          }
     }

     /**
      * Writes the file entries of the zip at zipPath to the file outputPath, deleting any existing
      * file there before each entry, and reports progress from 90 up to 100. Returns false, after
      * reporting an error event, if opening, reading or writing throws.
      */
     private boolean extractZip(String zipPath, String outputPath) {
          boolean success = true;
          ZipFile zipFile = null;
          OutputStream output = null;
          InputStream input = null;

          try {
               zipFile = new ZipFile(zipPath);
               // Entry sizes are summed before reading to give the denominator for progress; if
               // the sum is zero and an entry yields bytes, the long division below throws
               // ArithmeticException and the method returns false.
               long totalSize = this.totalEntrySize(zipFile);
               Enumeration<? extends ZipEntry> entries = zipFile.entries();
               long written = 0L;
               int lastProgress = 0;

               while(entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if(!entry.isDirectory()) {
                         File outputFile = new File(outputPath);
                         if(outputFile.exists()) {
                              outputFile.delete();
                         }

                         output = new BufferedOutputStream(new FileOutputStream(outputFile));
                         input = new BufferedInputStream(zipFile.getInputStream(entry));
                         byte[] buffer = new byte[BUFFER_SIZE];

                         int read;
                         while((read = input.read(buffer)) != -1) {
                              output.write(buffer, 0, read);
                              written += read;
                              // Extraction covers the last 10% after the 90% download share
                              int progress = (int)(PATCH_PROGRESS_WEIGHT * written / totalSize) + DOWNLOAD_PROGRESS_WEIGHT;
                              // Only increases are reported, so with accurate entry sizes
                              // extraction makes at most ten progress calls instead of one per
                              // buffer.
                              if(progress > lastProgress) {
                                   lastProgress = progress;
                                   this.listener.onProgress(this.info, progress);
                              }
                         }

                         // The streams are closed per entry so that the next entry can reopen
                         // outputPath; the finally block only covers an entry that threw partway
                         // through.
                         input.close();
                         output.flush();
                         output.close();
                    }
               }

               zipFile.close();
          } catch (Exception e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               String location = element.getFileName() + ":" + element.getLineNumber();
               String message = e.toString();
               EventReporter.trackVersionedEvent(this.context, location, message, StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
               success = false;
          } finally {
               FileUtils.closeQuietly(input);
               FileUtils.closeQuietly(output);
               FileUtils.closeQuietly(zipFile);
          }

          return success;
     }

     /**
      * Patch step: extracts the first file entry of the downloaded archive into saveDir, then
      * applies it with DeltaPatcher, which reads the old file at targetPath and writes the new one
      * to tempPath. Extraction errors return false before any patching. A return code of 0 counts
      * as patched; any other code, or an exception from the patcher, leaves patched false.
      */
     private boolean extractAndPatch(String zipPath) {
          boolean patched = false;
          String patchPath = "";
          ZipFile zipFile = null;
          OutputStream output = null;
          InputStream input = null;

          try {
               zipFile = new ZipFile(zipPath);
               Enumeration<? extends ZipEntry> entries = zipFile.entries();

               // Only the first file entry of the archive is the patch
               while(entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if(!entry.isDirectory()) {
                         // Entry names are resolved against saveDir and rejected if they would
                         // land outside it, for example "../x"; the IOException thrown here is
                         // caught below and the method returns false.
                         if(!isInsideDir(this.info.saveDir, entry.getName())) {
                              throw new IOException("Invalid zip entry name: " + entry.getName());
                         }

                         patchPath = this.info.saveDir + entry.getName();
                         File patchFile = new File(patchPath);
                         // An older file with the same name is removed first.
                         if(patchFile.exists()) {
                              patchFile.delete();
                         }

                         output = new BufferedOutputStream(new FileOutputStream(patchFile));
                         input = new BufferedInputStream(zipFile.getInputStream(entry));
                         byte[] buffer = new byte[BUFFER_SIZE];

                         int read;
                         while((read = input.read(buffer)) != -1) {
                              output.write(buffer, 0, read);
                         }

                         input.close();
                         output.flush();
                         output.close();
                         break;
                    }
               }

               zipFile.close();
          } catch (Exception e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               String location = element.getFileName() + ":" + element.getLineNumber();
               String message = e.toString();
               EventReporter.trackVersionedEvent(this.context, location, message, StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
               return false;
          } finally {
               FileUtils.closeQuietly(input);
               FileUtils.closeQuietly(output);
               FileUtils.closeQuietly(zipFile);
          }

          try {
               // Argument order is old file, patch file, output file; tempPath is what
               // dispatchDownload then hashes and renames.
               int patchResult = DeltaPatcher.applyPatch(this.info.targetPath, patchPath, this.info.tempPath);
               patched = patchResult == 0;
               EventReporter.trackEventParam(this.context, StatKeys.PATCH_RESULT_EVENT, StatKeys.PATCH_RESULT_KEY, String.valueOf(patchResult));
          } catch (Exception e) {
               StackTraceElement element = (new Throwable()).getStackTrace()[0];
               String location = element.getFileName() + ":" + element.getLineNumber();
               String message = e.toString();
               EventReporter.trackVersionedEvent(this.context, location, message, StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
          }

          (new File(patchPath)).delete();
          return patched;
     }

     /**
      * Makes both paths canonical, resolving ".." and symbolic links, and accepts name only if the
      * result lies strictly below baseDir; an empty baseDir means the current directory. Example:
      * with base "d", "a/b.bin" passes and "../b.bin" fails. A name that resolves to base itself
      * fails because the trailing separator is required. That separator also stops "../dx/f"
      * passing as inside "d".
      */
     private static boolean isInsideDir(String baseDir, String name) throws IOException {
          File base = new File(TextUtils.isEmpty(baseDir) ? "." : baseDir).getCanonicalFile();
          File target = new File(base, name).getCanonicalFile();
          return target.getPath().startsWith(base.getPath() + File.separator);
     }

     /**
      * Sums the uncompressed sizes of the file entries; ZipEntry.getSize returns -1 when a size is
      * unknown, which lowers the total.
      */
     private long totalEntrySize(ZipFile zipFile) {
          Enumeration<? extends ZipEntry> entries = zipFile.entries();

          long total = 0L;
          while(entries.hasMoreElements()) {
               ZipEntry entry = entries.nextElement();
               if(!entry.isDirectory()) {
                    total = entry.getSize() + total;
               }
          }

          return total;
     }
}
