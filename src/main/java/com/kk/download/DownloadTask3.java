/*
 * Downloads one file on a worker thread into task.dir. When a partial file of at least
 * task.progress bytes exists, it resumes with a Range request. It keeps the result only if the
 * hash from HashUtils.fileSha1 matches the response's Etag, then copies it to task.targetPath.
 * doInBackground calls downloadFile, which calls requestDownload; requestDownload stores the Etag
 * in a field that downloadFile reads afterwards. Each outcome goes to the listener, and progress
 * and cancellation are exchanged through the shared TaskInfo.
 */
package com.kk.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.kk.download.DownloadManager2.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 *
 * 异步下载文件，下载完成后用Etag校验，再复制到目标路径。
 * 
 */
public class DownloadTask3 extends AsyncTask {

	private static final int RESULT_SUCCESS = 1;
	private static final int RESULT_CANCELLED = 2;
	private static final int RESULT_FAILED = 3;

	private static final int BUFFER_SIZE = 1024 * 32;
	private static final int MAX_PERCENT = 100; // 通知时的总进度
	private static final int MAX_REDIRECTS = 20; // 下载重定向最大次数

	private Context context;
	private DownloadListener listener;
	private DownloadTask3.TaskInfo task;
	private String etag;

	/**
	 * Shared by the manager and the worker thread: cancelled is set from outside and polled by the
	 * read loop, and progress is the resume offset going in and the byte count received during the
	 * download.
	 */
	public static class TaskInfo {
		public String url;
		public int progress;
		public String dir;
		public String targetPath;
		public Object extra;
		public boolean cancelled;
		public DownloadListener listener;
	}

	public DownloadTask3(Context c, DownloadTask3.TaskInfo task, DownloadListener listener) {
		this.context = c;
		this.listener = listener;
		this.task = task;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		File dir = new File(task.dir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// Marks the start of background work; the forwarder then takes the URL off the manager's
		// name list.
		listener.onRemoved(task);

		downloadFile();

		return null;
	}

	private void downloadFile() {
		String fileName = FileUtils.getFileName(task.url);
		// Plain concatenation, so dir must end with a path separator.
		String path = task.dir + fileName;

		File downloadFile = new File(path);
		long existSize = 0;
		if (downloadFile.exists()) {
			existSize = downloadFile.length();
		}

		int status = RESULT_FAILED;
		// Example: progress 4096 with a 5000-byte file on disk sends Range bytes=4096-; a
		// 3000-byte file, or progress 0, downloads from the start.
		if (task.progress > 0 && existSize >= task.progress) {
			status = requestDownload(task.url, path, task.progress);
		} else {
			// 当找不到和已经下载的文件大小不匹配时，将重新下载文件
			status = requestDownload(task.url, path, 0);
		}

		if (status == RESULT_SUCCESS) {

			String fileHash = "";
			if (downloadFile.exists()) {
				fileHash = HashUtils.fileSha1(path);
			}

			// A missing Etag is read as "", which no non-empty hash equals, so such a download
			// always ends as failed and its file is deleted.
			if (TextUtils.isEmpty(fileHash) || !fileHash.equalsIgnoreCase(etag)) {
				downloadFile.delete();
				status = RESULT_FAILED;
			}
		}

		switch (status) {
		case RESULT_SUCCESS:
			File targetFile = new File(task.targetPath);
			if (targetFile.exists()) {
				listener.onFailed(task);
				targetFile.delete();
			}
			boolean isSuccess = FileUtils.copyFile(context, downloadFile, targetFile);
			// When the copy fails the downloaded file stays in place.
			if (isSuccess) {
				downloadFile.delete();
			}
			listener.onFinished(task, isSuccess);
			EventReporter.trackEventParam(context, StatKeys.DOWNLOAD_VOICE_RESULT_EVENT, StatKeys.DOWNLOAD_VOICE_KEY, String.valueOf(isSuccess));
			break;
		case RESULT_CANCELLED:
			// A cancelled download ends with onCompleted rather than onFinished and sends no
			// result event.
			listener.onCompleted(task);
			break;
		case RESULT_FAILED:
			listener.onFinished(task, false);
			EventReporter.trackEventParam(context, StatKeys.DOWNLOAD_VOICE_RESULT_EVENT, StatKeys.DOWNLOAD_VOICE_KEY, "false");
			break;
		}
	}

	private int requestDownload(String downloadUrl, String fileName, long downloadedSize) {
		RandomAccessFile raf = null;
		FileOutputStream fos = null;
		HttpURLConnection connection = null;
		InputStream is = null;
		try {

			String location = "";
			int response = 0;
			int redirectCount = 0;
			// 下面是连接参数的设置
			do {
				if (connection != null) {// 上一次请求被重定向
					connection.disconnect();
				}
				URL url = new URL(downloadUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestProperty("Host", new URL(downloadUrl).getHost());
				connection.setRequestMethod("GET");
				if (downloadedSize > 0) {
					connection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
				}
				connection.setConnectTimeout(1000 * 30);
				// 关闭自动跳转
				connection.setInstanceFollowRedirects(false);

				response = connection.getResponseCode();

				location = connection.getHeaderField("Location");
				// 重定向时下一次请求跳转后的地址
				downloadUrl = location;
				// After MAX_REDIRECTS requests the loop stops even on a 301 or 302, and that
				// response then fails the 200/206 check; only 301 and 302 are followed.
				redirectCount++;
				if (response == HttpURLConnection.HTTP_MOVED_PERM || (response == HttpURLConnection.HTTP_MOVED_TEMP)) {
					EventReporter.trackEventParam(context, StatKeys.DOWNLOAD_VOICE_30X_EVENT, StatKeys.DOWNLOAD_LOCATION_URL_KEY, location);
				}
			} while (redirectCount < MAX_REDIRECTS && (response == HttpURLConnection.HTTP_MOVED_PERM || (response == HttpURLConnection.HTTP_MOVED_TEMP)));
			EventReporter.trackEventParam(context, StatKeys.DOWNLOAD_VOICE_REQUEST_EVENT, StatKeys.DOWNLOAD_REQUEST_KEY, String.valueOf(response));

			if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_PARTIAL) {
				return RESULT_FAILED;
			}

			if (response == HttpURLConnection.HTTP_OK) {// 服务器返回整个文件，从头写入
				// A 200 carries the whole file even when a Range was sent, so the offset is reset;
				// the new FileOutputStream truncates the file and writing starts at byte 0.
				downloadedSize = 0;
			}
			etag = readEtag(connection);
			is = connection.getInputStream();
			if (downloadedSize == 0) {
				fos = new FileOutputStream(fileName);
			} else {
				raf = FileUtils.openRandomAccess(context, fileName, downloadedSize);
			}

			byte[] buffer = new byte[BUFFER_SIZE];
			int len = -1;
			// 响应内容的大小，用于进度条的显示
			int totalSize = connection.getContentLength();
			// For a 206, getContentLength is the remaining length, so the expected final size is
			// totalSize + downloadedSize; an unknown length of -1 skips reading and ends as
			// failed.
			long receivedSize = downloadedSize; // 当前已下完的文件大小

			int result = RESULT_FAILED;
			// 内容长度未知时不读取，按失败处理
			if (totalSize > 0) {
				while ((len = is.read(buffer)) != -1) {
					if (task.cancelled) {
						result = RESULT_CANCELLED;
						break;
					}
					if (downloadedSize == 0) {
						fos.write(buffer, 0, len);
					} else {
						raf.write(buffer, 0, len);
					}

					receivedSize += len;

					// Success needs an exact match after some chunk: with offset 4096 and 12288
					// remaining, it is set when receivedSize reaches 16384.
					if (receivedSize == totalSize + downloadedSize) {
						result = RESULT_SUCCESS;
					}

					// 更新进度条
					if (!task.cancelled) {
						// Example: offset 4096, 12288 remaining and 8192 received give 100 * 8192
						// / 16384 = 50; receivedSize is long, so the product is computed in long.
						int percent = (int) (MAX_PERCENT * receivedSize / (downloadedSize + totalSize));
						task.progress = (int) receivedSize;

						listener.onProgress(task, percent);
					} else {// 已经取消下载
						result = RESULT_CANCELLED;
					}
				}
			}

			if (downloadedSize == 0) {
				fos.flush();
				fos.close();
			} else {
				raf.close();
			}
			is.close();
			return result;
		} catch (Exception e) {
			// Frame 0 of a new Throwable is this method, so the reported location is inside
			// requestDownload; control then falls through to RESULT_FAILED.
			StackTraceElement element = new Throwable().getStackTrace()[0];
			String where = element.getFileName() + ":" + element.getLineNumber();
			EventReporter.trackVersionedEvent(context, where, e.toString(), StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
		} finally {
			FileUtils.closeQuietly(is);
			FileUtils.closeQuietly(fos);
			FileUtils.closeQuietly(raf);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return RESULT_FAILED;
	}

	/**
	 * 读取Etag
	 */
	private String readEtag(HttpURLConnection con) {
		String etag = con.getHeaderField("Etag");
		if (TextUtils.isEmpty(etag)) {
			etag = "";
		} else {
			// Quotes are stripped so a quoted Etag compares against the bare hash string.
			etag = etag.replaceAll("\"", "");
		}
		return etag;
	}

	
}
