/*
 * Receives DownloadTask3 events, keeps DownloadManager2's static collections keyed by task.url,
 * and posts each event as a Message to the manager's handler. onAdded fills both taskNames and
 * tasks, and onRemoved empties only taskNames. onCompleted and onFinished empty only tasks, while
 * onProgress, onResumed and onFailed touch neither.
 */
package com.kk.download;

import android.os.Message;

import com.kk.download.DownloadManager2.DownloadListener;
import com.kk.download.DownloadTask3.TaskInfo;

/**
 *
 * 一级消息转发器
 * 同时用于维护记录任务的Id列表
 * 
 */
class ListenerForwarder2 implements DownloadListener {

	final DownloadManager2 manager;

	ListenerForwarder2(DownloadManager2 m) {
		manager = m;
	}

	@Override
	public void onAdded(TaskInfo task) {
		DownloadManager2.taskNames.add(task.url);
		// Done synchronously, so isDownloading(url) is already true when download() starts the
		// task.
		DownloadManager2.tasks.put(task.url, task);

		Message msg = new Message();
		msg.what = DownloadManager2.MSG_ADD;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onRemoved(TaskInfo task) {
		DownloadManager2.taskNames.remove(task.url);

		Message msg = new Message();
		msg.what = DownloadManager2.MSG_REMOVE;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onProgress(TaskInfo task, int percent) {
		Message msg = new Message();
		msg.what = DownloadManager2.MSG_PROGRESS;
		msg.arg1 = percent;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onResumed(TaskInfo task) {
		Message msg = new Message();
		msg.what = DownloadManager2.MSG_RESUME;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onCompleted(TaskInfo task) {
		DownloadManager2.tasks.remove(task.url);

		Message msg = new Message();
		msg.what = DownloadManager2.MSG_COMPLETE;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onFailed(TaskInfo task) {
		Message msg = new Message();
		msg.what = DownloadManager2.MSG_FAIL;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

	@Override
	public void onFinished(TaskInfo task, boolean isSuccess) {
		// Removal happens before the message is handled, so a new download of this URL can start
		// while the old listener has yet to be called.
		DownloadManager2.tasks.remove(task.url);

		int success = isSuccess ? 1 : 0;

		Message msg = new Message();
		msg.what = DownloadManager2.MSG_FINISH;
		msg.arg1 = success;
		msg.obj = task;
		manager.handler.sendMessage(msg);
	}

}
