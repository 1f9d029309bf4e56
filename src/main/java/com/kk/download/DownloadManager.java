/*
 * Runs one background task per URL and relays its events to the caller's listener on the thread
 * that called download. download drops bad arguments and URLs already in the static downloading
 * list, creates a fresh MessageHandler, then starts a DownloadTask whose callback is a
 * ListenerForwarder. The forwarder records the URL and posts a message to the static handler, and
 * handleMessage turns each message back into a listener call.
 */
package com.kk.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class DownloadManager {

    public interface DownloadListener {
        public void onStart(String url);
        public void onFinish(String url, boolean success);
        public void onError(String url);
    }

    /**
     * Shared by all instances: ListenerForwarder adds a URL on start or error and removes one
     * occurrence on finish.
     */
    static List<String> downloading = new LinkedList<String>();
    /**
     * Static and replaced by each download call, so messages from any running task go through the
     * most recent instance's listener.
     */
    static MessageHandler handler;
    private static Executor executor;
    static final int MSG_START = 1;
    static final int MSG_ERROR = 2;
    static final int MSG_FINISH = 3;

    private DownloadListener listener;
    private DownloadListener callback = new ListenerForwarder(this);

    public static void setExecutor(Executor newExecutor) {
        executor = newExecutor;
    }

    public void download(Context context, String url, String path, DownloadListener listener) {
        // Invalid input returns silently, with no callback.
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(path) || listener == null) {
            return;
        }

        if (isDownloading(url)) {
            return;
        }

        // The no-argument Handler constructor binds to the calling thread's Looper, so download
        // must run on a thread that has one, and listener calls arrive there.
        handler = new MessageHandler();
        this.listener = listener;

        DownloadTask task = new DownloadTask(context, url, path, callback);
        // Above API 10 the task uses the injected executor, or the ThreadPools default; older
        // releases fall back to execute().
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (executor == null) {
                task.executeOnExecutor(ThreadPools.getExecutor());
            } else {
                task.executeOnExecutor(executor);
            }
        } else {
            task.execute();
        }

        if (task.getStatus() == AsyncTask.Status.PENDING) {
            listener.onStart(url);
        }
    }

    public static boolean isDownloading(String url) {
        boolean isDownloading = false;
        for (String dUrl : downloading) {
            if (dUrl.equals(url)) {
                isDownloading = true;
                break;
            }
        }
        return isDownloading;
    }

    public static List<String> getDownloading() {
        return downloading;
    }

    class MessageHandler extends Handler {
        private MessageHandler() {}

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
            case MSG_START:
                listener.onStart((String) message.obj);
                break;
            case MSG_ERROR:
                listener.onError((String) message.obj);
                break;
            case MSG_FINISH:
                // arg1 carries 1 for success and 0 for failure.
                listener.onFinish((String) message.obj, message.arg1 > 0);
                break;
            default:
                break;
            }
        }
    }
}
