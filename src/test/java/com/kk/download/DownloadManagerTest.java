/*
 * Runs a DownloadManager task on a local folder and checks four things: it reports start and then
 * finish, it deletes the folder with its contents, it clears the url's running mark, and a second
 * request for a url that is already running hears nothing.
 */
package com.kk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DownloadManagerTest extends DownloadTestSupport {

    @Test
    public void removesAFolderAndReportsStartThenFinish() throws Exception {
        File dir = tmp.newFolder("old");
        new File(dir, "sub").mkdir();
        assertTrue(new File(dir, "sub/a.txt").createNewFile());
        List<String> second = new ArrayList<>();
        // holding the main queue's lock stops the task at its first report, after it marked the url
        synchronized (Looper.getMainLooper().getQueue()) {
            new DownloadManager().download(context, "u1", dir.getPath(), recorder(DownloadManager.DownloadListener.class, events));
            long end = System.currentTimeMillis() + 10000;
            // Polls for up to 10 seconds, so a task that never marks the url fails the assertion
            // below instead of hanging the test.
            while (!DownloadManager.isDownloading("u1") && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(DownloadManager.isDownloading("u1"));
            // a second download of a running url is refused
            new DownloadManager().download(context, "u1", dir.getPath(), recorder(DownloadManager.DownloadListener.class, second));
        }
        // The queued reports can run on the main looper only after the lock is released.
        await(events, "onFinish");
        assertEquals(Arrays.asList("onStart", "onFinish:true"), events);
        assertEquals(0, second.size());
        assertFalse(dir.exists());
        assertFalse(DownloadManager.isDownloading("u1"));
    }
}
