package com.kk.sync.client.data;

import com.kk.sync.data.FolderInfo;
import com.kk.sync.data.ItemInfo;

/**
 * app data factory, creates the folders and items returned by queries<br>
 * 由应用创建查询结果中的文件夹和item<br>
 */
public interface DataDecoder {

	FolderInfo createFolderInfo(String parentId, String folderId, int version);

	ItemInfo createItemInfo(String parentId, String folderId, String itemId,
			String data);
}
