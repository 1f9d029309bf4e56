/*
 * AsyncTask that, on its worker thread, calls the listener's onStart, recursively deletes whatever
 * is at path through FileUtils, then calls onFinish with the result.
 */
package com.kk.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class DownloadTask extends AsyncTask<Object, Object, Object> {

    private String path;
    private String url;
    private Context context;
    private DownloadManager.DownloadListener listener;

    public DownloadTask(Context context, String url, String path, DownloadManager.DownloadListener listener) {
        this.context = context;
        this.url = url;
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        // removes the file at path and reports whether that worked
        listener.onStart(url);
        // Both callbacks run on the worker thread, so the listener has to pass events on to the UI
        // thread itself.
        boolean delete = FileUtils.deleteRecursively(new File(path));
        listener.onFinish(url, delete);

        return null;
    }

}
