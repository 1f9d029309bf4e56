/*
 * Moves DownloadTask callbacks from the worker thread to DownloadManager: each method updates the
 * static downloading list, then posts a message carrying the URL and a MSG_ code to
 * DownloadManager.handler.
 */
package com.kk.download;

import android.os.Message;

class ListenerForwarder implements DownloadManager.DownloadListener {

    final DownloadManager manager;

    ListenerForwarder(DownloadManager m) {
        manager = m;
    }

    @Override
    public void onStart(String url) {
        DownloadManager.downloading.add(url);
        Message message = new Message();
        message.what = DownloadManager.MSG_START;
        message.obj = url;
        // handler must already have been set by DownloadManager.download, or this throws
        // NullPointerException.
        DownloadManager.handler.sendMessage(message);
    }

    @Override
    public void onError(String url) {
        DownloadManager.downloading.add(url);
        Message message = new Message();
        message.what = DownloadManager.MSG_ERROR;
        message.obj = url;
        DownloadManager.handler.sendMessage(message);
    }

    @Override
    public void onFinish(String url, boolean success) {
        // remove(Object) drops only the first matching entry, so a URL added by both onStart and
        // onError stays listed once.
        DownloadManager.downloading.remove(url);
        int successValue = success ? 1 : 0;
        Message message = new Message();
        message.what = DownloadManager.MSG_FINISH;
        message.arg1 = successValue;
        message.obj = url;
        DownloadManager.handler.sendMessage(message);
    }
}
