/*
 * Checks that an update query tries its hosts in order, getting past one that refuses connections
 * and one whose server lacks the resource, and returns the third host's details for words.
 */
package com.kk.download;

import static org.junit.Assert.assertEquals;

import com.kk.stubs.UpdateServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class UpdateQueryTest extends DownloadTestSupport {

    @Test
    public void passesOverAnUnreachableHostAndAHostWithoutTheResource() throws Exception {
        File zip = zip("words/words.zip", "a.txt", "a".getBytes());
        // Binding port 0 takes a free loopback port, and closing the socket leaves nothing
        // listening on it.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        UpdateServer empty = new UpdateServer(tmp.newFolder("empty"), 0);
        UpdateQuery.setQueryHosts(new String[] {
            "http://127.0.0.1:" + closed.getLocalPort() + "/client/query.do?", empty.queryHost(), server.queryHost()});
        UpdateQuery.UpdateInfo info = UpdateQuery.query(context, "wnhycd", "token", "words", 1, 0);
        empty.stop();
        assertEquals("words", info.resName);
        assertEquals(zip.length(), info.size);
        assertEquals(FileUtils.fileMd5(context, zip.getPath()), info.md5);
        assertEquals(server.base() + "/words/words.zip", info.downloadUrl);
        // No patch zip is served, so the patch url comes back empty.
        assertEquals("", info.patchUrl);
    }
}
