/*
 * Drives FileDownloadManager against zips on the local update server, placed at name/name.zip
 * under the server root so that a resource name finds its package. It checks three things:
 * unpacking into the output folder with the downloaded zip removed, refusal of both an entry that
 * climbs out of that folder and an unknown resource, and resume() taking over a task held back by
 * a capturing executor.
 */
package com.kk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FileDownloadManagerTest extends DownloadTestSupport {

    /**
     * Starts one download with fixed query arguments, saving under save/ and unpacking into out/;
     * it returns the recording list without waiting.
     */
    private List<String> download(FileDownloadManager manager, String resource, List<String> heard) {
        manager.download(context, "wnhycd", "token", resource, 1, 0, 0, tmp.getRoot() + "/save/",
            tmp.getRoot() + "/out/", null, recorder(FileDownloadManager.FileDownloadListener.class, heard));
        return heard;
    }

    @Test
    public void downloadsAndUnzipsAResourceIntoTheFolder() throws Exception {
        byte[] a = bytes(50000, 2);
        zip("words/words.zip", "a.txt", a, "sub/b.txt", "bee".getBytes());
        zip("names/names.zip", "c.txt", "sea".getBytes());
        new File(tmp.getRoot(), "out").mkdir();
        // two downloads of one manager: each is heard by its own listener
        FileDownloadManager manager = new FileDownloadManager();
        download(manager, "words", events);
        List<String> second = download(manager, "names", new ArrayList<>());
        await(events, "onFinished");
        await(second, "onFinished");
        assertEquals(Arrays.asList("onAdded", "onDetail", "onFinished:true"), events);
        assertEquals(events, second);
        // Both the 50000-byte entry and the entry inside sub/ arrive unchanged, so nested folders
        // are created.
        assertArrayEquals(a, Files.readAllBytes(new File(tmp.getRoot(), "out/a.txt").toPath()));
        assertEquals("bee", new String(Files.readAllBytes(new File(tmp.getRoot(), "out/sub/b.txt").toPath())));
        assertFalse(new File(tmp.getRoot(), "save/words.zip").exists());
    }

    @Test
    public void refusesEntriesOutsideTheFolderUnknownResourcesAndStopsOnResume() throws Exception {
        // ../evil.txt would resolve to the temporary root, one level above out/, which is why that
        // spot is checked afterwards.
        zip("evil/evil.zip", "../evil.txt", "x".getBytes());
        new File(tmp.getRoot(), "out").mkdir();
        await(download(new FileDownloadManager(), "evil", events), "onFinished");
        assertEquals("onFinished:false", events.get(2));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

        List<String> missing = download(new FileDownloadManager(), "missing", new ArrayList<>());
        await(missing, "onFinished");
        assertEquals(Arrays.asList("onAdded", "onDetail", "onFinished:false"), missing);

        // resume() while the task waits: the new listener hears onResumed, then the cancelled download
        zip("words/words.zip", "a.txt", bytes(50000, 3));
        List<Runnable> held = new ArrayList<>();
        // The executor collects the task instead of running it, so the download is still waiting
        // when resume() is called; it is reset as soon as that one task is captured.
        FileDownloadManager.setExecutor(held::add);
        FileDownloadManager manager = new FileDownloadManager();
        download(manager, "words", new ArrayList<>());
        FileDownloadManager.setExecutor(null);
        List<String> resumed = new ArrayList<>();
        manager.resume("words", recorder(FileDownloadManager.FileDownloadListener.class, resumed));
        // The held task runs on its own thread, and await turns the main looper so that its
        // reports are delivered.
        new Thread(held.get(0)).start();
        await(resumed, "onCompleted");
        assertEquals(Arrays.asList("onAdded", "onResumed", "onDetail", "onCompleted"), resumed);
        assertFalse(FileDownloadManager.isDownloading("words"));
    }
}
