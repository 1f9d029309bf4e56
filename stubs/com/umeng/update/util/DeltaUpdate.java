/*
 * Stand-in for the Umeng update SDK's native bspatch (com.umeng.update.util.DeltaUpdate), which can't be
 * had here: the patching is handed on to io.sigpipe:jbsdiff.
 */
package com.umeng.update.util;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class DeltaUpdate {

    public static boolean isInited() {
        return true;
    }

    /** Writes newFile from oldFile and the bsdiff patch patchFile; 0 on success, -1 on failure. */
    public static int bspatch(String oldFile, String patchFile, String newFile) {
        try {
            byte[] old = Files.readAllBytes(new File(oldFile).toPath());
            byte[] patch = Files.readAllBytes(new File(patchFile).toPath());
            try (OutputStream out = new FileOutputStream(newFile)) {
                Patch.patch(old, patch, out);
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
