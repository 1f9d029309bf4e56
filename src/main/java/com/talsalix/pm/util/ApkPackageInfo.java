/*
 * Reads metadata from an APK file on disk that need not be installed. The package-name, version,
 * full-info and existence readers each ask PackageManager.getPackageArchiveInfo, and they treat a
 * thrown exception the same as an unreadable archive: null, -1 or false. getSignature picks, by
 * SDK level, one of four reflective routines. Each drives the hidden
 * android.content.pm.PackageParser in a fixed order: construct it with the path, parsePackage,
 * collectCertificates, then generatePackageInfo with GET_SIGNATURES, keeping the first signature
 * as text. The four routines differ only in the generatePackageInfo parameter list they look up
 * and the extra arguments they pass.
 */
package com.talsalix.pm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

@SuppressLint({ "NewApi" })
public class ApkPackageInfo {

    /**
     * 获取APK文件的包签名信息
     */
    public static String getSignature(String apkfilePath) {
        // Each level maps to the routine whose generatePackageInfo form it looks up. Level 8 takes
        // three parameters, 9 to 15 take five, and 16 takes six with a HashSet. Every other level,
        // including 17, 18, anything above and anything below 8, goes to the seven-parameter form
        // with PackageUserState. For example, SDK 16 calls getSignatureV16, while SDK 7 and SDK 19
        // both reach getSignatureV17.
        switch (Build.VERSION.SDK_INT) {
        case 8:
            return getSignatureLegacy(apkfilePath);

        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            return getSignatureV1(apkfilePath);

        case 16:
            return getSignatureV16(apkfilePath);

        case 17:
        case 18:
            return getSignatureV17(apkfilePath);

        default:
            return getSignatureV17(apkfilePath);
        }
    }

    /**
     * 获取APK文件的包名信息
     */
    public static String getArchivePackageName(Context context, String apkfilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks only for the basic fields. An archive the platform cannot parse gives
            // null, and a printed exception also leaves null, so callers see null either way.
            packageInfo = pm.getPackageArchiveInfo(apkfilePath, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo != null ? packageInfo.packageName : null;
    }

    /**
     * 获取APK文件的版本信息
     */
    public static int getArchiveVersionCode(Context context, String apkfilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageArchiveInfo(apkfilePath, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // -1 marks a missing or unparsable archive, so callers must check for it before comparing
        // version codes.
        return packageInfo == null ? -1 : packageInfo.versionCode;
    }

    /**
     * 获取APK文件的版本信息
     */
    public static String getArchiveVersionName(Context context, String apkfilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageArchiveInfo(apkfilePath, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null, not an empty string, for a missing or unparsable archive; an archive that declares
        // no versionName also gives null.
        return packageInfo != null ? packageInfo.versionName : null;
    }

    /**
     * 获取APK文件的PackageInfo
     */
    public static PackageInfo getArchivePackageInfo(Context context, String apkfilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // Unlike the other readers, this one asks in a single parse for activities, receivers,
            // services, providers, instrumentation, signatures, gids, permissions and
            // configurations. The result is returned as is and may be null.
            packageInfo = pm.getPackageArchiveInfo(apkfilePath, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                    | PackageManager.GET_PROVIDERS | PackageManager.GET_INSTRUMENTATION | PackageManager.GET_SIGNATURES | PackageManager.GET_GIDS
                    | PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * 判断是否存在APK文件的信息
     */
    public static boolean hasArchiveInfo(Context context, String apkfilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageArchiveInfo(apkfilePath, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // True exactly when the archive parsed into a PackageInfo; a thrown exception counts as
        // false.
        return packageInfo == null ? false : true;
    }

    // Used for SDK 8, where the generatePackageInfo looked up takes (Package, int[], int). The
    // other three routines repeat these steps and differ only in that lookup and its call.
    @SuppressLint("InlinedApi")
    private static String getSignatureLegacy(String apkfilePath) {
        String signature = null;

        // Each listed reflective failure is printed and swallowed, leaving the result null. Any
        // runtime exception not listed here, such as a NullPointerException or a
        // ClassCastException from the cast, propagates to the caller.
        try {
            Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
            // PackageParser is built from the archive path string. parsePackage later receives the
            // same path again, both as a File and as a string.
            Constructor<?> pkgParserConstructor = pkgParserCls.getConstructor(new Class[] { String.class });
            Method pkgParser_parsePackageMtd = pkgParserCls.getMethod("parsePackage", new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
            // getClasses lists the public nested classes. They are scanned for
            // PackageParser$Package because it is the parameter type needed to look up
            // collectCertificates and generatePackageInfo.
            Class<?>[] innerClasses = pkgParserCls.getClasses();

            Class<?> packageParserPacketCls = null;

            for (int i = 0; i < innerClasses.length; i++) {
                if (innerClasses[i].getName().equals("android.content.pm.PackageParser$Package")) {
                    packageParserPacketCls = innerClasses[i];
                    break;
                }
            }

            Method pkgParser_collectCertificatesMtd = pkgParserCls.getMethod("collectCertificates", new Class[] { packageParserPacketCls, int.class });
            Method pkgParser_generatePackageInfoMtd = pkgParserCls.getMethod("generatePackageInfo", new Class[] { packageParserPacketCls, int[].class,
                    int.class });

            Object pkgParserObj = pkgParserConstructor.newInstance(new Object[] { apkfilePath });
            DisplayMetrics metrics = new DisplayMetrics();
            // parsePackage requires a DisplayMetrics. setToDefaults fills it with default values
            // instead of reading a display, and the parse flags are 0.
            metrics.setToDefaults();
            Object pkgObj =pkgParser_parsePackageMtd.invoke(pkgParserObj, new Object[] { new File(apkfilePath), apkfilePath, metrics, 0 });

            // A null parse result means the archive could not be parsed, so the method returns
            // null before any certificate work.
            if (pkgObj == null) {
                return null;
            }

            // Collects certificates into the parsed package object. It comes before
            // generatePackageInfo so that the GET_SIGNATURES request has signatures to copy.
            pkgParser_collectCertificatesMtd.invoke(pkgParserObj, new Object[] { pkgObj, 0 });

            // The int[] argument is passed as null and only GET_SIGNATURES is requested, so the
            // returned PackageInfo matters here only for its signatures field.
            PackageInfo pkgInfo = (PackageInfo) pkgParser_generatePackageInfoMtd.invoke(pkgParserObj, new Object[] { pkgObj, null, PackageManager.GET_SIGNATURES });

            if (pkgInfo != null) {
                Signature[] signatures = pkgInfo.signatures;

                // Only the first signature is kept, turned into a hex character string by
                // toCharsString. An APK with several signers yields just signatures[0], and a null
                // or empty array leaves the result null.
                if ((signatures != null) && (signatures.length > 0)) {
                    Signature sig = signatures[0];

                    signature = sig.toCharsString();
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return signature;
    }

    @SuppressLint("InlinedApi")
    private static String getSignatureV1(String apkfilePath) {
        String signature = null;

        try {
            Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
            Constructor<?> pkgParserConstructor = pkgParserCls.getConstructor(new Class[] { String.class });

            Method pkgParser_parsePackageMtd = pkgParserCls.getMethod("parsePackage", new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
            Class<?>[] innerClasses = pkgParserCls.getClasses();
            Class<?> packageParserPacketCls = null;

            for (int i = 0; i < innerClasses.length; i++) {
                if (innerClasses[i].getName().equals("android.content.pm.PackageParser$Package")) {
                    packageParserPacketCls = innerClasses[i];
                    break;
                }
            }

            Method pkgParser_collectCertificatesMtd = pkgParserCls.getMethod("collectCertificates", new Class[] { packageParserPacketCls, int.class });
            // For SDK 9 to 15, generatePackageInfo is looked up with two trailing long parameters
            // after (Package, int[], int).
            Method pkgParser_generatePackageInfoMtd = pkgParserCls.getMethod("generatePackageInfo", new Class[] { packageParserPacketCls, int[].class, int.class,
                    long.class, long.class });

            Object pkgParserObj = pkgParserConstructor.newInstance(new Object[] { apkfilePath });
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();

            Object packageObj =  pkgParser_parsePackageMtd.invoke(pkgParserObj, new Object[] { new File(apkfilePath), apkfilePath, metrics, 0 });

            if (packageObj == null) {
                return null;
            }

            pkgParser_collectCertificatesMtd.invoke(pkgParserObj, new Object[] { packageObj, 0 });

            // The two trailing zeros are boxed Integers. Method.invoke unboxes them and widens
            // them to the long parameters, so no L suffix is needed.
            PackageInfo pkgInfo = (PackageInfo) pkgParser_generatePackageInfoMtd.invoke(pkgParserObj, new Object[] { packageObj, null, PackageManager.GET_SIGNATURES, 0, 0 });

            if (pkgInfo != null) {
                Signature[] signatures = pkgInfo.signatures;
                if ((signatures != null) && (signatures.length > 0)) {
                    Signature sig = signatures[0];

                    signature = sig.toCharsString();
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return signature;
    }

    @SuppressLint("InlinedApi")
    private static String getSignatureV16(String apkfilePath) {
        String signature = null;

        try {
            Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
            Constructor<?> pkgParserConstructor = pkgParserCls.getConstructor(new Class[] { String.class });

            Method pkgParser_parsePackageMtd = pkgParserCls.getMethod("parsePackage", new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
            Class<?>[] innerClasses = pkgParserCls.getClasses();
            Class<?> packageParserPacketCls = null;

            for (int i = 0; i < innerClasses.length; i++) {
                if (innerClasses[i].getName().equals("android.content.pm.PackageParser$Package")) {
                    packageParserPacketCls = innerClasses[i];
                    break;
                }
            }

            Method pkgParser_collectCertificatesMtd = pkgParserCls.getMethod("collectCertificates", new Class[] { packageParserPacketCls, int.class });
            // SDK 16 adds a HashSet parameter after the two longs, so the lookup must list
            // HashSet.class exactly. Any other declared type makes getMethod throw
            // NoSuchMethodException.
            Method pkgParser_generatePackageInfoMtd = pkgParserCls.getMethod("generatePackageInfo", new Class[] { packageParserPacketCls, int[].class, int.class,
                    long.class, long.class, HashSet.class });

            Object pkgParserObj = pkgParserConstructor.newInstance(new Object[] { apkfilePath });

            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            Object packageObj = pkgParser_parsePackageMtd.invoke(pkgParserObj, new Object[] { new File(apkfilePath), apkfilePath, metrics, 0 });

            if (packageObj == null) {
                return null;
            }

            pkgParser_collectCertificatesMtd.invoke(pkgParserObj, new Object[] { packageObj, 0 });

            // A fresh empty HashSet fills that extra argument; it is created per call and not
            // kept.
            PackageInfo pkgInfo = (PackageInfo) pkgParser_generatePackageInfoMtd.invoke(pkgParserObj, new Object[] { packageObj, null, PackageManager.GET_SIGNATURES, 0, 0, new HashSet() });

            if (pkgInfo != null) {
                Signature[] signatures = pkgInfo.signatures;
                if ((signatures != null) && (signatures.length > 0)) {
                    Signature sig = signatures[0];
                    signature = sig.toCharsString();
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return signature;
    }

    @SuppressLint("InlinedApi")
    private static String getSignatureV17(String apkfilePath) {
        String signature = null;

        try {
            Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
            // The hidden PackageUserState class is loaded too, because its type is the seventh
            // generatePackageInfo parameter. On a platform without it, the ClassNotFoundException
            // is printed and null is returned.
            Class<?> pkgUserStateCls = Class.forName("android.content.pm.PackageUserState");
            Constructor<?> pkgParserConstructor = pkgParserCls.getConstructor(new Class[] { String.class });
            // new Class[0] selects the no-argument constructor, which is used below to make a
            // default user state.
            Constructor<?> pkgUserStateConstructor = pkgUserStateCls.getConstructor(new Class[0]);

            Method pkgParser_parsePackageMtd = pkgParserCls.getMethod("parsePackage", new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
            Class<?>[] innerClasses = pkgParserCls.getClasses();
            Class<?> packageParserPacketCls = null;

            for (int i = 0; i < innerClasses.length; i++) {
                if (innerClasses[i].getName().equals("android.content.pm.PackageParser$Package")) {
                    packageParserPacketCls = innerClasses[i];
                    break;
                }
            }

            Method pkgParser_collectCertificatesMtd = pkgParserCls.getMethod("collectCertificates", new Class[] { packageParserPacketCls, int.class });
            Method pkgParser_generatePackageInfoMtd = pkgParserCls.getMethod("generatePackageInfo", new Class[] { packageParserPacketCls, int[].class, int.class,
                    long.class, long.class, HashSet.class, pkgUserStateCls });

            Object pkgParserObj = pkgParserConstructor.newInstance(new Object[] { apkfilePath });

            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            Object packageObj = pkgParser_parsePackageMtd.invoke(pkgParserObj, new Object[] { new File(apkfilePath), apkfilePath, metrics, 0 });

            if (packageObj == null) {
                return null;
            }

            pkgParser_collectCertificatesMtd.invoke(pkgParserObj, new Object[] { packageObj, 0 });

            // The user state is built only after parsing and certificate collection succeed. It is
            // then passed as the last argument, alongside the empty HashSet.
            Object packageUserStateObj = pkgUserStateConstructor.newInstance(new Object[0]);
            PackageInfo pkgInfo = (PackageInfo) pkgParser_generatePackageInfoMtd.invoke(pkgParserObj, new Object[] { packageObj, null, PackageManager.GET_SIGNATURES, 0, 0, new HashSet(),
                    packageUserStateObj });

            if (pkgInfo != null) {
                Signature[] signatures = pkgInfo.signatures;
                if ((signatures != null) && (signatures.length > 0)) {
                    Signature sig = signatures[0];
                    signature = sig.toCharsString();
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Null when the class or a method is missing, when the parse fails, or when the archive
        // carries no signatures; otherwise the first signer's character string.
        return signature;
    }
}
