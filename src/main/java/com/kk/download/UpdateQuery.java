/*
 * Asks an update service whether a newer version of a resource exists, trying a list of hosts in
 * order until one answers with usable data. For each host it builds a GET URL with a token derived
 * through FileUtils.md5Hex, fetches the body with 30-second timeouts, records a stats event for
 * that host, and parses the JSON into an UpdateInfo. Hosts are used in order, and the loop stops
 * at the first answer that parses. It returns null when the network is down or no host gives a
 * parseable answer.
 */
package com.kk.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class UpdateQuery {

    /**
     * Each field is filled from the matching key of the response's data object.
     */
    public static class UpdateInfo {
        public String resName;
        public int versionCode;
        public int supportVersion;
        public String userVersion;
        public String updateContent;
        public String downloadUrl;
        public int size;
        public String md5;
        public String patchUrl;
        public String patchMd5;
        public String sourceMd5;
    }

    private static final String statusKey = "status";
    private static final String dataKey = "data";
    private static final String appNameKey = "appName";
    private static final String resNameKey = "resName";
    private static final String versionCodeKey = "versionCode";
    private static final String supportVersionKey = "supportVersion";
    private static final String userVersionKey = "userVersion";
    private static final String updateContentKey = "updateContent";
    private static final String downloadUrlKey = "downloadUrl";
    private static final String sizeKey = "size";
    private static final String md5Key = "md5";
    private static final String patchUrlKey = "patchUrl";
    private static final String patchMd5Key = "patchMd5";
    private static final String sourceMd5Key = "sourceMd5";

    /**
     * Sent as the Host header and used for the certificate name check, even when the URL holds a
     * numeric address.
     */
    private static final String hostName = "update-server.example";

    private static final String appParam = "app";
    private static final String resourceParam = "resource";
    private static final String versionCodeParam = "versionCode";
    private static final String supportVersionParam = "supportVersion";
    private static final String channelParam = "channel";
    private static final String midParam = "mid";
    private static final String tokenParam = "token";

    /**
     * Array order is the fallback order, and each entry already ends with "?" so parameters can be
     * appended directly.
     */
    private static final String[] queryHosts = new String[] {
        "https://update-server.example/client/query.do?",
        "https://203.0.113.10/client/query.do?",
        "https://203.0.113.11/client/query.do?",
        "https://203.0.113.12/client/query.do?"
    };

    /**
     * Parallel to the host list: fallbackTags[i] labels the stats event for host i.
     */
    private static final String[] fallbackTags = new String[] {
        StatKeys.REQUEST_PACKAGE_EVENT,
        StatKeys.REQUEST_PACKAGE_IP1,
        StatKeys.REQUEST_PACKAGE_IP2,
        StatKeys.REQUEST_PACKAGE_IP3
    };

    private static String[] hosts;

    // query hosts used instead of queryHosts (at most as many), e.g. "http://127.0.0.1:8080/client/query.do?"; null: queryHosts
    public static void setQueryHosts(String[] newHosts) {
        hosts = newHosts;
    }

    /**
     * Does blocking network I/O on the calling thread.
     */
    public static UpdateInfo query(Context context, String app, String token, String resource, int version, int supportVersion) {
        return queryWithHosts(context, app, token, resource, version, supportVersion);
    }

    private static UpdateInfo queryWithHosts(Context context, String app, String token, String resource, int version, int supportVersion) {
        UpdateInfo upgradeInfo = null;
        // When offline, no host is tried and no stats event is recorded.
        if (!FileUtils.isNetworkAvailable(context)) {
            return upgradeInfo;
        }

        // tries each host in turn until one returns a valid answer
        String[] queryHosts = hosts == null ? UpdateQuery.queryHosts : hosts;
        for (int i = 0; i < queryHosts.length; i++) {
            String url = buildQueryUrl(context, queryHosts[i], app, token, resource, version, supportVersion);
            // A failed request returns "", which parseUpdateInfo turns into null, so the loop
            // moves on to the next host.
            String response = httpGet(context, url, fallbackTags[i]);
            upgradeInfo = parseUpdateInfo(context, response);
            if (upgradeInfo != null) {
                break;
            }
        }

        return upgradeInfo;
    }

    private static String buildQueryUrl(Context context, String queryHost, String app, String token, String resource, int version, int supportVersion) {
        StringBuilder builder = new StringBuilder();

        // the token sent is derived from the request parameters and the caller's token
        String tokenSource = app + resource + version + supportVersion + token;
        // getBytes() uses the platform's default charset.
        String md5 = FileUtils.md5Hex(context, tokenSource.getBytes());
        // Values are appended as given, with no URL encoding.
        builder.append(queryHost).append(appParam).append("=").append(app);
        builder.append("&").append(resourceParam).append("=").append(resource);
        builder.append("&").append(versionCodeParam).append("=").append(version);
        builder.append("&").append(supportVersionParam).append("=").append(supportVersion);
        // channel and mid are always sent with empty values.
        builder.append("&").append(channelParam).append("=");
        builder.append("&").append(midParam).append("=");
        builder.append("&").append(tokenParam).append("=").append(md5);

        return builder.toString();
    }

    private static String httpGet(Context context, String url, String fallbackTag) {
        // Stays -2 if an exception happens before getResponseCode returns.
        int code = -2;
        String errorMsg = "";
        String response = "";

        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL address = new URL(url);
            conn = (HttpURLConnection)address.openConnection();
            if (conn instanceof HttpsURLConnection) {
                // the fallback hosts are addresses of hostName: its certificate is checked for hostName
                ((HttpsURLConnection)conn).setHostnameVerifier((host, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session));
            }
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Host", hostName);
            conn.setRequestMethod("GET");
            code = conn.getResponseCode();
            // A non-200 code throws nothing: response stays "" and errorMsg stays empty.
            if (HttpURLConnection.HTTP_OK == code) {
                StringBuffer strBuffer = new StringBuffer();
                String line = null;
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                // readLine strips line breaks, so the lines are joined with no separator.
                while ((line = reader.readLine()) != null) {
                    strBuffer.append(line);
                }
                response = strBuffer.toString();
                reader.close();
            }
        } catch (Exception e) {
            // Frame 0 of a fresh Throwable is this method at this line, so errorPos names this
            // catch block, not where the exception was thrown.
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            String errorPos = stack.getFileName() + ":" + stack.getLineNumber();
            errorMsg = e.toString();
            EventReporter.trackVersionedEvent(context, errorPos, errorMsg, StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
        } finally {
            // Closing an already closed BufferedReader again has no effect.
            FileUtils.closeQuietly(reader);
            if (conn != null) {
                conn.disconnect();
            }
        }

        String responseCode = String.valueOf(code);
        // Recorded for every attempt: a plain 200 gives "200, ", and a failure before any response
        // gives "-2, " followed by the exception text.
        String responseMessage = code + ", " + errorMsg;
        EventReporter.trackEventPair(context, fallbackTag, StatKeys.REQUEST_PACKAGE_KEY, responseCode, StatKeys.REQUEST_PACKAGE_MESSAGE, responseMessage);

        return response;
    }

    private static UpdateInfo parseUpdateInfo(Context context, String response) {
        // An empty body, such as after a failed request, returns null without recording an error
        // event.
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        UpdateInfo upgradeInfo = null;
        try {
            JSONObject root = new JSONObject(response);
            int status = root.getInt(statusKey);
            // This is the status field inside the JSON body, separate from the HTTP code.
            if (status == HttpURLConnection.HTTP_OK) {
                root = root.getJSONObject(dataKey);

                String appName = root.getString(appNameKey);
                // An empty appName leaves the result null, so the next host is tried.
                if (!TextUtils.isEmpty(appName)) {
                    upgradeInfo = new UpdateInfo();
                    upgradeInfo.resName = root.getString(resNameKey);
                    upgradeInfo.versionCode = root.getInt(versionCodeKey);
                    upgradeInfo.supportVersion = root.getInt(supportVersionKey);
                    upgradeInfo.userVersion = root.getString(userVersionKey);
                    upgradeInfo.updateContent = root.getString(updateContentKey);
                    upgradeInfo.downloadUrl = root.getString(downloadUrlKey);
                    upgradeInfo.size = root.getInt(sizeKey);
                    upgradeInfo.md5 = root.getString(md5Key);
                    upgradeInfo.patchUrl = root.getString(patchUrlKey);
                    upgradeInfo.patchMd5 = root.getString(patchMd5Key);
                    upgradeInfo.sourceMd5 = root.getString(sourceMd5Key);
                }
            }
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            String errorPos = stack.getFileName() + ":" + stack.getLineNumber();
            String errorMsg = e.toString();
            EventReporter.trackVersionedEvent(context, errorPos, errorMsg, StatKeys.ERROR_EVENT, StatKeys.ERROR_KEY);
            // Any missing key or wrong type is recorded and turned into null, so a partly parsed
            // UpdateInfo is never returned.
            upgradeInfo = null;
        }

        return upgradeInfo;
    }
}
