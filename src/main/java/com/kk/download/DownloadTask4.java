/*
 * Runs one package download on a background AsyncTask: it queries update info for the request,
 * downloads the zip over HTTP with resume support, checks its MD5, unzips it into the request's
 * unzip folder and then deletes the zip. Download progress is reported as 0 to 90 and unzip
 * progress as 90 to 100 through the listener's onProgress. The DownloadRequest is shared state:
 * the task reads its cancelled flag on each chunk and writes downloadedBytes so that a later task
 * can resume. Each run ends with onFinished, or with onCompleted when cancelled.
 */
package com.kk.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.kk.download.FileDownloadManager.FileDownloadListener;
import com.kk.download.UpdateQuery.UpdateInfo;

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

/** 下载任务 */
public class DownloadTask4 extends AsyncTask {

  private static final String TEMP_SUFFIX = ".tmp";// temp file suffix
  private static final int BUFFER_SIZE = 32 * 1024;// download buffer
  private static final int DOWNLOAD_PROGRESS_MAX = 90;// base on 100, the rest is for unzip
  /**
   * Unzip covers progress values 90 to 100.
   */
  private static final int UNZIP_PROGRESS_WEIGHT = 100 - DOWNLOAD_PROGRESS_MAX;
  private static final int MAX_REDIRECTS = 20;// max redirect times
  /**
   * Result codes of downloadFile, which handleDownload turns into listener calls.
   */
  private static final int RESULT_SUCCESS = 1;// package download success
  private static final int RESULT_CANCELLED = 2;// package download cancelled
  private static final int RESULT_FAILED = 3;// package download failed

  private Context context;
  private DownloadRequest request;
  private FileDownloadListener listener;

  public DownloadTask4(Context context, DownloadRequest request, FileDownloadListener listener) {
    this.context = context;
    this.listener = listener;
    this.request = request;
  }

  /**
   * The params are unused and the result is always null; all outcomes go to the listener.
   */
  @Override protected Object doInBackground(Object[] params) {
    // query update info
    UpdateInfo info = UpdateQuery.query(context, request.url, request.name, request.md5,
        request.versionCode, request.channel);

    // A download starts only when the query returns info with a non-empty resName; otherwise
    // onDetail gets the info, which may be null, and the run fails at once.
    if (info != null && !TextUtils.isEmpty(info.resName)) {
      // create file folder if not exist
      File dir = new File(request.savePath);
      if (!dir.exists()) {
        dir.mkdirs();
      }

      // report the query result
      listener.onDetail(request, info);

      // download the file
      handleDownload(info.downloadUrl, info.size, info.md5);
    } else {
      // query info is null or has no resource name
      listener.onDetail(request, info);
      listener.onFinished(request, false);
    }
    return null;
  }

  /** handle download  */
  private void handleDownload(String downloadUrl, int size, String serverMd5) {
    int result;
    // savePath is joined by plain string concatenation, so it must end with a file separator.
    String fileName = FileUtils.getFileName(downloadUrl);
    String localPath = request.savePath + fileName; // package saved name
    File localFile = new File(localPath);
    long localFileLength = 0;
    // for continuous transmission
    if (localFile.exists()) {
      localFileLength = localFile.length();
    }

    // some bytes already downloaded and the local file holds at least that many, continuous transmission
    if (request.downloadedBytes > 0 && localFileLength >= request.downloadedBytes) {
      // A file already at the server size skips the network entirely and goes straight to the MD5
      // check and unzip.
      if (localFileLength == size) {// just do the unzip work
        result = RESULT_SUCCESS;
      } else {
        result = downloadFile(downloadUrl, localPath, request.downloadedBytes);
      }
    } else {
      result = downloadFile(downloadUrl, localPath, 0);
    }

    // download success, compare package md5
    if (result == RESULT_SUCCESS) {
      String localFileMd5 = "";
      // A missing file leaves the MD5 empty, which counts as a mismatch below.
      if (localFile.exists()) {
        localFileMd5 = FileUtils.fileMd5(context, localPath);
      }

      if (TextUtils.isEmpty(localFileMd5) || !localFileMd5.equalsIgnoreCase(serverMd5)) {
        // delete the file which is downloaded completely but md5 not match
        localFile.delete();
        result = RESULT_FAILED;
      }
    }

    switch (result) {
      case RESULT_SUCCESS:
        boolean isSuccess = unzipFile(localPath, request.unzipDir);
        // The zip is deleted whether or not the unzip succeeded, so a failed unzip needs a fresh
        // download.
        localFile.delete();

        listener.onFinished(request, isSuccess);

        // statistics
        EventReporter.trackEventParam(context, StatKeys.DOWNLOAD_ZIP_RESULT_EVENT,
            StatKeys.DOWNLOAD_ZIP_KEY, String.valueOf(isSuccess));
        break;
      // Cancellation reports onCompleted rather than onFinished and sends no statistics.
      case RESULT_CANCELLED:
        listener.onCompleted(request);
        break;
      case RESULT_FAILED:
        listener.onFinished(request, false);

        // statistics
        EventReporter.trackEventParam(context, StatKeys.DOWNLOAD_ZIP_RESULT_EVENT,
            StatKeys.DOWNLOAD_ZIP_KEY, String.valueOf(false));
        break;
    }
  }

  /** download the file which fileUrl point */
  private int downloadFile(String fileUrl, String localPath, long startPosition) {
    int result;
    HttpURLConnection httpConn = null;
    InputStream is = null;
    FileOutputStream os = null;
    RandomAccessFile raf = null;
    try {
      int respCode;
      int requestCount = 0;
      do {
        // Redirects are followed by hand, so each pass closes the previous connection before
        // opening one to the Location URL.
        if (httpConn != null) {// the previous request was redirected
          httpConn.disconnect();
        }
        httpConn = (HttpURLConnection) (new URL(fileUrl).openConnection());
        // set the Host header explicitly
        String host = new URL(fileUrl).getHost();
        httpConn.setRequestProperty("Host",host);

        httpConn.setRequestMethod("GET");
        // set the start position for continuous transmission
        if (startPosition > 0) {
          httpConn.setRequestProperty("Range", "bytes=" + startPosition + "-");
        }
        httpConn.setConnectTimeout(30 * 1000);
        // Only 301 and 302 are treated as redirects; the loop stops after at most 20 requests, and
        // any other code ends it.
        httpConn.setInstanceFollowRedirects(false); // close automatic redirect
        respCode = httpConn.getResponseCode();
        fileUrl = httpConn.getHeaderField("Location"); // retrieve the redirect url
        requestCount ++;

        //statistics
        if ((respCode == HttpURLConnection.HTTP_MOVED_PERM || respCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
          EventReporter.trackEventParam(context, StatKeys.DOWNLOAD_ZIP_30X_EVENT,
              StatKeys.DOWNLOAD_LOCATION_URL_KEY, fileUrl);
        }
      } while (requestCount < MAX_REDIRECTS && (respCode == HttpURLConnection.HTTP_MOVED_PERM || respCode == HttpURLConnection.HTTP_MOVED_TEMP));

      //statistics
      EventReporter.trackEventParam(context, StatKeys.DOWNLOAD_ZIP_REQUEST_EVENT,
          StatKeys.DOWNLOAD_REQUEST_KEY, String.valueOf(respCode));

      // 200 and 206 are accepted; any other final code, including a redirect left after 20
      // requests, fails.
      if (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_PARTIAL) {
        if (respCode == HttpURLConnection.HTTP_OK) {// the whole file is sent: write it from the start
          startPosition = 0;
        }
        // download the file for online
        is = httpConn.getInputStream();
        // A 200 reply rewrites the file from byte 0; a 206 reply appends from startPosition.
        if (startPosition == 0) {//from start position
          os = new FileOutputStream(localPath);
        } else { // for continuous transmission
          raf = FileUtils.openRandomAccess(context, localPath, startPosition);
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        int contentLength = httpConn.getContentLength();
        // Without a positive Content-Length, completeness cannot be checked, so the download fails
        // without reading the body.
        if (contentLength > 0) {
          long totalCopiedBytes = startPosition; // for continuous transmission
          // The result becomes SUCCESS only when the copied total reaches exactly contentLength
          // plus startPosition; a stream that ends early stays FAILED.
          result = RESULT_FAILED;
          while ((bytesRead = is.read(buffer)) != -1) {
            // Cancellation is checked both before and after each chunk's write.
            if (request.cancelled) {// package download cancelled
              result = RESULT_CANCELLED;
              break;
            }
            if (startPosition == 0) {
              os.write(buffer, 0, bytesRead);
            } else {
              raf.write(buffer, 0, bytesRead);
            }
            totalCopiedBytes += bytesRead;
            if (totalCopiedBytes == contentLength + startPosition) {// write file success
              result = RESULT_SUCCESS;
            }
            if (!request.cancelled) {
              // For a 206 reply the Content-Length covers only the remaining bytes, so the full
              // size is contentLength + startPosition. Example: start 1000, length 9000 and 5000
              // bytes copied gives 90 * 6000 / 10000 = 54.
              int progress =
                  (int) ((DOWNLOAD_PROGRESS_MAX * totalCopiedBytes) / (contentLength + startPosition));
              // Stored on the shared request so that a later run can resume from this point.
              request.downloadedBytes = (int) totalCopiedBytes;
              listener.onProgress(request, progress);
            } else {
              result = RESULT_CANCELLED;
              break;
            }
          }
        } else {
          result = RESULT_FAILED;
        }
        // The streams are also closed quietly in finally, which covers the exception paths.
        if (startPosition == 0) {
          os.flush();
          os.close();
        } else {
          raf.close();
        }
        is.close();
      } else {// unexpected response code
        result = RESULT_FAILED;
      }
    } catch (Exception e) {
      // A fresh Throwable's top frame gives this method's file and line, which is reported
      // together with the exception text.
      StackTraceElement ste = new Throwable().getStackTrace()[0];
      String value = ste.getFileName() + ":" + ste.getLineNumber();
      String key = e.toString();
      EventReporter.trackVersionedEvent(context, value, key, StatKeys.ERROR_EVENT,
          StatKeys.ERROR_KEY);
      result = RESULT_FAILED;
    } finally {
      FileUtils.closeQuietly(is);
      FileUtils.closeQuietly(os);
      FileUtils.closeQuietly(raf);
      if (httpConn != null) {
        httpConn.disconnect();
      }
    }
    return result;
  }

  /** unzip file for the zipPath */
  private boolean unzipFile(String zipPath, String unzipFolder) {
    // Starts true; any failed entry sets it false and stops the loop, and entries already
    // extracted stay on disk.
    boolean isSuccess = true;
    ZipFile zipFile = null;
    OutputStream os = null;
    InputStream is = null;
    try {
      zipFile = new ZipFile(zipPath);
      // The sum of the entry sizes is the denominator for unzip progress.
      long totalSize = getZipTotalSize(zipFile);
      long totalCopiedBytes = 0;
      int lastProgress = 0;
      for (Enumeration<? extends ZipEntry> entries = zipFile.entries();
          entries.hasMoreElements(); ) {
        ZipEntry entry = entries.nextElement();
        // Directory entries are skipped; their folders are created through mkdirs on each file's
        // parent.
        if (entry.isDirectory()) {
          continue;
        }
        // retrieve file name
        File realFile = new File(unzipFolder + entry.getName());
        // Entry names such as ../x can resolve outside the unzip folder, so the whole unzip fails
        // on such an entry.
        if (!isInsideFolder(realFile, unzipFolder)) {// entry points outside the unzip folder
          isSuccess = false;
          break;
        }
        // Each entry is written under a .tmp name first, so the real file appears only after a
        // full copy.
        String localPath = unzipFolder + entry.getName() + TEMP_SUFFIX;
        File file = new File(localPath);
        // A leftover temp file from an earlier run is removed before writing.
        if (file.exists()) {
          file.delete();
        }
        file.getParentFile().mkdirs();
        os = new BufferedOutputStream(new FileOutputStream(file));
        is = new BufferedInputStream(zipFile.getInputStream(entry));
        int readLen;
        int progress;
        byte[] buffer = new byte[BUFFER_SIZE];
        while ((readLen = is.read(buffer)) != -1) {
          os.write(buffer, 0, readLen);
          totalCopiedBytes = totalCopiedBytes + readLen;
          // Example: total 2000 bytes with 1000 copied gives 10 * 1000 / 2000 + 90 = 95.
          progress =
              (int) ((UNZIP_PROGRESS_WEIGHT * totalCopiedBytes / (totalSize))) + DOWNLOAD_PROGRESS_MAX;
          // Integer progress makes a report happen only when the whole percent value rises.
          if (progress > lastProgress) {// report every 1%
            listener.onProgress(request, progress);
            lastProgress = progress;
          }
        }
        is.close();
        os.flush();
        os.close();
        // rename the temp file after unzip successful
        boolean renameSuccess = file.renameTo(realFile);
        if (!renameSuccess) {// rename failed, unzip failed
          isSuccess = false;
          break;
        }
      }
      zipFile.close();
    } catch (Exception e) {
      isSuccess = false;
      StackTraceElement ste = new Throwable().getStackTrace()[0];
      String value = ste.getFileName() + ":" + ste.getLineNumber();
      String key = e.toString();
      EventReporter.trackVersionedEvent(context, value, key, StatKeys.ERROR_EVENT,
          StatKeys.ERROR_KEY);
    } finally {
      FileUtils.closeQuietly(is);
      FileUtils.closeQuietly(os);
      FileUtils.closeQuietly(zipFile);
    }
    return isSuccess;
  }

  /** check that the file resolves to a location inside the folder */
  private static boolean isInsideFolder(File file, String folder) throws IOException {
    // The canonical paths resolve ".." and symbolic links before comparing.
    String base = new File(folder).getCanonicalPath();
    // The trailing separator stops a sibling such as /data/ab from matching the base /data/a.
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  /** calculate the uncompressed size of the zip file */
  private long getZipTotalSize(ZipFile zipFile) {
    long totalSize = 0;
    for (Enumeration<? extends ZipEntry> entries = zipFile.entries();
        entries.hasMoreElements(); ) {
      ZipEntry entry = entries.nextElement();
      if (entry.isDirectory()) {
        continue;
      }
      // ZipEntry.getSize returns -1 when the size is unknown, and that value is added as well.
      totalSize += entry.getSize();
    }
    return totalSize;
  }

  /**
   * Mutable request shared between the caller and the task; cancelled is read and downloadedBytes
   * is written while the download runs.
   */
  public static class DownloadRequest {
    public String url;
    public String name;
    public String md5;
    public int versionCode;
    public int channel;
    public int downloadedBytes; // downloaded size
    public Object tag;
    public String savePath; // saved folder
    public String unzipDir; // unzip directory
    /**
     * Checked after each chunk read; once set, the download stops and the result is
     * RESULT_CANCELLED.
     */
    public boolean cancelled;
    public FileDownloadListener listener;
  }
}
