/*
 * Starts background file downloads identified by a hash and passes their events to the caller.
 * download() fills a DownloadRequest, registers it through FileListenerForwarder under
 * request.md5, and runs a DownloadTask4 on an executor. Events from the task go to that forwarder,
 * which updates the static taskNames list and tasks map and posts Messages. FileEventHandler turns
 * those Messages into calls on the request's own listener. The collections are static, so all
 * instances share them.
 */
package com.kk.download;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.kk.download.DownloadTask4.DownloadRequest;
import com.kk.download.UpdateQuery.UpdateInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * 在业务逻辑和异步之间起到转发作用 负责创建任务，提供外部可监听的事件
 */
public class FileDownloadManager {

	/**
	 * Hashes of tasks that were added but not yet reported through onDetail, where
	 * FileListenerForwarder removes them.
	 */
	static List<String> taskNames = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Maps each hash to its request while the download is tracked; isDownloading reads only this
	 * map.
	 */
	static Map<String, DownloadRequest> tasks = new ConcurrentHashMap<String, DownloadRequest>();

	private FileDownloadListener internalListener = new FileListenerForwarder(this);
	static final int MSG_ADD = 1;
	static final int MSG_DETAIL = 2;
	static final int MSG_PROGRESS = 3;
	static final int MSG_RESUME = 4;
	static final int MSG_COMPLETE = 5;
	static final int MSG_MESSAGE = 6;
	static final int MSG_FINISH = 7;
	/**
	 * Read only when a download starts; null selects ThreadPools.getExecutor().
	 */
	private static Executor executor;
	public static void setExecutor(Executor e) {
		executor = e;
	}
	public interface FileDownloadListener {

		/** 添加任务 */
		public void onAdded(DownloadRequest task);

		/** 获取更详细信息 */
		public void onDetail(DownloadRequest task, UpdateInfo info);

		/** 下载进度 */
		public void onProgress(DownloadRequest task, int percent);

		/** 调用resume后的通知 */
		public void onResumed(DownloadRequest task);

		/** 任务异常结束=取消下载 */
		public void onCompleted(DownloadRequest task);

		/** 下载过程中产生的消息 */
		public void onMessage(DownloadRequest task, String message);

		/** 任务执行结束 */
		public void onFinished(DownloadRequest task, boolean isSuccess);

	}

	/**
	 * 
	 * @param cx
	 *            上下文
	 * @param url
	 *            下载文件的url地址
	 * @param fileName
	 *            文件名
	 * @param hash
	 *            hash值，同时作为任务Id
	 * @param verCode
	 *            版本号
	 * @param length
	 *            已下载的长度
	 * @param filePath
	 *            保存路径
	 * @param unzipPath
	 *            解压路径
	 * @param tag
	 *            自定义数据对象
	 * @param listener
	 *            回调接口
	 */
	public void download(Context cx, String url, String fileName, String hash, int verCode, int updateMode, int length, String filePath, String unzipPath,
		Object tag, FileDownloadListener listener) {
		// Returns silently when the context or listener is null or any of url, fileName, hash,
		// filePath or unzipPath is empty.
		if (cx == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(hash) || TextUtils.isEmpty(filePath)
			|| TextUtils.isEmpty(unzipPath) || listener == null) {
			return;
		}
		// 一个文件同时只支持一个下载线程
		if (isDownloading(hash)) {
			return;
		}

		DownloadRequest request = new DownloadRequest();
		request.url = url;
		request.name = fileName;
		request.md5 = hash;
		request.versionCode = verCode;
		// updateMode is stored as channel, and length as downloadedBytes.
		request.channel = updateMode;
		request.downloadedBytes = length;
		request.savePath = filePath;
		request.unzipDir = unzipPath;
		request.tag = tag;
		request.cancelled = false;
		request.listener = listener;

		// Registering first makes isDownloading(hash) true before the task runs, so a second call
		// with the same hash returns early.
		internalListener.onAdded(request);

		DownloadTask4 async = new DownloadTask4(cx, request, internalListener);
		// executeOnExecutor exists from API 11, one level above GINGERBREAD_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (executor == null) {
				async.executeOnExecutor(ThreadPools.getExecutor());
			} else {
				async.executeOnExecutor(executor);
			}
		} else {
			async.execute();
		}
	}


	/**
	 * 设置任务的取消标志，并更换回调接口
	 */
	public void resume(String taskId, FileDownloadListener listener) {
		// Unknown task ids are ignored; otherwise the new listener receives onResumed through
		// MSG_RESUME.
		if (TextUtils.isEmpty(taskId) || listener == null) {
			return;
		}
		DownloadRequest task = tasks.get(taskId);
		if (task != null) {
			task.cancelled = true;
			task.listener = listener;

			Message msg = new Message();
			msg.what = MSG_RESUME;
			msg.obj = task;
			handler.sendMessage(msg);
		}
	}

	public static boolean isDownloading(String taskId) {
		DownloadRequest task = tasks.get(taskId);
		return task != null;
	}

	/**
	 * Returns the live synchronized list, so callers must synchronize on it while iterating.
	 */
	public static List<String> getTaskNames() {
		return taskNames;
	}

	/**
	 * Copies the keys, giving a snapshot that later adds and removals do not change.
	 */
	public static List<String> getTaskIds() {
		List<String> ids = new LinkedList<String>();
		Iterator<String> it = tasks.keySet().iterator();
		while (it.hasNext()) {
			String id = it.next();
			ids.add(id);
		}
		return ids;
	}

	/**
	 * 获取任务相关的自定义数据
	 */
	public static Object getExtra(String taskId) {
		DownloadRequest task = tasks.get(taskId);
		if (task != null) {
			return task.tag;
		} else {
			return null;
		}
	}

	/**
	 * 更新任务相关的自定义数据
	 */
	public static void setExtra(String taskId, Object extra) {
		DownloadRequest task = tasks.get(taskId);
		if (task != null) {
			task.tag = extra;
		}
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * creates the manager, and every listener callback runs there.
	 */
	FileEventHandler handler = new FileEventHandler();

	class FileEventHandler extends Handler {

		private FileEventHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_ADD:
					DownloadRequest added = (DownloadRequest) msg.obj;
					added.listener.onAdded(added);
					break;
				case MSG_DETAIL:
					// MSG_DETAIL and MSG_MESSAGE carry a two-element array of the request and its
					// payload, in the order FileListenerForwarder builds it.
					Object[] data = (Object[]) msg.obj;
					DownloadRequest updated = (DownloadRequest) data[0];
					UpdateInfo detail = (UpdateInfo) data[1];
					updated.listener.onDetail(updated, detail);
					break;
				case MSG_PROGRESS:
					DownloadRequest progress = (DownloadRequest) msg.obj;
					progress.listener.onProgress(progress, msg.arg1);
					break;
				case MSG_RESUME:
					DownloadRequest resumed = (DownloadRequest) msg.obj;
					resumed.listener.onResumed(resumed);
					break;
				case MSG_COMPLETE:
					DownloadRequest completed = (DownloadRequest) msg.obj;
					completed.listener.onCompleted(completed);
					break;
				case MSG_MESSAGE:
					Object[] messageData = (Object[]) msg.obj;
					DownloadRequest message = (DownloadRequest) messageData[0];
					String result = (String) messageData[1];
					message.listener.onMessage(message, result);
					break;
				case MSG_FINISH:
					DownloadRequest finished = (DownloadRequest) msg.obj;
					// arg1 is 1 for success and 0 for failure.
					boolean success = msg.arg1 > 0;
					finished.listener.onFinished(finished, success);
					break;
			}
		}

	}

}
