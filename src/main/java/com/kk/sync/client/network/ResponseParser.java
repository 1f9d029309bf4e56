package com.kk.sync.client.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.kk.sync.data.SyncProto;

/**
 * sync server answers (JSON objects)<br>
 * 
 * {"status": 200, "message": "...", "version": N, "list": [operations]} for
 * list.do, {"status": 200, "folders": [{parentId, version}], "items":
 * [{parentId, folderId, version}]} for sync.do<br>
 */
public final class ResponseParser {

	private ResponseParser() {
	}

	/* status of the answer, -999 when it has none */
	public static int getResultCode(JSONObject json) {
		return null == json ? -999 : json.optInt("status", -999);
	}

	public static String getResultMessage(JSONObject json) {
		return null == json ? null : json.optString("message", null);
	}

	/* folder operations of the folder list of parentId */
	public static List<SyncProto.DataItem.Builder> parseFolderList(
			String parentId, JSONObject json) {
		List<SyncProto.DataItem.Builder> ops = new ArrayList<SyncProto.DataItem.Builder>();
		JSONArray list = null == json ? null : json.optJSONArray("list");
		for (int i = 0; null != list && i < list.length(); i++) {
			ops.add(SyncProto.DataItem.fromJson(list.optJSONObject(i)).setParentId(parentId));
		}
		return ops;
	}

	/* item operations of a folder item list of parentId */
	public static List<SyncProto.Record.Builder> parseItemList(
			String parentId, JSONObject json) {
		List<SyncProto.Record.Builder> ops = new ArrayList<SyncProto.Record.Builder>();
		JSONArray list = null == json ? null : json.optJSONArray("list");
		for (int i = 0; null != list && i < list.length(); i++) {
			ops.add(SyncProto.Record.fromJson(list.optJSONObject(i)).setParentId(parentId));
		}
		return ops;
	}

	/* new versions of the lists a post changed */
	public static void parseVersionLists(JSONObject json,
			List<SyncProto.FolderVersion.Builder> folderVersions,
			List<SyncProto.ItemVersion.Builder> itemVersions) {
		JSONArray folders = null == json ? null : json.optJSONArray("folders");
		for (int i = 0; null != folders && i < folders.length(); i++) {
			JSONObject o = folders.optJSONObject(i);
			folderVersions.add(SyncProto.FolderVersion.newBuilder()
					.setParentId(o.optString("parentId", null))
					.setVersion(o.optInt("version")));
		}
		JSONArray items = null == json ? null : json.optJSONArray("items");
		for (int i = 0; null != items && i < items.length(); i++) {
			JSONObject o = items.optJSONObject(i);
			itemVersions.add(SyncProto.ItemVersion.newBuilder()
					.setParentId(o.optString("parentId", null))
					.setFolderId(o.optString("folderId", null))
					.setVersion(o.optInt("version")));
		}
	}
}
