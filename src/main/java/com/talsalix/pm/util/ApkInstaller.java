/*
 * Opens the system installer screen for an APK. When the file lies under this app's cache
 * directory, it first runs chmod 755 on the cache directory and on each directory below it on the
 * way to the file, then chmod 644 on the file itself.
 */
package com.talsalix.pm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkInstaller {

    public static void installApk(Context context, File file) {
        String cacheDir = context.getCacheDir().getPath();
        String filePath = file.getPath();
        // Files inside the private cache dir need read/traverse permissions on every path level so the installer can read them
        if (filePath.startsWith(cacheDir)) {
            int startAt = 0;
            while (true) {
                if (startAt == 0) {
                    startAt = cacheDir.length();
                } else {
                    startAt++;
                }
                // Example: cache C, file C/a/b.apk. The first search starts at the slash right
                // after C, so C gets 755. The next search finds C/a, which also gets 755. Then no
                // slash remains and b.apk gets 644.
                startAt = filePath.indexOf("/", startAt);
                if (startAt == -1) {
                    runChmod(filePath, "644");
                    break;
                } else {
                    runChmod(filePath.substring(0, startAt), "755");
                }
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private static void runChmod(String filePath, String mode) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "chmod", mode, filePath });
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
