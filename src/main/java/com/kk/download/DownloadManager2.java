/*
 * Starts background downloads keyed by URL and passes their events to a listener the caller
 * supplies. download() builds a TaskInfo, registers it through ListenerForwarder2 and runs a
 * DownloadTask3 on an executor. The task reports each event to that forwarder, which updates the
 * static taskNames list and tasks map and posts a Message to handler. handler then calls the
 * task's own listener on its Looper's thread. Both collections are static, so all instances share
 * them.
 */
package com.kk.download;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.kk.download.DownloadTask3.TaskInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 *
 * 提供直接下载
 * 
 */
public class DownloadManager2 {

	/**
	 * URLs of tasks that were added but whose background work has not begun; ListenerForwarder2
	 * removes an entry when DownloadTask3 reports onRemoved at the start of doInBackground.
	 */
	static List<String> taskNames = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Maps each URL to its task while the download is tracked; entries come in with onAdded and
	 * leave with onCompleted or onFinished, and isDownloading reads only this map.
	 */
	static Map<String, TaskInfo> tasks = new ConcurrentHashMap<String, TaskInfo>();

	private DownloadListener internalListener = new ListenerForwarder2(this);
	static final int MSG_ADD = 1;
	static final int MSG_REMOVE = 2;
	static final int MSG_PROGRESS = 3;
	static final int MSG_RESUME = 4;
	static final int MSG_COMPLETE = 5;
	static final int MSG_FAIL = 6;
	static final int MSG_FINISH = 7;
	private static Executor executor;
	public static void setExecutor(Executor e) {
		executor = e;
	}
	public interface DownloadListener {

		public void onAdded(TaskInfo task);

		public void onRemoved(TaskInfo task);

		public void onProgress(TaskInfo task, int percent);

		public void onResumed(TaskInfo task);

		public void onCompleted(TaskInfo task);
		
		public void onFailed(TaskInfo task);

		public void onFinished(TaskInfo task, boolean isSuccess);

	}

	/**
	 * Returns silently on a null context or listener, on an empty url, savePath or targetPath, or
	 * when the url is already tracked. size is stored in progress, which DownloadTask3 uses as the
	 * byte offset to resume from; 0 means a full download.
	 */
	public void download(Context c, String url, int size, String savePath, String targetPath, Object extra, DownloadListener listener) {
		if (c == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath) || TextUtils.isEmpty(targetPath) || listener == null) {
			return;
		}
		if (isDownloading(url)) {
			return;
		}
		DownloadTask3.TaskInfo task = new TaskInfo();
		task.url = url;
		task.progress = size;
		task.dir = savePath;
		task.targetPath = targetPath;
		task.extra = extra;
		task.cancelled = false;
		task.listener = listener;

		internalListener.onAdded(task);

		DownloadTask3 async = new DownloadTask3(c, task, internalListener);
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


	public void resume(String url, DownloadListener listener) {
		if (TextUtils.isEmpty(url) || listener == null) {
			return;
		}
		TaskInfo task = tasks.get(url);
		if (task != null) {
			// The read loop in DownloadTask3 polls this flag, stops and reports onCompleted; the
			// new listener first gets onResumed through MSG_RESUME.
			task.cancelled = true;
			task.listener = listener;

			Message msg = new Message();
			msg.what = MSG_RESUME;
			msg.obj = task;
			handler.sendMessage(msg);
		}
	}

	public static boolean isDownloading(String url) {
		TaskInfo task = tasks.get(url);
		return task != null;
	}

	/**
	 * Returns the live synchronized list, not a copy, so callers must synchronize on it while
	 * iterating.
	 */
	public static List<String> getTaskNames() {
		return taskNames;
	}

	public static List<String> getTaskIds() {
		List<String> ids = new LinkedList<String>();
		Iterator<String> it = tasks.keySet().iterator();
		while (it.hasNext()) {
			String id = it.next();
			ids.add(id);
		}
		return ids;
	}

	public static Object getExtra(String url) {
		TaskInfo task = tasks.get(url);
		if (task != null) {
			return task.extra;
		} else {
			return null;
		}
	}

	public static void setExtra(String url, Object extra) {
		TaskInfo task = tasks.get(url);
		if (task != null) {
			task.extra = extra;
		}
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates the
	 * manager, so that thread needs one and every listener callback runs on it.
	 */
	EventHandler handler = new EventHandler();

	class EventHandler extends Handler {

		private EventHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_ADD:
					TaskInfo added = (TaskInfo) msg.obj;
					added.listener.onAdded(added);
					break;
				case MSG_REMOVE:
					TaskInfo removed = (TaskInfo) msg.obj;
					removed.listener.onRemoved(removed);
					break;
				case MSG_PROGRESS:
					TaskInfo progress = (TaskInfo) msg.obj;
					progress.listener.onProgress(progress, msg.arg1);
					break;
				case MSG_RESUME:
					TaskInfo resumed = (TaskInfo) msg.obj;
					resumed.listener.onResumed(resumed);
					break;
				case MSG_COMPLETE:
					TaskInfo completed = (TaskInfo) msg.obj;
					completed.listener.onCompleted(completed);
					break;
				case MSG_FAIL:
					TaskInfo failed = (TaskInfo) msg.obj;
					failed.listener.onFailed(failed);
					break;
				case MSG_FINISH:
					TaskInfo finished = (TaskInfo) msg.obj;
					// ListenerForwarder2 encodes the result as 1 for success and 0 for failure.
					boolean success = msg.arg1 > 0;
					finished.listener.onFinished(finished, success);
					break;
			}
		}

	}
}
