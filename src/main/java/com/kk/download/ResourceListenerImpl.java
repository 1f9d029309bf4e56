/*
 * Moves ResourceManager download events from worker threads to the manager's messageHandler, whose
 * handleMessage calls the listener stored on each DownloadInfo. Along the way it keeps the static
 * bookkeeping. onStart puts the key into runningKeys and tasks, onSuccess takes it out of
 * runningKeys, and onCancel and onFinish take it out of tasks. Progress, pause and failure are
 * only forwarded.
 */
package com.kk.download;

import android.os.Message;

import com.kk.download.DownloadTask2.DownloadInfo;
import com.kk.download.ResourceManager.ResourceListener;
import com.kk.download.UpdateQuery.UpdateInfo;

class ResourceListenerImpl implements ResourceListener {

    final ResourceManager manager;

    ResourceListenerImpl(ResourceManager m) {
        manager = m;
    }

    @Override
    public void onStart(DownloadInfo info) {
        // info.version holds the caller's string key set by ResourceManager.download, not the int
        // versionCode.
        ResourceManager.runningKeys.add(info.version);
        ResourceManager.tasks.put(info.version, info);
        Message message = new Message();
        message.what = ResourceManager.MSG_START;
        message.obj = info;
        manager.messageHandler.sendMessage(message);
    }

    @Override
    public void onSuccess(DownloadInfo info, UpdateInfo update) {
        ResourceManager.runningKeys.remove(info.version);
        // Order must match the MSG_SUCCESS unpacking: index 0 is info, index 1 is update.
        Object[] result = new Object[] {info, update};
        Message message = new Message();
        message.what = ResourceManager.MSG_SUCCESS;
        message.obj = result;
        manager.messageHandler.sendMessage(message);
    }

    @Override
    public void onProgress(DownloadInfo info, int progress) {
        Message message = new Message();
        message.what = ResourceManager.MSG_PROGRESS;
        message.arg1 = progress;
        message.obj = info;
        manager.messageHandler.sendMessage(message);
    }

    @Override
    public void onPause(DownloadInfo info) {
        Message message = new Message();
        message.what = ResourceManager.MSG_PAUSE;
        message.obj = info;
        manager.messageHandler.sendMessage(message);
    }

    @Override
    public void onCancel(DownloadInfo info) {
        // Leaving tasks makes isRunning false, so the same key can be downloaded again.
        ResourceManager.tasks.remove(info.version);
        Message message = new Message();
        message.what = ResourceManager.MSG_CANCEL;
        message.obj = info;
        manager.messageHandler.sendMessage(message);
    }

    @Override
    public void onFailure(DownloadInfo info) {
        Message message = new Message();
        message.what = ResourceManager.MSG_FAILURE;
        message.obj = info;
        manager.messageHandler.sendMessage(message);
    }

    @Override
    public void onFinish(DownloadInfo info, boolean success) {
        ResourceManager.tasks.remove(info.version);
        // Sent as 1 or 0 in arg1; MSG_STOP handling reads arg1 > 0 back as the flag.
        int successValue = success ? 1 : 0;
        Message message = new Message();
        message.what = ResourceManager.MSG_STOP;
        message.arg1 = successValue;
        message.obj = info;
        manager.messageHandler.sendMessage(message);
    }
}
