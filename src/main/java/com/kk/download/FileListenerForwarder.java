/*
 * Receives download events on whatever thread reports them, keeps FileDownloadManager's static
 * collections keyed by request.md5, and posts each event as a Message to the manager's handler.
 * onAdded adds to both taskNames and tasks. onDetail removes only from taskNames, and onCompleted
 * and onFinished remove only from tasks, so the two collections cover different spans of a task's
 * life.
 */
package com.kk.download;

import android.os.Message;

import com.kk.download.DownloadTask4.DownloadRequest;
import com.kk.download.FileDownloadManager.FileDownloadListener;
import com.kk.download.UpdateQuery.UpdateInfo;

/**
 * 转发监听到的事件
 */
class FileListenerForwarder implements FileDownloadListener {

	final FileDownloadManager manager;

	FileListenerForwarder(FileDownloadManager m) {
		manager = m;
	}

	@Override
	public void onAdded(DownloadRequest task) {
		// Updated before the message is queued, so isDownloading sees the task at once on the
		// caller's thread.
		FileDownloadManager.taskNames.add(task.md5);
		FileDownloadManager.tasks.put(task.md5, task);

		Message msg = new Message();
		msg.what = FileDownloadManager.MSG_ADD;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onDetail(DownloadRequest task, UpdateInfo detail) {
		FileDownloadManager.taskNames.remove(task.md5);

		// Unpacked in the same order by FileEventHandler.
		Object[] data = new Object[2];
		data[0] = task;
		data[1] = detail;

		Message msg = new Message();
		msg.what = FileDownloadManager.MSG_DETAIL;
		msg.obj = data;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onProgress(DownloadRequest task, int percent) {
		Message msg = new Message();
		msg.what = FileDownloadManager.MSG_PROGRESS;
		msg.arg1 = percent;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onResumed(DownloadRequest task) {
		Message msg = new Message();
		msg.what = FileDownloadManager.MSG_RESUME;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onCompleted(DownloadRequest task) {
		FileDownloadManager.tasks.remove(task.md5);

		Message msg = new Message();
		msg.what = FileDownloadManager.MSG_COMPLETE;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onMessage(DownloadRequest task, String message) {
		Object[] data = new Object[2];
		data[0] = task;
		data[1] = message;

		Message msg = new Message();
		msg.what = FileDownloadManager.MSG_MESSAGE;
		msg.obj = data;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onFinished(DownloadRequest task, boolean isSuccess) {
		// Removing here frees the hash for a new download call before the listener is told of the
		// result.
		FileDownloadManager.tasks.remove(task.md5);

		// The flag travels in arg1, so it is encoded as 1 or 0.
		int success = isSuccess ? 1 : 0;

		Message msg = new Message();
		msg.what = FileDownloadManager.MSG_FINISH;
		msg.arg1 = success;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

}
