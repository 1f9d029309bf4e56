package com.kk.sync.data;

/**
 * folder metadata given to and returned by SyncClient<br>
 * 文件夹信息<br>
 * 
 * status: 0 not existed, 1 has a local operation not synced, 2 synced<br>
 */
public class FolderInfo {
	private final String parentId;
	private final String folderId;
	private final int version;
	private int itemCount;
	private int status;
	private boolean splitEnabled;
	private int partIndex;

	public FolderInfo(String parentId, String folderId, int version) {
		this.parentId = parentId;
		this.folderId = folderId;
		this.version = version;
	}

	public String getParentId() {
		return parentId;
	}

	public String getFolderId() {
		return folderId;
	}

	public int getVersion() {
		return version;
	}

	public int getItemCount() {
		return itemCount;
	}

	public FolderInfo setItemCount(int itemCount) {
		this.itemCount = itemCount;
		return this;
	}

	public int getStatus() {
		return status;
	}

	public FolderInfo setStatus(int status) {
		this.status = status;
		return this;
	}

	/* a folder past the item limit may be split on import */
	public boolean isSplitEnabled() {
		return splitEnabled;
	}

	public FolderInfo setSplitEnabled(boolean splitEnabled) {
		this.splitEnabled = splitEnabled;
		return this;
	}

	/* number of a split folder, 0 for the first one */
	public int getPartIndex() {
		return partIndex;
	}

	public FolderInfo setPartIndex(int partIndex) {
		this.partIndex = partIndex;
		return this;
	}

	/* copy in another folder id */
	public FolderInfo copyWithFolderId(String folderId) {
		return new FolderInfo(parentId, folderId, version)
				.setSplitEnabled(splitEnabled);
	}
}
