/*
 * Static pass-throughs to DeltaUpdate: an initialization check, and a bspatch call that turns an
 * old file plus a patch into a new file.
 */
package com.kk.download;

import com.umeng.update.util.DeltaUpdate;

public class DeltaPatcher {

    public static boolean isInitialized() {
        return DeltaUpdate.isInited();
    }

    public static int applyPatch(String oldApk, String patchFile, String newApk) {
        return DeltaUpdate.bspatch(oldApk, patchFile, newApk);
    }
}
