/*
 * Keeps one user's sync state as separate JSON files under a per-user directory: status, the
 * folder list, pending folder and item operations, list versions, and one item file per folder.
 * Each load method reads its file and rebuilds the proto or builder. It returns null when the file
 * is missing or unreadable. Each save method converts the value to JSON and overwrites the whole
 * file. Write errors are logged and never reported to the caller. The static copyData and the
 * helpers beneath it work on whole user directories, which lets one user's data be moved to
 * another id.
 */
package com.kk.sync.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

import com.kk.sync.client.data.StoreProto.AccountStatusProto;
import com.kk.sync.client.data.StoreProto.FolderKey;
import com.kk.sync.client.data.StoreProto.FolderStore;
import com.kk.sync.client.data.StoreProto.ItemListProto;
import com.kk.sync.client.data.StoreProto.ItemProto;
import com.kk.sync.client.network.ResponseParser;

/**
 * saved data of one user, JSON files in the app's private files dir:
 * files/kksync/(userId)/<br>
 * 用户数据保存<br>
 * 
 * load* returns null when nothing was saved<br>
 */
public class AccountStore {

	private static final String STATUS = "status.json";
	private static final String FOLDERS = "folders.json";
	private static final String FOLDER_OPS = "folder_ops.json";
	private static final String ITEM_OPS = "item_ops.json";
	private static final String VERSIONS = "versions.json";
	/**
	 * This is a subdirectory name, not a file, so item lists sit one level below the user
	 * directory.
	 */
	private static final String ITEMS = "items";

	/**
	 * The constructor does not create this directory; write creates it with mkdirs on the first
	 * save.
	 */
	private final File dir;

	public AccountStore(Context context, String userId) {
		dir = userDir(context, userId);
	}

	/* user data folder, the userId hex encoded */
	private static File userDir(Context context, String userId) {
		// Hex encoding makes any user id a valid file name, so "ab" becomes "6162". A null id
		// becomes the text "null" and shares that directory.
		return new File(new File(context.getFilesDir(), "kksync"), hex(userId));
	}

	public AccountStatusProto.AccountStatus loadStatus() {
		JSONObject json = read(STATUS);
		if (null == json) {
			return null;
		}
		// Missing keys give a null userId and a lastSyncTime of 0.
		return AccountStatusProto.create().setUserId(json.optString("userId", null))
				.setLastSyncTime(json.optLong("lastSyncTime"));
	}

	public void saveStatus(AccountStatusProto.AccountStatus status) {
		JSONObject json = new JSONObject();
		// If a put fails, the error is only logged and whatever was filled so far is still
		// written.
		try {
			json.put("userId", status.getUserId());
			json.put("lastSyncTime", status.getLastSyncTime());
		} catch (JSONException e) {
			Log.e("kksync", "save status: " + e);
		}
		write(STATUS, json);
	}

	public FolderStore.FolderList loadFolderData() {
		JSONObject json = read(FOLDERS);
		if (null == json) {
			return null;
		}
		FolderStore.FolderList list = FolderStore.create();
		// A file without a "folders" array loads as an empty list, not null; only a missing or
		// unparsable file gives null.
		JSONArray array = json.optJSONArray("folders");
		for (int i = 0; null != array && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			// A missing version loads as 0.
			list.addFolder(FolderKey.create().setParentId(o.optString("parentId", null))
					.setFolderId(o.optString("folderId", null))
					.setVersion(o.optInt("version")));
		}
		return list;
	}

	public void saveFolderData(FolderStore.FolderList list) {
		JSONArray array = new JSONArray();
		try {
			for (FolderKey.Entry folder : list.getFolderList()) {
				array.put(new JSONObject().put("parentId", folder.getParentId())
						.put("folderId", folder.getFolderId())
						.put("version", folder.getVersion()));
			}
		} catch (JSONException e) {
			Log.e("kksync", "save folders: " + e);
		}
		write(FOLDERS, wrap("folders", array));
	}

	public ItemListProto.ItemList loadItemList(String parentId, String folderId) {
		JSONObject json = read(itemFile(parentId, folderId));
		if (null == json) {
			return null;
		}
		// The ids come from the arguments, not from the file, which stores only itemId and data
		// for each item.
		ItemListProto.ItemList list = ItemListProto.create()
				.setParentId(parentId).setFolderId(folderId);
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; null != array && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			list.addItem(ItemProto.create().setItemId(o.optString("itemId", null))
					.setData(o.optString("data", null)));
		}
		return list;
	}

	public void saveItemList(ItemListProto.ItemList list) {
		JSONArray array = new JSONArray();
		try {
			for (ItemProto.ItemEntry item : list.getItemList()) {
				array.put(new JSONObject().put("itemId", item.getItemId())
						.put("data", item.getData()));
			}
		} catch (JSONException e) {
			Log.e("kksync", "save items: " + e);
		}
		write(itemFile(list.getParentId(), list.getFolderId()), wrap("items", array));
	}

	public void deleteItemList(String parentId, String folderId) {
		// The result of delete is ignored, so a list that was never saved is simply left alone.
		new File(dir, itemFile(parentId, folderId)).delete();
	}

	public SyncProto.DataItemList.Builder loadFolderOps() {
		JSONObject json = read(FOLDER_OPS);
		if (null == json) {
			return null;
		}
		SyncProto.DataItemList.Builder ops = SyncProto.DataItemList.newBuilder();
		JSONArray array = json.optJSONArray("ops");
		for (int i = 0; null != array && i < array.length(); i++) {
			ops.addItem(SyncProto.DataItem.fromJson(array.optJSONObject(i)));
		}
		return ops;
	}

	public void saveFolderOps(SyncProto.DataItemList.Builder ops) {
		JSONArray array = new JSONArray();
		try {
			for (SyncProto.DataItem.Builder op : ops.getItemList()) {
				array.put(op.toJson());
			}
		} catch (JSONException e) {
			Log.e("kksync", "save folder ops: " + e);
		}
		write(FOLDER_OPS, wrap("ops", array));
	}

	public SyncProto.RecordList.Builder loadItemOps() {
		JSONObject json = read(ITEM_OPS);
		if (null == json) {
			return null;
		}
		SyncProto.RecordList.Builder ops = SyncProto.RecordList.newBuilder();
		JSONArray array = json.optJSONArray("ops");
		for (int i = 0; null != array && i < array.length(); i++) {
			ops.addRecord(SyncProto.Record.fromJson(array.optJSONObject(i)));
		}
		return ops;
	}

	public void saveItemOps(SyncProto.RecordList.Builder ops) {
		JSONArray array = new JSONArray();
		try {
			for (SyncProto.Record.Builder op : ops.getRecordList()) {
				array.put(op.toJson());
			}
		} catch (JSONException e) {
			Log.e("kksync", "save item ops: " + e);
		}
		write(ITEM_OPS, wrap("ops", array));
	}

	public SyncProto.VersionLists.Builder loadVersionLists() {
		JSONObject json = read(VERSIONS);
		if (null == json) {
			return null;
		}
		SyncProto.VersionLists.Builder vers = SyncProto.VersionLists.newBuilder();
		// saved as the server answers a post
		ResponseParser.parseVersionLists(json, vers.getFolderVersionList(), vers.getItemVersionList());
		return vers;
	}

	public void saveVersionLists(SyncProto.VersionLists.Builder vers) {
		JSONObject json = new JSONObject();
		try {
			JSONArray folders = new JSONArray();
			for (SyncProto.FolderVersion.Builder ver : vers.getFolderVersionList()) {
				folders.put(new JSONObject().put("parentId", ver.getParentId())
						.put("version", ver.getVersion()));
			}
			JSONArray items = new JSONArray();
			for (SyncProto.ItemVersion.Builder ver : vers.getItemVersionList()) {
				items.put(new JSONObject().put("parentId", ver.getParentId())
						.put("folderId", ver.getFolderId())
						.put("version", ver.getVersion()));
			}
			json.put("folders", folders).put("items", items);
		} catch (JSONException e) {
			Log.e("kksync", "save versions: " + e);
		}
		write(VERSIONS, json);
	}

	/* delete all saved data of the user */
	public void clearAll() {
		// deleteAll also removes the user directory itself; the next write recreates it.
		deleteAll(dir);
	}

	/**
	 * copy the saved data (but the status) of a user to another user, the data
	 * of the target user is replaced<br>
	 * 
	 * @param move
	 *            delete the data of the source user after the copy<br>
	 * @return copy success<br>
	 */
	public static boolean copyData(Context context, String fromUserId,
			String toUserId, boolean move) {
		File from = userDir(context, fromUserId);
		File to = userDir(context, toUserId);
		// When the source user has no directory, false is returned and the target is left
		// untouched.
		if (!from.isDirectory()) {
			return false;
		}
		// replace the target data, but its status
		for (File f : listFiles(to)) {
			if (!STATUS.equals(f.getName())) {
				// Old target files are removed first so files the source lacks do not survive the
				// copy. The target's status file is kept.
				deleteAll(f);
			}
		}
		boolean result = true;
		for (File f : listFiles(from)) {
			if (!STATUS.equals(f.getName())) {
				// With &=, one failed file makes the result false, but the remaining files are
				// still copied.
				result &= copyAll(f, new File(to, f.getName()));
			}
		}
		if (result && move) {
			// The source is deleted only when every file copied, so a partial copy leaves the
			// source data in place.
			deleteAll(from);
		}
		return result;
	}

	/**
	 * Directories are recreated and walked recursively; plain files are copied byte for byte.
	 */
	private static boolean copyAll(File from, File to) {
		if (from.isDirectory()) {
			to.mkdirs();
			boolean result = true;
			for (File f : listFiles(from)) {
				result &= copyAll(f, new File(to, f.getName()));
			}
			return result;
		}
		try {
			to.getParentFile().mkdirs();
			// The whole file is read into memory before the target is opened.
			byte[] data = readBytes(new FileInputStream(from));
			OutputStream out = new FileOutputStream(to);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.e("kksync", "copy data: " + e);
			return false;
		}
	}

	private static File[] listFiles(File dir) {
		// listFiles returns null for plain files and on I/O errors; an empty array makes the
		// recursive callers stop there.
		File[] files = dir.listFiles();
		return null == files ? new File[0] : files;
	}

	/**
	 * Children are deleted before the directory itself, because File.delete fails on a directory
	 * that still holds entries.
	 */
	private static void deleteAll(File f) {
		for (File child : listFiles(f)) {
			deleteAll(child);
		}
		f.delete();
	}

	/* item list file name: items/(parentId hex)_(folderId hex).json */
	private static String itemFile(String parentId, String folderId) {
		// For example, parentId "a" and folderId "b" give items/61_62.json.
		return ITEMS + File.separator + hex(parentId) + "_" + hex(folderId) + ".json";
	}

	private static String hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : String.valueOf(s).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			// Masking with 0xff turns each byte into 0..255, so each one becomes exactly two hex
			// digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static JSONObject wrap(String name, JSONArray array) {
		JSONObject json = new JSONObject();
		try {
			json.put(name, array);
		} catch (JSONException e) {
			Log.e("kksync", "wrap: " + e);
		}
		return json;
	}

	private JSONObject read(String name) {
		File f = new File(dir, name);
		// A missing file returns null, and so does any parse or read error below, so a corrupt
		// file looks the same as unsaved data.
		if (!f.isFile()) {
			return null;
		}
		try {
			return new JSONObject(new String(readBytes(new FileInputStream(f)), "UTF-8"));
		} catch (Exception e) {
			Log.e("kksync", "read " + name + ": " + e);
			return null;
		}
	}

	private void write(String name, JSONObject json) {
		File f = new File(dir, name);
		// This creates the user directory, and items/ for item lists, on the first write.
		f.getParentFile().mkdirs();
		try {
			// The file is overwritten in place; a failure here is only logged.
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("kksync", "write " + name + ": " + e);
		}
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when reading fails; callers pass fresh streams and rely on
			// this close.
			in.close();
		}
	}
}
