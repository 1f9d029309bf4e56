package com.kk.sync.data;

/**
 * item metadata given to and returned by SyncClient<br>
 * item信息<br>
 * 
 * status: 0 not existed, 1 has a local operation not synced, 2 synced<br>
 */
public class ItemInfo {
	private final String parentId;
	private final String folderId;
	private final String itemId;
	private final String data;
	private int status;

	public ItemInfo(String parentId, String folderId, String itemId,
			String data) {
		this.parentId = parentId;
		this.folderId = folderId;
		this.itemId = itemId;
		this.data = data;
	}

	public String getParentId() {
		return parentId;
	}

	public String getFolderId() {
		return folderId;
	}

	public String getItemId() {
		return itemId;
	}

	public String getData() {
		return data;
	}

	public int getStatus() {
		return status;
	}

	public ItemInfo setStatus(int status) {
		this.status = status;
		return this;
	}

	/* copy in another folder */
	public ItemInfo withFolder(String itemId, String folderId) {
		return new ItemInfo(parentId, folderId, itemId, data);
	}
}
