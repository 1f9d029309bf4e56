/*
 * Stand-in for the kk sync server (list.do, sync.do) that com.kk.sync.SyncClient talks to through
 * com.kk.sync.client.network, which can't be had here: an in-memory server on loopback that keeps
 * the lists and versions for real. Start by hand: SyncServer [port [appId appKey]].
 */
package com.kk.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The lists are kept in memory, as the wire of SyncClient needs them:
 * <ul>
 * <li>a list is keyed by (userId, owner, key) and has a version and, per entry
 * id (folderId or itemId), the last operation posted for it, with the list
 * version it was applied at (listVersion);</li>
 * <li>POST /list.do (userId, appId, owner, key, version, sign): the list's
 * operations newer than version: {"status":200,"version":V,"list":[...]};</li>
 * <li>POST /sync.do (userId, appId, folders, items, sign): each operation of the
 * JSON arrays (each names its owner and key) is applied to its list, which gets
 * the next version; the answer gives the new versions:
 * {"status":200,"folders":[{parentId,version}],"items":[{parentId,folderId,version}]};</li>
 * <li>sign is the md5 hex of the other parameters sorted by name ("name=value"
 * joined by "&amp;") followed by the app key; an unknown app or a wrong sign is
 * refused: {"status":403,"message":...}.</li>
 * </ul>
 * Start by hand: SyncServer [port [appId appKey]] (loopback only).
 */
public class SyncServer {

	/* list: version and the last operation per entry id, in the order applied (by listVersion) */
	private static class OpList {
		int version;
		final Map<String, JSONObject> entries = new LinkedHashMap<String, JSONObject>();
	}

	private final HttpServer server;
	private final Map<String, String> appKeys = new HashMap<String, String>();
	private final Map<String, OpList> lists = new HashMap<String, OpList>();

	/* port 0 picks a free port */
	public SyncServer(int port, String appId, String appKey) throws IOException {
		appKeys.put(appId, appKey);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/list.do", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, true);
			}
		});
		server.createContext("/sync.do", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, false);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean list) throws IOException {
		JSONObject result;
		try {
			Map<String, String> params = parseForm(exchange);
			if (!signed(params)) {
				result = new JSONObject().put("status", 403).put("message", "wrong app id or sign");
			} else {
				synchronized (lists) {
					result = list ? getList(params) : sync(params);
				}
			}
		} catch (JSONException e) {
			result = error(e);
		} catch (NumberFormatException e) {
			result = error(e);
		}
		byte[] body = result.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static JSONObject error(Exception e) {
		try {
			return new JSONObject().put("status", 400).put("message", e.toString());
		} catch (JSONException e2) {
			throw new IllegalStateException(e2);
		}
	}

	private OpList list(String userId, String owner, String key) {
		String id = userId + '\n' + owner + '\n' + key;
		OpList list = lists.get(id);
		if (null == list) {
			list = new OpList();
			lists.put(id, list);
		}
		return list;
	}

	/* operations of the list newer than the client's version, oldest first */
	private JSONObject getList(Map<String, String> params) throws JSONException {
		OpList list = list(params.get("userId"), params.get("owner"), params.get("key"));
		int version = Integer.parseInt(params.get("version"));
		List<JSONObject> newer = new ArrayList<JSONObject>();
		for (JSONObject op : list.entries.values()) {
			if (op.getInt("listVersion") > version) {
				newer.add(op);
			}
		}
		return new JSONObject().put("status", 200).put("version", list.version)
				.put("list", new JSONArray(newer));
	}

	/* apply the posted operations, answer the new list versions */
	private JSONObject sync(Map<String, String> params) throws JSONException {
		String userId = params.get("userId");
		Map<String, Integer> folderVers = new LinkedHashMap<String, Integer>();
		Map<List<String>, Integer> itemVers = new LinkedHashMap<List<String>, Integer>();
		JSONArray folders = new JSONArray(params.get("folders"));
		for (int i = 0; i < folders.length(); i++) {
			JSONObject op = folders.getJSONObject(i);
			int version = apply(userId, op, op.getString("folderId"));
			folderVers.put(op.getString("parentId"), version);
		}
		JSONArray items = new JSONArray(params.get("items"));
		for (int i = 0; i < items.length(); i++) {
			JSONObject op = items.getJSONObject(i);
			int version = apply(userId, op, op.getString("itemId"));
			List<String> id = new ArrayList<String>();
			id.add(op.getString("parentId"));
			id.add(op.getString("folderId"));
			itemVers.put(id, version);
		}
		JSONArray folderResult = new JSONArray();
		for (Map.Entry<String, Integer> e : folderVers.entrySet()) {
			folderResult.put(new JSONObject().put("parentId", e.getKey()).put("version", e.getValue()));
		}
		JSONArray itemResult = new JSONArray();
		for (Map.Entry<List<String>, Integer> e : itemVers.entrySet()) {
			itemResult.put(new JSONObject().put("parentId", e.getKey().get(0))
					.put("folderId", e.getKey().get(1)).put("version", e.getValue()));
		}
		return new JSONObject().put("status", 200).put("folders", folderResult)
				.put("items", itemResult);
	}

	/* the operation replaces the last one of the entry at the list's next version */
	private int apply(String userId, JSONObject op, String entryId) throws JSONException {
		OpList list = list(userId, (String) op.remove("owner"), (String) op.remove("key"));
		list.version++;
		op.put("listVersion", list.version);
		list.entries.remove(entryId);
		list.entries.put(entryId, op);
		return list.version;
	}

	private boolean signed(Map<String, String> params) throws JSONException {
		String appKey = appKeys.get(params.get("appId"));
		String sign = params.remove("sign");
		if (null == appKey || null == sign) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		sb.append(appKey);
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString().equals(sign);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/* form body (POST) or query (GET) parameters */
	private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
		String form = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			form = body.toString("UTF-8");
		}
		Map<String, String> params = new HashMap<String, String>();
		if (null != form) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String appId = args.length > 2 ? args[1] : "app";
		String appKey = args.length > 2 ? args[2] : "key";
		SyncServer server = new SyncServer(port, appId, appKey);
		System.out.println("sync server on http://127.0.0.1:" + server.getPort()
				+ " (appId " + appId + ", appKey " + appKey + ")");
	}
}
