/*
 * Runs on the caller's handler and turns each SyncClient result message into listener calls: arg1
 * is the syncId, arg2 the result code, and obj the payload, which is cast to the type that
 * callback expects. A load-complete message first resets the client's loadingBundle. Every
 * listener then gets the same call. After a sync-end message has reached all listeners, the
 * messages the client queued in pendingMessages are forwarded to the worker handler. An unknown
 * what returns false, but only when there is at least one listener; with none, the loop never runs
 * and true is returned.
 */
package com.kk.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.os.Handler;
import android.os.Message;

import com.kk.sync.data.FolderInfo;
import com.kk.sync.data.ItemInfo;

/**
 * caller thread callback: hands each SyncClient CB_* result to every listener<br>
 * arg1: syncId, arg2: result, obj: data<br>
 */
class ResultCallback implements Handler.Callback {

	final SyncClient client;

	ResultCallback(SyncClient client) {
		this.client = client;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		int syncId = msg.arg1;
		int result = msg.arg2;
		if (SyncClient.CB_LOAD_COMPLETE == msg.what) {
			// This is cleared before any listener runs, so a listener called from onLoadComplete
			// already sees it at 0.
			client.loadingBundle = 0;
		}
		// The loop walks a copy, so a listener that adds or removes listeners inside its callback
		// does not change this pass.
		for (SyncListener listener : new ArrayList<SyncListener>(client.listeners)) {
			switch (msg.what) {
			case SyncClient.CB_LOAD_COMPLETE:
				listener.onLoadComplete(syncId, result);
				break;
			case SyncClient.CB_ADD_FOLDER:
				listener.onAddFolder(syncId, result);
				break;
			case SyncClient.CB_ADD_ITEM:
				listener.onAddItem(syncId, result);
				break;
			case SyncClient.CB_REMOVE_FOLDER:
				listener.onRemoveFolder(syncId, result);
				break;
			case SyncClient.CB_REMOVE_ITEM:
				listener.onRemoveItem(syncId, result);
				break;
			case SyncClient.CB_FOLDER_LIST:
				listener.onFolderList(syncId, result, (List<FolderInfo>) msg.obj);
				break;
			case SyncClient.CB_ITEM_LIST:
				listener.onItemList(syncId, result,
						(Map<String, List<ItemInfo>>) msg.obj);
				break;
			case SyncClient.CB_FOLDER_COUNT:
				// msg.obj must hold an Integer here because it is unboxed into the int parameter;
				// a null obj would throw NullPointerException. The other count and status cases
				// work the same way, and the import case does so with a Boolean.
				listener.onFolderCount(syncId, result, (Integer) msg.obj);
				break;
			case SyncClient.CB_FOLDER_ITEM_COUNT:
				listener.onFolderItemCount(syncId, result, (Integer) msg.obj);
				break;
			case SyncClient.CB_METADATA_ITEM_COUNT:
				listener.onMetadataItemCount(syncId, result, (Integer) msg.obj);
				break;
			case SyncClient.CB_FOLDER_STATUS:
				listener.onFolderStatus(syncId, result, (Integer) msg.obj);
				break;
			case SyncClient.CB_ITEM_STATUS:
				listener.onItemStatus(syncId, result, (Integer) msg.obj);
				break;
			case SyncClient.CB_IMPORT_DONE:
				listener.onImportDone(syncId, result, (Boolean) msg.obj);
				break;
			case SyncClient.CB_SYNC_DONE:
				listener.onSyncDone(syncId, result);
				break;
			case SyncClient.CB_SYNC_END:
				listener.onSyncEnd(syncId, result);
				break;
			case SyncClient.CB_FOLDER_LIST_STATUS:
				listener.onFolderListStatus(syncId, result, (List<FolderInfo>) msg.obj);
				break;
			case SyncClient.CB_ITEM_LIST_STATUS:
				listener.onItemListStatus(syncId, result, (List<ItemInfo>) msg.obj);
				break;
			default:
				return false;
			}
		}
		if (SyncClient.CB_SYNC_END == msg.what) {/* run the operations posted during the sync */
			Message pending;
			// The queue is drained only after every listener has had onSyncEnd. Messages are sent
			// in the order poll returns them, so queued operations reach the worker in that order.
			while (null != (pending = client.pendingMessages.poll())) {
				client.workerHandler.sendMessage(pending);
			}
		}
		return true;
	}
}
