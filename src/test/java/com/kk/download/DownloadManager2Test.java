/*
 * Downloads a file from the local update server through DownloadManager2 and checks the listener's
 * events, the bytes written to the target and what is left in the save folder. serve() must run
 * first, because it publishes the data and creates the save folder and target path that both
 * download helpers use.
 */
package com.kk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DownloadManager2Test extends DownloadTestSupport {

    /**
     * 100000 random bytes from seed 1 are served as the file, so an all-zero prefix differs from
     * its real start.
     */
    byte[] data = bytes(100000, 1);
    File dir;
    File target;

    /**
     * Downloads voice.bin to the target with a fresh manager and waits, turning the main looper,
     * until onFinished is heard; size goes straight to the manager, and the resume test passes the
     * length of the partial file already in the save folder.
     */
    private List<String> download(int size) throws Exception {
        List<String> heard = download(new DownloadManager2(), server.base() + "/v/voice.bin", size, target);
        await(heard, "onFinished");
        return heard;
    }

    private List<String> download(DownloadManager2 manager, String url, int size, File to) throws Exception {
        List<String> heard = new ArrayList<>();
        // The save folder is passed with a trailing slash, and each call gets its own recording
        // listener.
        manager.download(context, url, size, dir + "/", to.getPath(), "x", recorder(DownloadManager2.DownloadListener.class, heard));
        return heard;
    }

    private void serve() throws Exception {
        new File(root, "v").mkdir();
        Files.write(new File(root, "v/voice.bin").toPath(), data);
        dir = tmp.newFolder("dl");
        target = new File(tmp.getRoot(), "voice.bin");
    }

    @Test
    public void downloadsAFileCheckedByItsEtagToTheTarget() throws Exception {
        serve();
        // two downloads of one manager: each is heard by its own listener
        DownloadManager2 manager = new DownloadManager2();
        Files.write(new File(root, "v/other.bin").toPath(), data);
        List<String> first = download(manager, server.base() + "/v/voice.bin", 0, target);
        List<String> second = download(manager, server.base() + "/v/other.bin", 0, new File(tmp.getRoot(), "other.bin"));
        await(first, "onFinished");
        await(second, "onFinished");
        assertEquals(Arrays.asList("onAdded", "onRemoved", "onFinished:true"), first);
        assertEquals(first, second);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertFalse(new File(dir, "voice.bin").exists());
    }

    @Test
    public void resumesAPartialFileWithRangeAndRefusesAWrongEtag() throws Exception {
        serve();
        // the right first 40000 bytes: only the rest is asked for (Range), and the whole matches the ETag
        Files.write(new File(dir, "voice.bin").toPath(), Arrays.copyOf(data, 40000));
        // get(2) is the third event, after onAdded and onRemoved.
        assertEquals("onFinished:true", download(40000).get(2));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // wrong first bytes: the joined file's SHA-1 is not the ETag, so it is deleted and the target left alone
        assertTrue(target.delete());
        Files.write(new File(dir, "voice.bin").toPath(), new byte[40000]);
        assertEquals("onFinished:false", download(40000).get(2));
        assertFalse(new File(dir, "voice.bin").exists());
        assertFalse(target.exists());
    }
}
