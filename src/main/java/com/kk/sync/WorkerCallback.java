/*
 * Runs on the worker handler and maps each MSG_* message to one SyncClient operation. Most cases
 * pass arg1 as the syncId, and some read arg2 as a flag that is true only when it equals 1. Each
 * case casts obj to the type that sender must have stored, so a mismatch throws ClassCastException
 * on the worker thread. Setup passes arg1, arg2 and obj through unchanged. Bundle loading ignores
 * both ints. An unknown what returns false, so Handler's own handleMessage can process the
 * message.
 */
package com.kk.sync;

import java.util.List;
import java.util.Map;

import android.os.Handler;
import android.os.Message;

import com.kk.sync.client.data.StoreProto.FolderKey;
import com.kk.sync.data.FolderInfo;
import com.kk.sync.data.ItemInfo;

/**
 * worker thread callback: does each SyncClient MSG_* operation<br>
 * arg1: syncId, arg2: flag, obj: data<br>
 */
class WorkerCallback implements Handler.Callback {

	final SyncClient client;

	WorkerCallback(SyncClient client) {
		this.client = client;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SyncClient.MSG_ADD_FOLDER:
			// Only an arg2 of exactly 1 counts as true; 0, 2 or any other value gives false.
			client.applyFolder(msg.arg1, (FolderKey.Entry) msg.obj,
					1 == msg.arg2);
			break;
		case SyncClient.MSG_ADD_ITEM:
			client.applyItem(msg.arg1, (SyncClient.ItemRequest) msg.obj);
			break;
		case SyncClient.MSG_REMOVE_FOLDER:
			client.removeFolders(msg.arg1, (List<FolderInfo>) msg.obj);
			break;
		case SyncClient.MSG_REMOVE_ITEM:
			client.removeItems(msg.arg1, (List<ItemInfo>) msg.obj);
			break;
		case SyncClient.MSG_GET_FOLDER_LIST:
			client.queryFolderList(msg.arg1, (List<String>) msg.obj,
					1 == msg.arg2);
			break;
		case SyncClient.MSG_GET_ITEM_LIST:
			client.queryItemList(msg.arg1, (List<FolderInfo>) msg.obj,
					1 == msg.arg2);
			break;
		case SyncClient.MSG_GET_FOLDER_COUNT:
			client.countFolders(msg.arg1, (List<String>) msg.obj);
			break;
		case SyncClient.MSG_GET_FOLDER_ITEM_COUNT:
			client.countFolderItems(msg.arg1, (FolderInfo) msg.obj);
			break;
		case SyncClient.MSG_GET_METADATA_ITEM_COUNT:
			client.countMetadataItems(msg.arg1, (List<String>) msg.obj);
			break;
		case SyncClient.MSG_GET_FOLDER_STATUS:
			client.queryFolderStatus(msg.arg1, (FolderInfo) msg.obj);
			break;
		case SyncClient.MSG_GET_ITEM_STATUS:
			client.queryItemStatus(msg.arg1, (ItemInfo) msg.obj);
			break;
		case SyncClient.MSG_IMPORT_DATA:
			client.importData(msg.arg1, (Map<FolderInfo, List<ItemInfo>>) msg.obj);
			break;
		case SyncClient.MSG_SETUP:/* arg1 stage, arg2 status code */
			client.handleSetup(msg.arg1, msg.arg2, msg.obj);
			break;
		case SyncClient.MSG_GET_FOLDER_LIST_STATUS:
			client.queryFolderListStatus(msg.arg1, (List<FolderInfo>) msg.obj);
			break;
		case SyncClient.MSG_GET_ITEM_LIST_STATUS:
			client.queryItemListStatus(msg.arg1, (List<ItemInfo>) msg.obj);
			break;
		case SyncClient.MSG_LOAD_BUNDLE:
			// Both arg1 and arg2 are ignored here, and performLoad always receives true with the
			// LoadRequest from obj.
			client.performLoad(true, (SyncClient.LoadRequest) msg.obj);
			break;
		default:
			return false;
		}
		return true;
	}
}
