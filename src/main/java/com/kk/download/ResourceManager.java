/*
 * Starts resource downloads keyed by a caller-chosen string and delivers their events to a
 * listener on the thread that built the manager. download checks its arguments and skips keys
 * already present in the static tasks map. It fills a DownloadTask2.DownloadInfo, registers it
 * synchronously through callback.onStart, and then runs a DownloadTask2 on an executor. Task
 * events go through ResourceListenerImpl, which updates the static maps and posts messages to
 * messageHandler. The static getters and setters read and change the info of a task that is still
 * registered.
 */
package com.kk.download;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class ResourceManager {

    /**
     * For example, a targetPath of a.apk gives a tempPath of a.apk.tmp.
     */
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * These codes must match the what values ResourceListenerImpl sets.
     */
    static final int MSG_START = 1;
    static final int MSG_SUCCESS = 2;
    static final int MSG_PROGRESS = 3;
    static final int MSG_PAUSE = 4;
    static final int MSG_CANCEL = 5;
    static final int MSG_FAILURE = 6;
    static final int MSG_STOP = 7;

    /**
     * Each case reads info.listener when the message is delivered, so a listener swapped in by
     * resume also gets messages that were already queued.
     */
    class MessageHandler extends Handler {
        private MessageHandler() {}

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
            case MSG_START: {
                    DownloadTask2.DownloadInfo info = (DownloadTask2.DownloadInfo)message.obj;
                    info.listener.onStart(info);
                    break;
                }
            case MSG_SUCCESS: {
                    Object[] result = (Object[])message.obj;
                    DownloadTask2.DownloadInfo info = (DownloadTask2.DownloadInfo)result[0];
                    UpdateQuery.UpdateInfo update = (UpdateQuery.UpdateInfo)result[1];
                    info.listener.onSuccess(info, update);
                    break;
                }
            case MSG_PROGRESS: {
                    DownloadTask2.DownloadInfo info = (DownloadTask2.DownloadInfo)message.obj;
                    info.listener.onProgress(info, message.arg1);
                    break;
                }
            case MSG_PAUSE: {
                    DownloadTask2.DownloadInfo info = (DownloadTask2.DownloadInfo)message.obj;
                    info.listener.onPause(info);
                    break;
                }
            case MSG_CANCEL: {
                    DownloadTask2.DownloadInfo info = (DownloadTask2.DownloadInfo)message.obj;
                    info.listener.onCancel(info);
                    break;
                }
            case MSG_FAILURE: {
                    DownloadTask2.DownloadInfo info = (DownloadTask2.DownloadInfo)message.obj;
                    info.listener.onFailure(info);
                    break;
                }
            case MSG_STOP: {
                    DownloadTask2.DownloadInfo info = (DownloadTask2.DownloadInfo)message.obj;
                    info.listener.onFinish(info, message.arg1 > 0);
                    break;
                }
            default:
                break;
            }
        }
    }

    public interface ResourceListener {
        public void onStart(DownloadTask2.DownloadInfo info);
        public void onSuccess(DownloadTask2.DownloadInfo info, UpdateQuery.UpdateInfo update);
        public void onProgress(DownloadTask2.DownloadInfo info, int progress);
        public void onFinish(DownloadTask2.DownloadInfo info, boolean success);
        public void onPause(DownloadTask2.DownloadInfo info);
        public void onCancel(DownloadTask2.DownloadInfo info);
        public void onFailure(DownloadTask2.DownloadInfo info);
    }

    /**
     * Holds keys from onStart until onSuccess and is written from worker threads, hence the
     * synchronized wrapper; the getter hands out this live list.
     */
    static List<String> runningKeys = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Holds key to info from onStart until onCancel or onFinish; this map decides isRunning.
     */
    static Map<String, DownloadTask2.DownloadInfo> tasks = new ConcurrentHashMap<String, DownloadTask2.DownloadInfo>();
    private static Executor executor;
    /**
     * Created together with the instance, so a ResourceManager must be constructed on a thread
     * that has a Looper, and callbacks run there.
     */
    MessageHandler messageHandler = new MessageHandler();

    private ResourceListener callback = new ResourceListenerImpl(this);

    public static void setExecutor(Executor newExecutor) {
        executor = newExecutor;
    }

    public void download(Context context, String url, String name, String key, int version, int type, int downloaded, String saveDir, String targetPath, Object data, ResourceListener listener) {
        // data may be null, and the int arguments are not checked; any other missing argument
        // returns with no callback.
        if (context == null
            || TextUtils.isEmpty(url)
            || TextUtils.isEmpty(name)
            || TextUtils.isEmpty(key)
            || TextUtils.isEmpty(saveDir)
            || TextUtils.isEmpty(targetPath)
            || listener == null) {
            return;
        }

        // A duplicate key is ignored with no callback to the new listener.
        if (isRunning(key)) {
            return;
        }

        String tempPath = targetPath + TEMP_SUFFIX;

        DownloadTask2.DownloadInfo info = new DownloadTask2.DownloadInfo();
        info.url = url;
        info.name = name;
        // The caller's key goes into the version field and becomes the map key in
        // ResourceListenerImpl.
        info.version = key;
        info.versionCode = version;
        info.type = type;
        info.downloadedBytes = downloaded;
        info.saveDir = saveDir;
        info.tempPath = tempPath;
        info.targetPath = targetPath;
        info.tag = data;
        info.cancelled = false;
        info.listener = listener;
        // Runs on the calling thread before the task starts, so the key is already in tasks and an
        // immediate second call with it returns at isRunning; the listener's own onStart arrives
        // later through messageHandler.
        callback.onStart(info);

        DownloadTask2 task = new DownloadTask2(context, info, callback);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (executor == null) {
                task.executeOnExecutor(ThreadPools.getExecutor());
            } else {
                task.executeOnExecutor(executor);
            }
        } else {
            task.execute();
        }
    }

    // marks the running task as cancelled and reports it as paused
    public void resume(String key, ResourceListener listener) {
        // An unknown key does nothing and sends no callback.
        if (TextUtils.isEmpty(key) || listener == null) {
            return;
        }

        DownloadTask2.DownloadInfo info = tasks.get(key);
        if (info != null) {
            info.cancelled = true;
            info.listener = listener;
            Message message = new Message();
            message.what = MSG_PAUSE;
            message.obj = info;
            // Posted directly rather than through callback, so the maps are left unchanged.
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Keys are only put in tasks by download after its empty check; ConcurrentHashMap.get throws
     * on a null key.
     */
    public static boolean isRunning(String key) {
        return tasks.get(key) != null;
    }

    public static List<String> getRunningKeys() {
        return runningKeys;
    }

    public static List<String> getTaskKeys() {
        // Copies the keys, so later changes to tasks do not show in the returned list.
        List<String> keys = new LinkedList<String>();
        for (String key : tasks.keySet()) {
            keys.add(key);
        }

        return keys;
    }

    public static Object getTaskData(String key) {
        // Returns null both for an unknown key and for a task whose tag is null.
        Object data = null;
        DownloadTask2.DownloadInfo info = tasks.get(key);
        if (info != null) {
            data = info.tag;
        }

        return data;
    }

    public static void setTaskData(String key, Object data) {
        DownloadTask2.DownloadInfo info = tasks.get(key);
        if (info != null) {
            info.tag = data;
        }
    }
}
