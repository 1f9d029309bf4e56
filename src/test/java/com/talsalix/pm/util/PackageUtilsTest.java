/*
 * Tests PackageQuery, PackageActions, ApkPackageInfo and ApkInstaller against Robolectric's
 * package manager and file system. The first test registers a package built in the test, checks
 * every getter for it and their fallback values for an absent package, then checks the launch and
 * uninstall intents. The second copies the build's resource APK into the cache and reads archive
 * info from it. It then checks that installing starts a view intent and widens the file modes.
 */
package com.talsalix.pm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void queriesLaunchesAndUninstallsAPackage() throws Exception {
        String p = "com.example.demo";
        File apk = new File(app.getFilesDir(), "demo.apk");
        // The file holds 1234 zero bytes and is set as publicSourceDir below, and getApkSize is
        // expected to report that length.
        Files.write(apk.toPath(), new byte[1234]);
        PackageInfo info = new PackageInfo();
        info.packageName = p;
        info.versionCode = 7;
        info.versionName = "1.7";
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;
        // The Signature is built from the hex string "cafe", and getSignature is expected to
        // return the same string.
        info.signatures = new Signature[] { new Signature("cafe") };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = p;
        info.applicationInfo.nonLocalizedLabel = "Demo";
        info.applicationInfo.publicSourceDir = apk.getPath();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        Drawable icon = new ColorDrawable();
        pm.setApplicationIcon(p, icon);
        // The MAIN/LAUNCHER filter added to this activity is what lets launch find it for the
        // package.
        ComponentName main = new ComponentName(p, p + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        assertTrue(PackageQuery.isInstalled(app, p));
        assertEquals("cafe", PackageQuery.getSignature(app, p));
        assertEquals(7, PackageQuery.getVersionCode(app, p));
        assertEquals("1.7", PackageQuery.getVersionName(app, p));
        assertEquals("Demo", PackageQuery.getAppLabel(app, p));
        assertEquals(1234, PackageQuery.getApkSize(app, p));
        assertEquals(apk.getPath(), PackageQuery.getApkPath(app, p));
        assertEquals(1000L, PackageQuery.getFirstInstallTime(app, p));
        assertEquals(2000L, PackageQuery.getLastUpdateTime(app, p));
        assertSame(icon, PackageQuery.getAppIcon(app, p));
        assertEquals(7, PackageQuery.getPackageInfo2(app, p).versionCode);
        assertEquals(apk.getPath(), PackageQuery.getApplicationInfo2(app, p).publicSourceDir);

        String q = "com.example.absent";
        // An absent package gives a fallback from each getter: -1 for numbers, "" for the version
        // name and label, and null for objects.
        assertFalse(PackageQuery.isInstalled(app, q));
        assertNull(PackageQuery.getSignature(app, q));
        assertEquals(-1, PackageQuery.getVersionCode(app, q));
        assertEquals("", PackageQuery.getVersionName(app, q));
        assertEquals("", PackageQuery.getAppLabel(app, q));
        assertEquals(-1, PackageQuery.getApkSize(app, q));
        assertNull(PackageQuery.getApkPath(app, q));
        assertEquals(-1L, PackageQuery.getFirstInstallTime(app, q));
        assertEquals(-1L, PackageQuery.getLastUpdateTime(app, q));
        assertNull(PackageQuery.getAppIcon(app, q));
        assertNull(PackageQuery.getPackageInfo2(app, q));
        assertNull(PackageQuery.getApplicationInfo2(app, q));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PackageActions.launch(host, p);
        assertEquals(main, shadowOf(host).getNextStartedActivity().getComponent());
        PackageActions.uninstall(host, p);
        Intent delete = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // Uninstall starts ACTION_DELETE with a package: URI naming the package.
        assertEquals("package:" + p, delete.getDataString());
        PackageActions.launch(host, q); // no launch intent: nothing is started
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void readsAndInstallsAnApkFile() throws Exception {
        // the APK: this app's own, as aapt packs it in the build (target/resources.ap_)
        Properties config = new Properties();
        // Robolectric provides this properties file for the build, and its android_resource_apk
        // entry names the packed resource file used here as the APK.
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File apk = new File(app.getCacheDir(), "apks/app.apk");
        apk.getParentFile().mkdirs();
        Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), apk.toPath());
        String path = apk.getPath();
        assertTrue(ApkPackageInfo.hasArchiveInfo(app, path));
        assertEquals("com.kk.wnhycd", ApkPackageInfo.getArchivePackageName(app, path));
        assertEquals(1, ApkPackageInfo.getArchiveVersionCode(app, path));
        assertEquals("1.0.0", ApkPackageInfo.getArchiveVersionName(app, path));
        // GET_SIGNATURES: the unsigned APK gives no info (nor would a signed one: Robolectric's
        // StrictJarFile can't read certificates); PackageParser's old methods are gone on SDK 35
        assertNull(ApkPackageInfo.getArchivePackageInfo(app, path));
        assertNull(ApkPackageInfo.getSignature(path));
        // A missing file gives false, null and -1 instead of throwing.
        assertFalse(ApkPackageInfo.hasArchiveInfo(app, path + ".none"));
        assertNull(ApkPackageInfo.getArchivePackageName(app, path + ".none"));
        assertEquals(-1, ApkPackageInfo.getArchiveVersionCode(app, path + ".none"));

        // Owner-only modes on the folder and the file give installApk something to widen.
        Files.setPosixFilePermissions(apk.getParentFile().toPath(), PosixFilePermissions.fromString("rwx------"));
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
        ApkInstaller.installApk(app, apk);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(apk), view.getData());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context rather than an activity.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        String modes = "";
        // Polls every 50 ms for up to 10 seconds, since the mode change may land after installApk
        // returns. The cache dir and apks dir must end as rwxr-xr-x and the APK as rw-r--r--.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            modes = PosixFilePermissions.toString(Files.getPosixFilePermissions(app.getCacheDir().toPath()))
                    + PosixFilePermissions.toString(Files.getPosixFilePermissions(apk.getParentFile().toPath()))
                    + PosixFilePermissions.toString(Files.getPosixFilePermissions(apk.toPath()));
            if (modes.equals("rwxr-xr-xrwxr-xr-xrw-r--r--")) break;
        }
        assertEquals("rwxr-xr-xrwxr-xr-xrw-r--r--", modes);
    }
}
