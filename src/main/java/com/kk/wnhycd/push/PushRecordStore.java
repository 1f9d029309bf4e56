/*
 * Keeps the last few push message IDs in a small text file so repeated deliveries can be detected,
 * and reports the hour each push event happened. isDuplicatePush both checks and records: the
 * first ID creates the file, later IDs are looked up and appended, and the file is trimmed so it
 * stays short. Read and write failures are reported and count as not duplicate.
 */
package com.kk.wnhycd.push;

import android.content.Context;
import android.text.TextUtils;

import com.kk.wnhycd.stats.StatsReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class PushRecordStore {

    public static final String LOG_TAG = "PushTag";

    /**
     * Number of old lines kept before the new ID is appended, so the file holds at most four IDs
     * after a rewrite.
     */
    private static final int MAX_RECORD_LINES = 3;

    /**
     * Sends the event type with a timestamp cut to the hour, so events group by hour. Calendar
     * months count from zero, hence the plus one, and no field is zero-padded.
     */
    public static void recordPushHour(Context ctx, String type) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String time = String.format("%d-%d-%d %d:00:00", year, month, day, hour);

        StatsReporter.onEvent(ctx, type, "push_time_key", time);
    }

    /**
     * 记录消息ID，若该ID已记录过则返回true
     */
    public static boolean isDuplicatePush(Context ctx, String messageId) {
        boolean ret = false;
        // An empty or null ID is never recorded and never counts as a duplicate.
        if (!TextUtils.isEmpty(messageId)) {
            String path = ctx.getFilesDir().getPath();
            ensureDirectory(path);
            File file = new File(path + "/kkpush_share");
            // A missing or empty file has nothing to compare against, so the ID is written fresh
            // and the call returns false.
            if (file.exists() && file.length() > 0) {
                ret = checkAndStoreRecord(file, messageId);
            } else {
                writeRecord(file, messageId);
            }
        }
        return ret;
    }

    private static void ensureDirectory(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    private static void writeRecord(File file, String messageId) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(messageId).append("\n");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(buffer.toString().getBytes());
            fos.flush();
        } catch (Exception e) {
            StackTraceElement se = (new Throwable()).getStackTrace()[0];
            StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
                    "error_report_other", "error_report_other_push");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    StackTraceElement se = (new Throwable()).getStackTrace()[0];
                    StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
                            "error_report_other", "error_report_other_push");
                }
            }
        }
    }

    /**
     * Reads the whole file and returns true if the ID is already there, ignoring case. Otherwise
     * it rewrites the file with the last three old IDs plus the new one. Stored a, b, c, d with
     * new e leaves b, c, d, e; stored a, b with new c gives a, b, c. Any exception returns false.
     */
    private static boolean checkAndStoreRecord(File file, String messageId) {
        boolean ret = false;
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            byte[] buffer = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            int len = fis.read(buffer, 0, buffer.length);
            if (-1 != len) {
                String content = new String(buffer, "UTF-8");
                if (!TextUtils.isEmpty(content)) {
                    // split drops the trailing empty string after the final newline, so "a\nb\n"
                    // yields two IDs.
                    String[] ids = content.split("\n");
                    if (containsIgnoreCase(ids, messageId)) {
                        ret = true;
                    } else {
                        StringBuffer sb = new StringBuffer();
                        if (ids.length >= MAX_RECORD_LINES) {
                            for (int i = 0; i < MAX_RECORD_LINES; i++) {
                                sb.append(ids[ids.length - MAX_RECORD_LINES + i]);
                                sb.append("\n");
                            }
                        } else {
                            sb.append(content);
                        }
                        sb.append(messageId).append("\n");
                        fos = new FileOutputStream(file);
                        fos.write(sb.toString().getBytes());
                        fos.flush();
                    }
                }
            }
        } catch (Exception e) {
            StackTraceElement se = (new Throwable()).getStackTrace()[0];
            StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
                    "error_report_other", "error_report_other_push");
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                StackTraceElement se = (new Throwable()).getStackTrace()[0];
                StatsReporter.reportError(se.getFileName() + ":" + se.getLineNumber(), e.toString(),
                        "error_report_other", "error_report_other_push");
            }
        }
        return ret;
    }

    private static boolean containsIgnoreCase(String[] ids, String messageId) {
        boolean ret = false;
        for (String id : ids) {
            if (id.equalsIgnoreCase(messageId)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

}
