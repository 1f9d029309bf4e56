package com.talsalix.pm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.File;

/**
 * <p>
 * This class provides a set of public methods to get the information of any
 * package installed in current Android device.
 * </p>
 *
 */
public class PackageQuery {
    /**
     * Check the specified package is installed or not.
     *
     * @return {@code true} when package is installed, otherwise return
     *         {@code false}
     */
    public static boolean isInstalled(Context context, String packageName) {
        // Any exception, including a missing package, yields false.
        boolean ret = false;

        try {
            context.getPackageManager().getPackageInfo(packageName, 0);

            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Get the signature of the specified package.
     */
    public static String getSignature(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        String signature = null;

        try {
            // Exceptions, including a missing package, leave signature null.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            if (packageInfo != null) {
                if (packageInfo.signatures != null) {
                    // Only the first signature is read.
                    signature = packageInfo.signatures[0].toCharsString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * Get the version code of the specified package.
     */
    public static int getVersionCode(Context context, String packageName) {
        // -1 when the package is not found.
        int versionCode = -1;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Get the version name of the specified package.
     */
    public static String getVersionName(Context context, String packageName) {
        // Empty string when the package is not found; a package's own null versionName is passed
        // through as null.
        String versionName = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Get the application label mapping to the specified package.
     */
    public static String getAppLabel(Context context, String packageName) {
        // Empty string when the package is not found.
        String label = "";

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

            if (ai != null) {
                label = pm.getApplicationLabel(ai).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return label;
    }

    /**
     * Get the file size (unit Byte). <br/>
     */
    public static int getApkSize(Context context, String packageName) {

        // -1 when the package is not found.
        int apkSize = -1;

        try {

            ApplicationInfo info = context.getPackageManager().
                    getApplicationInfo(packageName, 0);

            File appFile = new File(info.publicSourceDir);
            // The long length is cast to int, so sizes of 2 GiB or more wrap. File.length gives 0
            // if the file cannot be read.
            apkSize = (int) appFile.length();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return apkSize;

    }


    /**
     * Get the apk path on phone.
     *
     * @param packageName installed package name (also apk package name)
     * @return null if installed app has not been found! apk path on phone
     * otherwise.
     */
    public static String getApkPath(Context context, String packageName) {
        // Null when the package is not found.
        String apkPath = null;

        try {
            ApplicationInfo info =
                    context.getPackageManager().getApplicationInfo(packageName, 0);

            apkPath = info.publicSourceDir;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return apkPath;
    }

    /**
     * Get the time when the specified package was first installed.
     */
    public static long getFirstInstallTime(Context context, String packageName) {
        // Stays -1 on API 8 and below, and when the package is not found.
        long firstInstalled = -1;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);

            // firstInstallTime only exists above FROYO.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                firstInstalled = info.firstInstallTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return firstInstalled;
    }

    /**
     * Get the specified package's last update time by given a package name.
     *
     * @param context     The {@link Context} delegated
     * @param packageName The package name
     * @return Returns the application's last time update by given specified
     *         package name, otherwise, and returns {@code -1} when package was
     *         not found.
     */
    public static long getLastUpdateTime(Context context, String packageName) {
        long lastModified = -1;

        // On FROYO and below there is no lastUpdateTime, so the APK file's modification time is
        // used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            lastModified = getFileLastModified(context, packageName);
        } else {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        packageName, 0);
                lastModified = info.lastUpdateTime;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return lastModified;
    }

    /**
     * Get the specified package's application icon by given it's
     * package name.
     *
     * @param context     The {@link Context} delegated
     * @param packageName The package name
     * @return Returns the icon's {@link Drawable} of the specified package,
     *         otherwise, and return {@code null} when package was not found.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;

        try {
            // Null when the package is not found.
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return icon;
    }

    /**
     * Get the specified package's {@link PackageInfo} identify by package name.
     *
     * @param context     The {@link Context} delegated
     * @param packageName The installed package's name
     * @return The package name mapping package's {@link PackageInfo} object
     */
    public static PackageInfo getPackageInfo2(Context context, String packageName) {
        PackageInfo packageInfo = null;

        try {
            // Flags 0: no components or signatures are filled in. Null when not found.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * Get the specified installed package application's information by given
     * it's identification {@code packageName}.
     *
     * @param context     The {@link Context} delegated
     * @param packageName The package identification for the specified package,
     *                    the unique value under the same Android OS
     * @return The specified package with it's application information of
     *         {@link ApplicationInfo} object, otherwise returns {@code null}
     *         when specified circumstances.
     */
    public static ApplicationInfo getApplicationInfo2(Context context, String packageName) {
        ApplicationInfo appInfo = null;

        try {
            // Null when the package is not found.
            appInfo = context
                    .getPackageManager()
                    .getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appInfo;
    }

    /**
     * This is a backup solution for getting the last update time of the
     * specified package on Android API version 8 (Android 2.2) or lower.
     */
    private static long getFileLastModified(Context context, String packageName) {
        // -1 when the package is not found. File.lastModified gives 0 if the file is missing or
        // unreadable.
        long lastModified = -1;

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);

            File file = new File(info.publicSourceDir);
            lastModified = file.lastModified();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastModified;
    }
}
