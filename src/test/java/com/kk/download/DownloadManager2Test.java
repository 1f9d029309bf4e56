package com.kk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DownloadManager2Test extends DownloadTestSupport {

    byte[] data = bytes(100000, 1);
    File dir;
    File target;

    private List<String> download(int size) throws Exception {
        return download(server.base(), size);
    }

    private List<String> download(String base, int size) throws Exception {
        List<String> heard = new ArrayList<>();
        new DownloadManager2().download(context, base + "/v/voice.bin", size, dir + "/", target.getPath(), "x",
            recorder(DownloadManager2.DownloadListener.class, heard));
        await(heard, "onFinished");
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
        assertEquals(Arrays.asList("onAdded", "onRemoved", "onFinished:true"), download(0));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertFalse(new File(dir, "voice.bin").exists());
    }

    @Test
    public void resumesAPartialFileWithRangeAndRefusesAWrongEtag() throws Exception {
        serve();
        // the right first 40000 bytes: only the rest is asked for (Range), and the whole matches the ETag
        Files.write(new File(dir, "voice.bin").toPath(), Arrays.copyOf(data, 40000));
        assertEquals("onFinished:true", download(40000).get(2));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // wrong first bytes: the joined file's SHA-1 is not the ETag, so it is deleted and the target left alone
        assertTrue(target.delete());
        Files.write(new File(dir, "voice.bin").toPath(), new byte[40000]);
        assertEquals("onFinished:false", download(40000).get(2));
        assertFalse(new File(dir, "voice.bin").exists());
        assertFalse(target.exists());
    }

    @Test
    public void writesTheWholeFileFromTheStartWhenTheServerIgnoresRange() throws Exception {
        serve();
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("ETag", HashUtils.sha1(data));
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        plain.start();
        try {
            Files.write(new File(dir, "voice.bin").toPath(), new byte[40000]);
            assertEquals("onFinished:true", download("http://127.0.0.1:" + plain.getAddress().getPort(), 40000).get(2));
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        } finally {
            plain.stop(0);
        }
    }
}
