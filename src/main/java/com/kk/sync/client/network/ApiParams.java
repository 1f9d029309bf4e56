package com.kk.sync.client.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

import android.content.Context;
import android.util.Log;

import com.kk.download.FileUtils;
import com.kk.sync.data.SyncProto;

/**
 * sync server api: urls and request parameters<br>
 * 
 * list.do: userId, appId, pkg, time, owner, key, version, sign<br>
 * sync.do: userId, appId, pkg, time, folders, items (JSON arrays), sign<br>
 * sign: md5 hex of the other parameters sorted by name ("name=value" joined
 * by "&amp;") followed by appKey<br>
 */
public final class ApiParams {

	/* production sync server */
	public static final String DEFAULT_SERVER_URL = "https://sync-server.example";
	/* operations in one post */
	private static final int MAX_POST_OPS = 500;

	private static String serverUrl = DEFAULT_SERVER_URL;
	private static String appId;
	private static Context context;

	private ApiParams() {
	}

	public static void init(Context context) {
		ApiParams.context = context;
	}

	/**
	 * set the sync server address, e.g. "http://127.0.0.1:8080"<br>
	 * 设置同步服务器地址, 默认为正式服务器<br>
	 */
	public static void setServerUrl(String url) {
		serverUrl = null == url ? DEFAULT_SERVER_URL : url;
	}

	public static void setAppId(String id) {
		appId = id;
	}

	public static String getListUrl() {
		return serverUrl + "/list.do?appId=" + encode(appId);
	}

	public static String getSyncUrl() {
		return serverUrl + "/sync.do?appId=" + encode(appId);
	}

	/* "getList" or "sync", null for other urls */
	public static String getApiName(String url) {
		if (null == url) {
			return null;
		} else if (url.contains("/list.do")) {
			return "getList";
		} else if (url.contains("/sync.do")) {
			return "sync";
		}
		return null;
	}

	/* owner of the item lists of the folders of a parentId */
	public static String encodeFolderId(String parentId) {
		return "f_" + parentId;
	}

	/* params to get the operations of the list (owner, key) newer than version */
	public static Map<String, String> buildListParams(String userId,
			String appId, String appKey, String owner, String key, int version) {
		Map<String, String> params = baseParams(userId, appId);
		params.put("owner", owner);
		params.put("key", key);
		params.put("version", String.valueOf(version));
		params.put("sign", sign(params, appKey));
		return params;
	}

	/* params of the posts of the operations, MAX_POST_OPS in one post */
	public static ArrayList<Map<String, String>> buildPostParams(String userId,
			String appId, String appKey, List<SyncProto.DataItem.Builder> folderOps,
			List<SyncProto.Record.Builder> itemOps) {
		ArrayList<Map<String, String>> posts = new ArrayList<Map<String, String>>();
		try {
			JSONArray folders = new JSONArray();
			JSONArray items = new JSONArray();
			if (null != folderOps) {
				for (SyncProto.DataItem.Builder op : folderOps) {
					folders.put(op.toJson().put("owner", op.getParentId())
							.put("key", userId));
					if (folders.length() >= MAX_POST_OPS) {
						posts.add(postParams(userId, appId, appKey, folders, items));
						folders = new JSONArray();
					}
				}
			}
			if (null != itemOps) {
				for (SyncProto.Record.Builder op : itemOps) {
					items.put(op.toJson()
							.put("owner", encodeFolderId(op.getParentId()))
							.put("key", op.getFolderId()));
					if (folders.length() + items.length() >= MAX_POST_OPS) {
						posts.add(postParams(userId, appId, appKey, folders, items));
						folders = new JSONArray();
						items = new JSONArray();
					}
				}
			}
			if (folders.length() + items.length() > 0) {
				posts.add(postParams(userId, appId, appKey, folders, items));
			}
		} catch (JSONException e) {
			Log.e("kksync", "build post params: " + e);
			posts.clear();
		}
		return posts;
	}

	private static Map<String, String> postParams(String userId, String appId,
			String appKey, JSONArray folders, JSONArray items) {
		Map<String, String> params = baseParams(userId, appId);
		params.put("folders", folders.toString());
		params.put("items", items.toString());
		params.put("sign", sign(params, appKey));
		return params;
	}

	private static Map<String, String> baseParams(String userId, String appId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("appId", appId);
		params.put("pkg", context.getPackageName());
		params.put("time", String.valueOf(System.currentTimeMillis()));
		return params;
	}

	/* md5 hex of the sorted "name=value" pairs joined by "&" and the appKey */
	private static String sign(Map<String, String> params, String appKey) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		sb.append(appKey);
		return FileUtils.md5Hex(context, sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
