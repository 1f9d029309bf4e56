/*
 * Checks how ResourceManager updates a local file from the update server. It can replace the file
 * with the full zipped package, or apply a binary patch to the file already present, keeping the
 * old file when the result does not check out. It also checks that two keys run side by side with
 * separate listeners, and that resume() on a held task ends it as cancelled.
 */
package com.kk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResourceManagerTest extends DownloadTestSupport {

    byte[] v1 = bytes(60000, 4);
    /**
     * Copying to a larger length pads with zeros, so v2 is v1 followed by 10000 zero bytes.
     */
    byte[] v2 = Arrays.copyOf(v1, 70000);

    private File target() {
        return new File(tmp.getRoot(), "dict.db");
    }

    private DownloadTask2.DownloadInfo download(ResourceManager manager, List<String> heard) {
        return download(manager, "dict", heard);
    }

    /**
     * The target is key + .db in the temporary root, so the key dict writes dict.db; the task's
     * info is read from the static tasks map straight after the call.
     */
    private DownloadTask2.DownloadInfo download(ResourceManager manager, String key, List<String> heard) {
        manager.download(context, "wnhycd", "token", key, 2, 0, 0, tmp.getRoot() + "/save/",
            new File(tmp.getRoot(), key + ".db").getPath(), null, recorder(ResourceManager.ResourceListener.class, heard));
        return ResourceManager.tasks.get(key);
    }

    @Test
    public void replacesTheTargetWithTheFullPackage() throws Exception {
        zip("dict/dict.zip", "dict.db", v2);
        Files.write(target().toPath(), v1);
        download(new ResourceManager(), events);
        await(events, "onFinish");
        // With only the full package served, the expected events include onFailure before the
        // successful finish.
        assertEquals(Arrays.asList("onStart", "onSuccess", "onFailure", "onFinish:true"), events);
        assertArrayEquals(v2, Files.readAllBytes(target().toPath()));
        assertFalse(new File(tmp.getRoot(), "save/dict.zip").exists());
    }

    @Test
    public void patchesAPresentTargetAndRefusesAWrongResult() throws Exception {
        // Two flipped bits make v2 differ from v1 inside their shared first 60000 bytes as well as
        // by the added tail.
        v2[100] ^= 1;
        v2[30000] ^= 1;
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // A bsdiff-format patch that turns v1 into v2, served zipped next to the full package.
        Diff.diff(v1, v2, patch);
        zip("dict/dict.zip", "dict.db", v2);
        File patchZip = zip("dict/dict.patch.zip", "dict.patch", patch.toByteArray());
        Files.write(target().toPath(), v1);
        DownloadTask2.DownloadInfo info = download(new ResourceManager(), events);
        await(events, "onFinish");
        // events.get(3) is the fourth event, onFinish.
        assertEquals("onFinish:true", events.get(3));
        assertArrayEquals(v2, Files.readAllBytes(target().toPath()));
        assertEquals(patchZip.length(), info.downloadedBytes); // the patch, not the package, was downloaded
        // an old file other than the patch's source: the result's md5 is wrong and the target stays
        byte[] other = bytes(60000, 5);
        Files.write(target().toPath(), other);
        List<String> heard = new ArrayList<>();
        download(new ResourceManager(), heard);
        await(heard, "onFinish");
        assertEquals(Arrays.asList("onStart", "onSuccess", "onFinish:false"), heard);
        assertArrayEquals(other, Files.readAllBytes(target().toPath()));
    }

    @Test
    public void eachDownloadIsHeardByItsOwnListener() throws Exception {
        zip("dict/dict.zip", "dict.db", v2);
        zip("word/word.zip", "word.db", v1);
        ResourceManager manager = new ResourceManager();
        List<String> heard = new ArrayList<>();
        download(manager, "dict", events);
        download(manager, "word", heard);
        await(events, "onFinish");
        await(heard, "onFinish");
        assertEquals(Arrays.asList("onStart", "onSuccess", "onFinish:true"), events);
        assertEquals(events, heard);
        assertArrayEquals(v1, Files.readAllBytes(new File(tmp.getRoot(), "word.db").toPath()));
    }

    @Test
    public void resumeStopsARunningDownloadAsCancelled() throws Exception {
        zip("dict/dict.zip", "dict.db", v2);
        List<Runnable> held = new ArrayList<>();
        ResourceManager.setExecutor(held::add);
        ResourceManager manager = new ResourceManager();
        download(manager, new ArrayList<>());
        ResourceManager.setExecutor(null);
        manager.resume("dict", recorder(ResourceManager.ResourceListener.class, events));
        new Thread(held.get(0)).start();
        await(events, "onCancel");
        // events is filled only by the listener handed to resume(), yet it is expected to hear
        // onStart as well.
        assertEquals(Arrays.asList("onStart", "onPause", "onSuccess", "onCancel"), events);
        assertFalse(ResourceManager.isRunning("dict"));
        // The cancelled task leaves no dict.db behind.
        assertFalse(target().exists());
    }
}
