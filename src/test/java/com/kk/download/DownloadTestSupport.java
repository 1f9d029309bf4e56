package com.kk.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.kk.stubs.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up: an UpdateServer on a temp folder that UpdateQuery asks, listeners that record their calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestSupport {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Context context;
    File root;
    UpdateServer server;
    /**
     * This is a shared event list for subclasses that need only one recorder.
     */
    final List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        root = tmp.newFolder("server");
        server = new UpdateServer(root, 0);
        // UpdateQuery is pointed only at the local server for every test.
        UpdateQuery.setQueryHosts(new String[] {server.queryHost()});
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A listener that adds each call but onProgress to into: its name, and ":" + a boolean argument. */
    static <T> T recorder(Class<T> type, List<String> into) {
        // The proxy returns null, so the listener methods must be void or return an object type. A
        // primitive return would throw.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Each listener method must take at least one argument, because args is null for a
            // method with none.
            Object last = args[args.length - 1];
            if (!method.getName().equals("onProgress")) {
                into.add(method.getName() + (last instanceof Boolean ? ":" + last : ""));
            }
            return null;
        }));
    }

    /** Runs the main looper until into holds an event starting with prefix (10 s at most). */
    static void await(List<String> into, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (into.stream().noneMatch(e -> e.startsWith(prefix)) && System.currentTimeMillis() < end) {
            // idle runs the callbacks posted to the main looper, so they reach the recorder. The
            // sleep gives background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle flushes events posted after the match. On timeout this returns without
        // failing, so callers must assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Writes a zip of (name, byte[]) pairs at root/path. */
    File zip(String path, Object... entries) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries alternate between a name and its bytes. An odd count throws on the last
            // name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
        return file;
    }
}
