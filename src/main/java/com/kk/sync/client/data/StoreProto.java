/*
 * Holds a user's stored sync state as plain mutable holders: an account's user id and last sync
 * time, folder entries with their version, a list of those entries, and per-folder item lists of
 * id/data entries. Entries and lists come from a static create() on their outer class, are filled
 * through chained setters that return the same object, and are reset for reuse by recycle(). List
 * getters hand out the backing ArrayList itself, so changes made through it show up in the holder.
 */
package com.kk.sync.client.data;

import java.util.ArrayList;
import java.util.List;

/**
 * data kept for a user: account status, folder keys, folder item lists<br>
 * 用户保存的数据结构<br>
 */
public final class StoreProto {

	private StoreProto() {
	}

	/* account status */
	public static final class AccountStatusProto {

		private AccountStatusProto() {
		}

		public static AccountStatus create() {
			return new AccountStatus();
		}

		public static final class AccountStatus {
			private String userId;
			private long lastSyncTime;

			public String getUserId() {
				return userId;
			}

			public AccountStatus setUserId(String userId) {
				this.userId = userId;
				return this;
			}

			public long getLastSyncTime() {
				return lastSyncTime;
			}

			public AccountStatus setLastSyncTime(long lastSyncTime) {
				this.lastSyncTime = lastSyncTime;
				return this;
			}

			/**
			 * Puts both fields back to the values of a freshly created status.
			 */
			public void recycle() {
				userId = null;
				lastSyncTime = 0L;
			}
		}
	}

	/* folder key: parentId and folderId */
	public static final class FolderKey {
		private final String parentId;
		private final String folderId;

		/**
		 * Private, so Entry.build() is the only way to get a key.
		 */
		private FolderKey(String parentId, String folderId) {
			this.parentId = parentId;
			this.folderId = folderId;
		}

		/**
		 * Returns a mutable Entry, not a FolderKey; call build() on it for the key.
		 */
		public static Entry create() {
			return new Entry();
		}

		public String getParentId() {
			return parentId;
		}

		public String getFolderId() {
			return folderId;
		}

		/* folder entry: parentId, folderId and version */
		public static final class Entry {
			private String parentId;
			private String folderId;
			private int version;

			public String getParentId() {
				return parentId;
			}

			public Entry setParentId(String parentId) {
				this.parentId = parentId;
				return this;
			}

			public String getFolderId() {
				return folderId;
			}

			public Entry setFolderId(String folderId) {
				this.folderId = folderId;
				return this;
			}

			public int getVersion() {
				return version;
			}

			public Entry setVersion(int version) {
				this.version = version;
				return this;
			}

			/**
			 * Copies only parentId and folderId, so the key drops the version. Two entries that
			 * differ only in version give keys with the same ids.
			 */
			public FolderKey build() {
				return new FolderKey(parentId, folderId);
			}

			public void recycle() {
				parentId = null;
				folderId = null;
				version = 0;
			}

			@Override
			public String toString() {
				// For example, parentId "p", folderId "f" and version 3 give "p/f, ver: 3". A
				// fresh or recycled entry gives "null/null, ver: 0".
				return parentId + "/" + folderId + ", ver: " + version;
			}
		}
	}

	/* folder list */
	public static final class FolderStore {

		private FolderStore() {
		}

		public static FolderList create() {
			return new FolderList();
		}

		public static final class FolderList {
			private final List<FolderKey.Entry> folders = new ArrayList<FolderKey.Entry>();

			/**
			 * Returns the live list, not a copy, so callers edit the store directly.
			 */
			public List<FolderKey.Entry> getFolderList() {
				return folders;
			}

			public int getFolderCount() {
				return folders.size();
			}

			public FolderKey.Entry getFolder(int index) {
				return folders.get(index);
			}

			/**
			 * Follows ArrayList index rules: an index outside 0..count-1 throws instead of growing
			 * the list.
			 */
			public FolderList setFolder(int index, FolderKey.Entry folder) {
				folders.set(index, folder);
				return this;
			}

			public FolderList addFolder(FolderKey.Entry folder) {
				folders.add(folder);
				return this;
			}

			/**
			 * Shifts later folders down by one, so the indices a caller held for them become
			 * stale.
			 */
			public FolderList removeFolder(int index) {
				folders.remove(index);
				return this;
			}

			public void recycle() {
				folders.clear();
			}
		}
	}

	/* item list of a folder */
	public static final class ItemListProto {

		private ItemListProto() {
		}

		public static ItemList create() {
			return new ItemList();
		}

		public static final class ItemList {
			private String parentId;
			private String folderId;
			private final List<ItemProto.ItemEntry> items = new ArrayList<ItemProto.ItemEntry>();

			public String getParentId() {
				return parentId;
			}

			public ItemList setParentId(String parentId) {
				this.parentId = parentId;
				return this;
			}

			public String getFolderId() {
				return folderId;
			}

			public ItemList setFolderId(String folderId) {
				this.folderId = folderId;
				return this;
			}

			public List<ItemProto.ItemEntry> getItemList() {
				return items;
			}

			public int getItemCount() {
				return items.size();
			}

			public ItemProto.ItemEntry getItem(int index) {
				return items.get(index);
			}

			public ItemList setItem(int index, ItemProto.ItemEntry item) {
				items.set(index, item);
				return this;
			}

			public ItemList addItem(ItemProto.ItemEntry item) {
				items.add(item);
				return this;
			}

			public ItemList removeItem(int index) {
				items.remove(index);
				return this;
			}

			/**
			 * Clears the ids as well as the items, so the list is no longer tied to a folder until
			 * the ids are set again.
			 */
			public void recycle() {
				parentId = null;
				folderId = null;
				items.clear();
			}
		}
	}

	/* item: itemId and data */
	public static final class ItemProto {

		private ItemProto() {
		}

		public static ItemEntry create() {
			return new ItemEntry();
		}

		public static final class ItemEntry {
			private String itemId;
			private String data;

			public String getItemId() {
				return itemId;
			}

			public ItemEntry setItemId(String itemId) {
				this.itemId = itemId;
				return this;
			}

			public String getData() {
				return data;
			}

			public ItemEntry setData(String data) {
				this.data = data;
				return this;
			}

			/**
			 * Resets both fields to null, the same state create() returns.
			 */
			public void recycle() {
				itemId = null;
				data = null;
			}
		}
	}
}
