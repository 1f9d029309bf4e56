package com.kk.sync;

import java.util.List;
import java.util.Map;

import com.kk.sync.data.FolderInfo;
import com.kk.sync.data.ItemInfo;

/**
 * SyncClient result callbacks, called on the thread that created SyncClient<br>
 * 结果回调, 在创建SyncClient的线程中调用<br>
 * 
 * result: 0 success, otherwise error code<br>
 */
public interface SyncListener {

	void onLoadComplete(int syncId, int result);

	void onAddFolder(int syncId, int result);

	void onAddItem(int syncId, int result);

	void onRemoveFolder(int syncId, int result);

	void onRemoveItem(int syncId, int result);

	void onFolderList(int syncId, int result, List<FolderInfo> folders);

	/* items keyed by folderId */
	void onItemList(int syncId, int result, Map<String, List<ItemInfo>> items);

	void onFolderCount(int syncId, int result, int count);

	void onFolderItemCount(int syncId, int result, int count);

	void onMetadataItemCount(int syncId, int result, int count);

	void onFolderStatus(int syncId, int result, int status);

	void onItemStatus(int syncId, int result, int status);

	/* split: some folders were split into numbered folders */
	void onImportDone(int syncId, int result, boolean split);

	void onSyncDone(int syncId, int result);

	void onSyncEnd(int syncId, int result);

	void onFolderListStatus(int syncId, int result, List<FolderInfo> folders);

	void onItemListStatus(int syncId, int result, List<ItemInfo> items);
}
