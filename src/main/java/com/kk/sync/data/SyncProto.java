/*
 * Defines mutable builders for the folder and item operations exchanged with the sync server, for
 * the list versions the server returns, and simple lists of each. Operations convert to and from
 * org.json objects: fromJson reads one entry of a server list and toJson writes one for a post.
 * ResponseParser and ApiParams set parentId, owner and key around these calls. Builders do no
 * checking: missing fields become null or zero, and recycle() puts a builder back into that fresh
 * state.
 */
package com.kk.sync.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sync operations and list versions exchanged with the server<br>
 * 同步操作和列表版本<br>
 */
public final class SyncProto {

	private SyncProto() {
	}

	/* folder operation: operation 0 add/update, 1 remove */
	public static final class DataItem {

		private DataItem() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * Absent keys fall back to null or 0. For example, {"folderId":"a","version":3} gives
		 * parentId null, operation 0 (add/update), version 3, listVersion 0 and time 0.
		 * ResponseParser then overwrites parentId with the parentId of the list it asked for.
		 */
		public static Builder fromJson(JSONObject o) {
			return newBuilder().setParentId(o.optString("parentId", null))
					.setFolderId(o.optString("folderId", null))
					.setOperation(o.optInt("operation"))
					.setVersion(o.optInt("version"))
					.setListVersion(o.optInt("listVersion"))
					.setTime(o.optLong("time"));
		}

		public static final class Builder {
			private String parentId;
			private String folderId;
			/**
			 * 0 adds or updates the folder and 1 removes it, so an operation missing from the JSON
			 * counts as add/update.
			 */
			private int operation;
			private int version;
			private int listVersion;
			private long time;

			public String getParentId() {
				return parentId;
			}

			public Builder setParentId(String parentId) {
				this.parentId = parentId;
				return this;
			}

			public String getFolderId() {
				return folderId;
			}

			public Builder setFolderId(String folderId) {
				this.folderId = folderId;
				return this;
			}

			public int getOperation() {
				return operation;
			}

			public Builder setOperation(int operation) {
				this.operation = operation;
				return this;
			}

			public int getVersion() {
				return version;
			}

			public Builder setVersion(int version) {
				this.version = version;
				return this;
			}

			public int getListVersion() {
				return listVersion;
			}

			public Builder setListVersion(int listVersion) {
				this.listVersion = listVersion;
				return this;
			}

			public long getTime() {
				return time;
			}

			public Builder setTime(long time) {
				this.time = time;
				return this;
			}

			/**
			 * JSONObject.put with a null value removes the key, so a null parentId or folderId is
			 * left out, and fromJson reads it back as null. ApiParams.buildPostParams adds owner
			 * (the parentId) and key (the userId) to this object.
			 */
			public JSONObject toJson() throws JSONException {
				return new JSONObject().put("parentId", parentId)
						.put("folderId", folderId).put("operation", operation)
						.put("version", version).put("listVersion", listVersion)
						.put("time", time);
			}

			/**
			 * Puts every field back to the values of a new builder, so a reused builder carries
			 * nothing from its last operation.
			 */
			public void recycle() {
				parentId = null;
				folderId = null;
				operation = 0;
				version = 0;
				listVersion = 0;
				time = 0L;
			}
		}
	}

	/* item operation: operation 0 add/update, 1 remove */
	public static final class Record {

		private Record() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * Same defaults as for folders: a missing "data" or "itemId" becomes null, and a missing
		 * operation becomes 0, meaning add/update.
		 */
		public static Builder fromJson(JSONObject o) {
			return newBuilder().setParentId(o.optString("parentId", null))
					.setFolderId(o.optString("folderId", null))
					.setItemId(o.optString("itemId", null))
					.setOperation(o.optInt("operation"))
					.setData(o.optString("data", null))
					.setListVersion(o.optInt("listVersion"))
					.setTime(o.optLong("time"));
		}

		public static final class Builder {
			private String parentId;
			private String folderId;
			private String itemId;
			private int operation;
			private String data;
			private int listVersion;
			private long time;

			public String getParentId() {
				return parentId;
			}

			public Builder setParentId(String parentId) {
				this.parentId = parentId;
				return this;
			}

			public String getFolderId() {
				return folderId;
			}

			public Builder setFolderId(String folderId) {
				this.folderId = folderId;
				return this;
			}

			public String getItemId() {
				return itemId;
			}

			public Builder setItemId(String itemId) {
				this.itemId = itemId;
				return this;
			}

			public int getOperation() {
				return operation;
			}

			public Builder setOperation(int operation) {
				this.operation = operation;
				return this;
			}

			public String getData() {
				return data;
			}

			public Builder setData(String data) {
				this.data = data;
				return this;
			}

			public int getListVersion() {
				return listVersion;
			}

			public Builder setListVersion(int listVersion) {
				this.listVersion = listVersion;
				return this;
			}

			public long getTime() {
				return time;
			}

			public Builder setTime(long time) {
				this.time = time;
				return this;
			}

			/**
			 * ApiParams.buildPostParams adds owner "f_" + parentId and key folderId to this
			 * object. For example, parentId "p1" and folderId "a" give owner "f_p1" and key "a".
			 */
			public JSONObject toJson() throws JSONException {
				return new JSONObject().put("parentId", parentId)
						.put("folderId", folderId).put("itemId", itemId)
						.put("operation", operation).put("data", data)
						.put("listVersion", listVersion).put("time", time);
			}

			/**
			 * Clears all seven fields, so a recycled record serializes like a new one.
			 */
			public void recycle() {
				parentId = null;
				folderId = null;
				itemId = null;
				operation = 0;
				data = null;
				listVersion = 0;
				time = 0L;
			}
		}
	}

	/* version of the folder list of a parentId */
	public static final class FolderVersion {

		private FolderVersion() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * Filled by ResponseParser from the "folders" array of a sync answer. The only key is
		 * parentId, because a parentId has one folder list.
		 */
		public static final class Builder {
			private String parentId;
			private int version;

			public String getParentId() {
				return parentId;
			}

			public Builder setParentId(String parentId) {
				this.parentId = parentId;
				return this;
			}

			public int getVersion() {
				return version;
			}

			public Builder setVersion(int version) {
				this.version = version;
				return this;
			}
		}
	}

	/* version of the item list of a folder */
	public static final class ItemVersion {

		private ItemVersion() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * An item list is identified by the pair of parentId and folderId, so both are needed to
		 * match a version to its list.
		 */
		public static final class Builder {
			private String parentId;
			private String folderId;
			private int version;

			public String getParentId() {
				return parentId;
			}

			public Builder setParentId(String parentId) {
				this.parentId = parentId;
				return this;
			}

			public String getFolderId() {
				return folderId;
			}

			public Builder setFolderId(String folderId) {
				this.folderId = folderId;
				return this;
			}

			public int getVersion() {
				return version;
			}

			public Builder setVersion(int version) {
				this.version = version;
				return this;
			}
		}
	}

	/* folder operation list */
	public static final class DataItemList {

		private DataItemList() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private final List<DataItem.Builder> items = new ArrayList<DataItem.Builder>();

			/**
			 * Returns the backing list, so edits through it change this builder.
			 */
			public List<DataItem.Builder> getItemList() {
				return items;
			}

			public int getItemCount() {
				return items.size();
			}

			public Builder addItem(DataItem.Builder item) {
				items.add(item);
				return this;
			}

			public Builder removeItem(int index) {
				items.remove(index);
				return this;
			}

			/**
			 * Same effect as recycle(), but it returns the builder so a call chain can go on.
			 */
			public Builder clear() {
				items.clear();
				return this;
			}

			public void recycle() {
				items.clear();
			}
		}
	}

	/* item operation list */
	public static final class RecordList {

		private RecordList() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private final List<Record.Builder> records = new ArrayList<Record.Builder>();

			/**
			 * Live list, like DataItemList's: callers change the records in place.
			 */
			public List<Record.Builder> getRecordList() {
				return records;
			}

			public int getRecordCount() {
				return records.size();
			}

			public Builder addRecord(Record.Builder record) {
				records.add(record);
				return this;
			}

			public Builder removeRecord(int index) {
				records.remove(index);
				return this;
			}

			public Builder clear() {
				records.clear();
				return this;
			}

			public void recycle() {
				records.clear();
			}
		}
	}

	/* folder list versions and item list versions */
	public static final class VersionLists {

		private VersionLists() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			/**
			 * The two lists are independent; ResponseParser.parseVersionLists can fill them
			 * directly, folder versions first and then item versions.
			 */
			private final List<FolderVersion.Builder> folderVers = new ArrayList<FolderVersion.Builder>();
			private final List<ItemVersion.Builder> itemVers = new ArrayList<ItemVersion.Builder>();

			public List<FolderVersion.Builder> getFolderVersionList() {
				return folderVers;
			}

			public List<ItemVersion.Builder> getItemVersionList() {
				return itemVers;
			}

			/**
			 * Counts item versions only; get the folder version count from the list size.
			 */
			public int getItemVersionCount() {
				return itemVers.size();
			}

			public Builder addFolderVer(FolderVersion.Builder ver) {
				folderVers.add(ver);
				return this;
			}

			/**
			 * Replaces an existing slot. An index at or past the list size throws under ArrayList
			 * rules instead of appending.
			 */
			public Builder setFolderVer(int index, FolderVersion.Builder ver) {
				folderVers.set(index, ver);
				return this;
			}

			public Builder addItemVer(ItemVersion.Builder ver) {
				itemVers.add(ver);
				return this;
			}

			/**
			 * Replaces an existing slot under the same ArrayList index rules as setFolderVer.
			 */
			public Builder setItemVer(int index, ItemVersion.Builder ver) {
				itemVers.set(index, ver);
				return this;
			}

			public void recycle() {
				folderVers.clear();
				itemVers.clear();
			}
		}
	}
}
