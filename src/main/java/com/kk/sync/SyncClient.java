package com.kk.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.kk.sync.data.AccountStore;
import com.kk.sync.client.data.DataDecoder;
import com.kk.sync.data.FolderInfo;
import com.kk.sync.data.ItemInfo;
import com.kk.sync.client.data.StoreProto.AccountStatusProto;
import com.kk.sync.client.data.StoreProto.FolderKey;
import com.kk.sync.client.data.StoreProto.FolderStore;
import com.kk.sync.client.data.StoreProto.ItemListProto;
import com.kk.sync.client.data.StoreProto.ItemProto;
import com.kk.sync.data.SyncProto;
import com.kk.sync.client.network.ApiParams;
import com.kk.sync.client.network.NetworkManager;
import com.kk.sync.client.network.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SyncClient implements NetworkManager.ResponseListener {

	/* is debug */
	private static boolean DEBUG = false;
	public static boolean isDebug() {
		return DEBUG;
	}

	/* worker has message operating */
	private static final int WORKER_MESSAGE_CODES[] = {
		/* worker operation */
		SyncClient.MSG_ADD_FOLDER,
		SyncClient.MSG_ADD_ITEM,
		SyncClient.MSG_REMOVE_FOLDER,
		SyncClient.MSG_REMOVE_ITEM,
		SyncClient.MSG_GET_FOLDER_LIST,
		SyncClient.MSG_GET_ITEM_LIST,
		SyncClient.MSG_GET_FOLDER_COUNT,
		SyncClient.MSG_GET_FOLDER_ITEM_COUNT,
		SyncClient.MSG_GET_METADATA_ITEM_COUNT,
		SyncClient.MSG_GET_FOLDER_STATUS,
		SyncClient.MSG_GET_ITEM_STATUS,
		SyncClient.MSG_IMPORT_DATA,
		SyncClient.MSG_SETUP,
		SyncClient.MSG_GET_FOLDER_LIST_STATUS,
		SyncClient.MSG_GET_ITEM_LIST_STATUS,
		/* load or restore operation */
		SyncClient.MSG_LOAD_BUNDLE,
	};
	/* callback has message operating */
	private static final int CALLBACK_MESSAGE_CODES[] = {
		/* CB:on load complete */
		SyncClient.CB_LOAD_COMPLETE,
		/* CB:on add folder */
		SyncClient.CB_ADD_FOLDER,
		/* CB:on add item */
		SyncClient.CB_ADD_ITEM,
		/* CB:on remove folder */
		SyncClient.CB_REMOVE_FOLDER,
		/* CB:on remove item */
		SyncClient.CB_REMOVE_ITEM,
		/* CB:on query folder list complete */
		SyncClient.CB_FOLDER_LIST,
		/* CB:on query item list complete */
		SyncClient.CB_ITEM_LIST,
		/* CB:on get folder count complete */
		SyncClient.CB_FOLDER_COUNT,
		/* CB:on get folder item count complete */
		SyncClient.CB_FOLDER_ITEM_COUNT,
		/* CB:on get metadata item count complete */
		SyncClient.CB_METADATA_ITEM_COUNT,
		/* CB:on get folder status complete */
		SyncClient.CB_FOLDER_STATUS,
		/* CB:on get item status complete */
		SyncClient.CB_ITEM_STATUS,
		/* CB:on import data complete */
		SyncClient.CB_IMPORT_DONE,
		/* CB:on sync complete */
		SyncClient.CB_SYNC_DONE,
		/* CB:on sync end */
		SyncClient.CB_SYNC_END,
		/* CB:on get folder list status complete */
		SyncClient.CB_FOLDER_LIST_STATUS,
		/* CB:on get item list status complete */
		SyncClient.CB_ITEM_LIST_STATUS,
	};

	/* sync state: no sync */
	private static final int STATE_NONE = 0;
	/* sync state: update folder list */
	private static final int STATE_FOLDER_LIST = 1;
	/* sync state: update folder item list */
	private static final int STATE_ITEM_LIST = 2;
	/* sync state: post data */
	private static final int STATE_POST = 3;
	/* sync state: error */
	private static final int STATE_ERROR = 4;

	/**
	 * local user id, used when no online user id is given to connect<br>
	 * 本地用户ID, 不登录时使用本地数据<br>
	 */
	public static final String LOCAL_USER_ID = "_local";

	/* shared preferences name */
	private static final String PREFS_NAME = "_kksync_config";
	/* shared preferences key: last user id */
	private static final String KEY_LAST_USER_ID = "last_user_id";
	/* shared preferences key: last online user id */
	private static final String KEY_LAST_ONLINE_USER_ID = "last_online_user_id";

	/* message: add folder */
	static final int MSG_ADD_FOLDER = 100;
	/* message: add item */
	static final int MSG_ADD_ITEM = 101;
	/* message: remove folder */
	static final int MSG_REMOVE_FOLDER = 102;
	/* message: remove item */
	static final int MSG_REMOVE_ITEM = 103;
	/* message: query folder */
	static final int MSG_GET_FOLDER_LIST = 104;
	/* message: query item */
	static final int MSG_GET_ITEM_LIST = 105;
	/* message: get folder count */
	static final int MSG_GET_FOLDER_COUNT = 106;
	/* message: get folder item count */
	static final int MSG_GET_FOLDER_ITEM_COUNT = 107;
	/* message: get metadata item count */
	static final int MSG_GET_METADATA_ITEM_COUNT = 108;
	/* message: get folder status */
	static final int MSG_GET_FOLDER_STATUS = 109;
	/* message: get item status */
	static final int MSG_GET_ITEM_STATUS = 110;
	/* message: get import all data */
	static final int MSG_IMPORT_DATA = 111;
	/* message: sync setup */
	static final int MSG_SETUP = 112;
	/* message: get folder list status */
	static final int MSG_GET_FOLDER_LIST_STATUS = 113;
	/* message: get item list status */
	static final int MSG_GET_ITEM_LIST_STATUS = 114;

	/* message: connect, load user data */
	static final int MSG_LOAD_BUNDLE = 200;
	/* message: reserved, do not use */
	private static final int MSG_RESERVED = 201;

	/* message: callback, connect complete */
	static final int CB_LOAD_COMPLETE = 1000;
	/* message: callback, add folder operation result */
	static final int CB_ADD_FOLDER = 1001;
	/* message: callback, add item operation result */
	static final int CB_ADD_ITEM = 1002;
	/* message: callback, remove folder operation result */
	static final int CB_REMOVE_FOLDER = 1003;
	/* message: callback, remove item operation result */
	static final int CB_REMOVE_ITEM = 1004;
	/* message: callback, query folder list complete */
	static final int CB_FOLDER_LIST = 1005;
	/* message: callback, query item list complete */
	static final int CB_ITEM_LIST = 1006;
	/* message: callback, query folder count */
	static final int CB_FOLDER_COUNT = 1007;
	/* message: callback, query folder item count */
	static final int CB_FOLDER_ITEM_COUNT = 1008;
	/* message: callback, query metadata item count */
	static final int CB_METADATA_ITEM_COUNT = 1009;
	/* message: callback, query folder status */
	static final int CB_FOLDER_STATUS = 1010;
	/* message: callback, query item status */
	static final int CB_ITEM_STATUS = 1011;
	/* message: callback, import data complete */
	static final int CB_IMPORT_DONE = 1012;
	/* message: callback, sync setup done,call for sync end */
	static final int CB_SYNC_DONE = 1013;
	/* message: callback, sync end */
	static final int CB_SYNC_END = 1014;
	/* message: callback, query folder list status */
	static final int CB_FOLDER_LIST_STATUS = 1015;
	/* message: callback, query folder item list status */
	static final int CB_ITEM_LIST_STATUS = 1016;

	/* instance */
	private static SyncClient instance = null;
	/* date formatter */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/* reused date instance */
	private static Date dateCache = new Date();

	/**
	 * global access point<br>
	 * 
	 * @param context
	 *            application level context<br>
	 * @return single instance<br>
	 */
	public static SyncClient getInstance(Context context) {
		// Only the first call creates the instance, and the context of later calls is ignored.
		// That first call also fixes the thread that receives callbacks (see initWorker).
		if (null == instance) {
			synchronized (SyncClient.class) {
				if (null == instance) {
					instance = new SyncClient(context);
				}
			}
		}
		return instance;
	}

	/* private constructor */
	private SyncClient(Context context) {
		/* params */
		appContext = context.getApplicationContext();
		mPrefs = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		ApiParams.init(appContext);
		/* data */
		accountStore = null;
		connected = false;
		currentUserId = null;
		userStatus = null;
		folderData = FolderStore.create();
		itemData = new HashMap<String, HashMap<String, ItemListProto.ItemList>>();
		folderOps = SyncProto.DataItemList.newBuilder();
		itemOps = SyncProto.RecordList.newBuilder();
		metaOps = SyncProto.VersionLists.newBuilder();
		/* temp */
		currentSyncId = 0;
		loadingBundle = 0;
		cancelRequested = new AtomicBoolean(false);
		syncState = new AtomicInteger(STATE_NONE);
		importing = new AtomicBoolean(false);
		folderUpdateQueue = new LinkedList<String>();
		folderMetaQueue = new LinkedList<String>();
		folderItemQueue = new LinkedList<FolderKey.Entry>();
		postQueue = new LinkedList<Map<String, String>>();
		folderDataDirty = false;
		itemOpsDirty = false;
		metaDirty = false;
		dirtyItemLists = new ArrayList<ItemListProto.ItemList>();
		deletedFolders = new ArrayList<FolderKey>();
		pendingFolderVers = new ArrayList<SyncProto.FolderVersion.Builder>();
		pendingItemVers = new ArrayList<SyncProto.ItemVersion.Builder>();
		pendingMessages = new LinkedList<Message>();
		listeners = new ArrayList<SyncListener>();
		/* init */
		initWorker();
	}

	/**
	 * is another user<br>
	 * 判断是否是新的用户<br>
	 * 
	 * @param userId
	 *            user id<br>
	 * @return is another user<br>
	 */
	public boolean isOtherUser(String userId) {
		// True only when an online user was stored before, it differs from userId, and userId is
		// not the local id. Example with u1 stored: u2 gives true, u1 gives false, LOCAL_USER_ID
		// gives false. With nothing stored the result is false.
		String lastId = readLastOnlineUserId();
		return !TextUtils.equals(lastId, userId) && !TextUtils.isEmpty(lastId)
				&& !TextUtils.equals(LOCAL_USER_ID, userId);
	}

	/**
	 * connect a user, if you connect a new user, it will auto disconnect old
	 * user. otherwise, if you connect same user again, it will ignore
	 * 
	 * you must connect a user first before use other operation<br>
	 * 
	 * 如果是不同的用户，现有的用户会自动断开服务，否则将忽略本次请求<br>
	 * 
	 * 注意: 除了connect和isOtherUser接口, 其它接口操作前必需要有一次connect.
	 * 
	 * @param userId
	 *            user id, empty for local user<br>
	 * @param appId
	 * @param appKey
	 * @return is connect success, return false if already connect same user<br>
	 *         连接结果, 如果连的是相同的用户, 返回false.<br>
	 */
	public boolean connect(String userId, String appId, String appKey) {
		return connect(userId, appId, appKey, false);
	}

	/**
	 * connect a user, if you connect a new user, it will auto disconnect old
	 * user. otherwise, if you connect same user again, it will ignore
	 * 
	 * you must connect a user first before use other operation<br>
	 * 
	 * 如果是不同的用户，现有的用户会自动断开服务，否则将忽略本次请求<br>
	 * 
	 * 注意: 除了connect和isOtherUser接口, 其它接口操作前必需要有一次connect.
	 * 
	 * @param userId
	 *            user id, empty for local user<br>
	 * @param appId
	 * @param appKey
	 * @param overwriteLocal
	 *            merge data of the last user even if it is another user.
	 * @return is connect success, return false if already connect same user<br>
	 *         连接结果, 如果连的是相同的用户, 返回false.<br>
	 */
	public boolean connect(String userId, String appId, String appKey,
			boolean overwriteLocal) {
		boolean result = false;
		String oldUserId = null;
		// An empty userId means the local user, so connecting twice with an empty id counts as
		// already connected.
		userId = TextUtils.isEmpty(userId) ? LOCAL_USER_ID : userId;
		// On a missing appId or appKey, or the same user again, this returns false and changes
		// nothing.
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
			Log.e("kksync", "connect failed: appId or appKey is null !");
		} else if (TextUtils.equals(userId, currentUserId)) {
			Log.e("kksync", "is already connect !");
		} else {
			// clean old user data
			if (connected) {
				// doing disconnect
				disconnect(true);
			}
			// connect new user
			currentUserId = userId;
			this.appId = appId;
			this.appKey = appKey;
			ApiParams.setAppId(appId);
			// read last user id and merge copy to new user
			String lastUserId = readLastUserId();
			// This must be computed before saveLastOnlineUserId below. Afterwards the stored id
			// would equal currentUserId, and the result would always be false.
			boolean lastOtherUser = isOtherUser(currentUserId);
			// The previous user's data is merged in when that user differs and either was not
			// another online user or overwriteLocal is set. Example: previous user LOCAL_USER_ID
			// and no stored online user, then connect u1: the local pending ops are replayed into
			// u1. Example: previous and last online user u1, then connect u2: no merge unless
			// overwriteLocal, in which case u1's data is added as new ops.
			if (!TextUtils.equals(lastUserId, currentUserId)) {
				if (!lastOtherUser || overwriteLocal) {
					oldUserId = lastUserId;
				}
			}
			// save last user id
			saveLastUserId(currentUserId);
			// The local id is never stored as the last online user, so isOtherUser keeps comparing
			// against the last real account.
			if (!isLocalUser()) {
				saveLastOnlineUserId(currentUserId);
			}
			// init new account store
			accountStore = new AccountStore(appContext, currentUserId);
			NetworkManager.getInstance(appContext).addListener(this);
			// load or create new account status
			userStatus = accountStore.loadStatus();
			if (null == userStatus) {
				userStatus = createAccountStatus(currentUserId);
				accountStore.saveStatus(userStatus);
			}
			// debug info
			if (isDebug()) {
				Log.d("kksync", "user: " + userStatus.getUserId()
						+ " connect ... hello ... ");
				// print status
				logState();
				if (0L != userStatus.getLastSyncTime()) {
					Log.d("kksync",
							"last sync: "
									+ formatTime(userStatus.getLastSyncTime()));
				} else {
					Log.d("kksync", "not sync yet");
				}
			}
			// result
			connected = true;
			// connected must already be true here, because postLoadDataBundle does nothing
			// otherwise.
			result = true;
			// load data bundle
			postLoadDataBundle(oldUserId, lastOtherUser);
		}
		return result;
	}

	/**
	 * disconnect current user now<br>
	 * 立即断开当前用户的连接<br>
	 * 
	 * Note: pending operations are dropped and will not callback any more<br>
	 * 注意：断开后, 之前的操作将不会有回调了！
	 */
	public void disconnectNow() {
		disconnect(true);
	}

	/**
	 * disconnect current user, clean all memory data and pending messages<br>
	 */
	public void disconnect(boolean now) {
		if (connected) {
			if (isDebug()) {
				Log.d("kksync", "user: " + userStatus.getUserId()
						+ " disconnect ... bye ... ");
			}
			// clean old user data
			connected = false;
			currentUserId = null;
			userStatus.recycle();
			userStatus = null;
			// Removing the network listener stops responses of an unfinished sync from reaching
			// this instance.
			NetworkManager.getInstance(appContext).removeListener(this);
			// recycle all
			clearAllState();
		}
	}
	
	private void clearAllState() {
		// Queued worker and callback messages are removed before the data they would use is
		// recycled.
		clearPending();
		// recycle all
		folderData.recycle();
		clearItemCache();
		folderOps.recycle();
		itemOps.recycle();
		metaOps.recycle();
	}

	/**
	 * add a result listener<br>
	 * 
	 * @param listener
	 *            result listener<br>
	 */
	public void addListener(SyncListener listener) {
		if (null != listener) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * remove result listener<br>
	 * 
	 * @param listener
	 *            result listener should be removed<br>
	 */
	public void removeListener(SyncListener listener) {
		if (null != listener) {
			listeners.remove(listener);
		}
	}

	/**
	 * set data decoder<br>
	 * 
	 * @param decoder
	 *            app data decoder<br>
	 */
	public void setDataDecoder(DataDecoder decoder) {
		this.dataDecoder = decoder;
	}

	/**
	 * sync the folders of the given parentId with server.<br>
	 * 
	 * 同步指定文件夹下的数据<br>
	 * 
	 * @param syncId
	 *            sync task id, returned in callback as input syncId<br>
	 * @param parentId
	 *            folder id should be sync<br>
	 * @return if syncId <= 0, a new syncId generated return, otherwise the
	 *         syncId input returned if not error happen<br>
	 *         syncId:同步任务ID, 用于匹配和回调结果, 如果入参<=0, 那么内部将自动按顺序生成改同步任务ID并返回, 如果出错,
	 *         将返回错误码.<br>
	 */
	public int postSyncFolder(int syncId, String parentId) {
		ArrayList<String> sync = new ArrayList<String>();
		sync.add(parentId);
		return postSync(syncId, sync);
	}

	/**
	 * sync the folders of the given parentIds with server.<br>
	 * 
	 * 同步指定文件夹列表下的数据<br>
	 * 
	 * @param syncId
	 *            sync task id, returned in callback as input syncId<br>
	 * @param parentIds
	 *            folder ids should be sync<br>
	 * @return if syncId <= 0, a new syncId generated return, otherwise the
	 *         syncId input returned if not error happen<br>
	 *         syncId:同步任务ID, 用于匹配和回调结果, 如果入参<=0, 那么内部将自动按顺序生成改同步任务ID并返回, 如果出错,
	 *         将返回错误码.<br>
	 */
	public int postSync(int syncId, List<String> parentIds) {
		int result = 0;
		// Codes: -900 not connected, -901 local user, -903 a sync is already running, -999 missing
		// or empty parentIds. A running sync is checked before the input.
		if (!connected) {
			Log.e("kksync", "postSync: you must set a account before use !");
			result = -900;
		} else if (isLocalUser()) {
			Log.e("kksync",
					"postSync: you need provider a online account to use sync !");
			result = -901;
		} else if (syncState.get() > STATE_NONE) {
			Log.w("kksync", "sync is doing ... please wait or you may cancel it. ");
			result = -903;
		} else if (null == parentIds || parentIds.isEmpty()) {
			Log.e("kksync", "sync metadata is null !");
			result = -999;
		} else {
			for (String parentId : parentIds) {
				if (TextUtils.isEmpty(parentId)) {
					Log.e("kksync", "sync metadata is null !");
					result = -999;
					break;
				}
			}
			// The first request is sent from the calling thread. Later stages run on the worker
			// thread through startSetup.
			if (0 == result) {
				syncState.set(STATE_FOLDER_LIST);
				cancelRequested.set(false);
				// A syncId of 0 or less is replaced by SyncIdGenerator.next(). The returned id is
				// the one the sync callbacks carry.
				result = syncId <= 0 ? SyncIdGenerator.next() : syncId;
				currentSyncId = result;
				// do sync
				Log.i("kksync", "-----------------------------");
				Log.i("kksync", "SyncId." + currentSyncId + " is doing ... ");
				// clear current sync data
				resetQueues();
				// update folders then folder's items
				folderUpdateQueue.addAll(parentIds);
				folderMetaQueue.addAll(parentIds);
				nextFolderUpdate();
			}
		}
		return result;
	}

	/**
	 * post cancel current doing sync operation<br>
	 * 
	 * 取消当前执行的sync<br>
	 * 
	 * @param syncId
	 *            sync id, used in log only<br>
	 * @return cancel request success, true返回表明已成功请求停止当前sync<br>
	 */
	public boolean postCancelSync(int syncId) {
		boolean result = false;
		if (!connected) {
			Log.e("kksync",
					"postCancelSync: you must set a account before use !");
		} else if (syncState.get() <= STATE_NONE) {
			Log.e("kksync", "not  is not doing !");
		} else {
			// Only the first request for a running sync returns true. The flag is checked at the
			// next response or stage, which then ends the sync with -998.
			result = cancelRequested.compareAndSet(false, true);
			if (result) {
				Log.i("kksync", "send cancel sync request: " + syncId);
			}
		}
		return result;
	}

	/* send load data message to worker */
	private int postLoadDataBundle(String oldUserId, boolean isOtherUser) {
		int result = 0;
		if (!connected) {
			Log.e("kksync",
					"postLoadDataBundle: you must set a account before use !");
		} else if (loadingBundle > 0) {
			Log.w("kksync", "data bundle is loading ... please wait ... ");
			result = -903;
		} else {
			loadingBundle = SyncIdGenerator.next();
			LoadRequest req = new LoadRequest();
			req.userId = oldUserId;
			// This is the isOtherUser result from connect. performLoad uses it to choose between
			// replaying local ops and adding all data.
			req.keepLocal = isOtherUser;
			Message msg = workerHandler
					.obtainMessage(MSG_LOAD_BUNDLE, req);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
			result = loadingBundle;
		}
		return result;
	}

	/**
	 * asynchronize to add new folder metadata to system, if metadata is
	 * existed (same parentId and folderId), addFolder will do nothing and
	 * callback with error code -903, if success, the operation data will be
	 * saved in opList and posted to server in next sync<br>
	 * 
	 * 异步添加文件夹操作, 如果文件夹已存在, 则忽略操作直接回调, 如果成功, 则将该脏数据写入opList中直到下次调用sync时才会提交操作
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param folder
	 *            new folder metadata data<br>
	 *            文件夹信息<br>
	 * @return syncId, or error code<br>
	 */
	public int postAddFolder(int syncId, FolderInfo folder) {
		return postFolder(syncId, folder, false);
	}

	/**
	 * asynchronize to update folder metadata to system, if metadata is not
	 * existed (same parentId and folderId), updateFolder will do nothing and
	 * callback with error code -904, if success, the operation data will be
	 * saved in opList and posted to server in next sync<br>
	 * 
	 * 异步更新文件夹操作, 如果文件夹不存在, 则忽略操作直接回调错误码 -904,
	 * 如果成功, 则将该脏数据写入opList中直到下次调用sync时才会提交操作<br>
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param folder
	 *            update folder metadata data<br>
	 *            文件夹信息<br>
	 * @return syncId, or error code<br>
	 */
	public int postUpdateFolder(int syncId, FolderInfo folder) {
		return postFolder(syncId, folder, true);
	}

	/* post a add or update folder message to worker thread */
	private int postFolder(int syncId, FolderInfo folder, boolean isUpdate) {
		// Unlike postSync, syncId is passed through unchanged, 0 included, and the callback
		// carries it as given. -900 is only returned; no callback follows.
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"addFolder: you must set a account before use !");
			// callback directly
			result = -900;
		} else {
			int isUpdateInt = isUpdate ? 1 : 0;
			// add metadata
			FolderKey.Entry entry = FolderKey.create()
					.setParentId(folder.getParentId())
					.setFolderId(folder.getFolderId())
					.setVersion(folder.getVersion());
			// arg1 carries the syncId, arg2 the update flag as 0 or 1, and obj the folder key
			// built here on the calling thread.
			Message msg = workerHandler.obtainMessage(MSG_ADD_FOLDER,
					result, isUpdateInt, entry);
			// While a sync runs, the message waits in pendingMessages instead of the worker queue.
			// clearPending drops it.
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * asynchronize to add new item metadata to system, if itemId is existed,
	 * item metadata will be replaced, if success, the operation data will be
	 * saved in opList and posted to server in next sync<br>
	 * 
	 * 异步添加item, 如果itemId已存在, 则替换Item的信息, 如果成功, 则将该脏数据写入opList中直到下次调用sync时才会提交操作
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param item
	 *            item metadata<br>
	 * @return syncId, or error code<br>
	 */
	public int postAddItem(int syncId, ItemInfo item) {
		return postItem(syncId, item, null);
	}

	/**
	 * asynchronize to add new item metadata to system, if it's existed,
	 * item metadata will be replaced, if success, the operation data will be
	 * saved in opList and posted to server in next sync.<br>
	 * 
	 * 异步添加item, 如果itemId已存在, 则替换Item的信息, 如果成功, 则将该脏数据写入opList中直到下次调用sync时才会提交操作
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param item
	 *            item metadata<br>
	 * @param tag
	 *            id of an old item in the same folder, it is removed before
	 *            the new item is added<br>
	 *            如果文件夹中存在ID为tag的item, 添加前将其删除
	 * @return syncId, or error code<br>
	 */
	public int postAddItem(int syncId, ItemInfo item, String tag) {
		return postItem(syncId, item, tag);
	}

	/* post a add item message to worker thread */
	private int postItem(int syncId, ItemInfo item, String tag) {
		int result = syncId;
		if (!connected) {
			Log.e("kksync", "addItem: you must set a account before use !");
			// callback directly
			result = -900;
		} else {
			// add metadata
			ItemRequest req = new ItemRequest();
			req.parentId = item.getParentId();
			req.folderId = item.getFolderId();
			req.tag = tag;
			req.data = ItemProto.create().setItemId(item.getItemId())
					.setData(item.getData());
			Message msg = workerHandler.obtainMessage(MSG_ADD_ITEM, result,
					0, req);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * import data(folder list and item list) to sync manager, if it's already
	 * existed, update data, or add it.<br>
	 * 
	 * Folders which would exceed the item limit may be split into numbered
	 * folders, the callback tells whether data was split.<br>
	 * 
	 * 导入本地所有数据到管理器<br>
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param data
	 *            all local data formatted as map(folder - itemList)<br>
	 *            folder:文件夹信息, map(folder-item)格式<br>
	 * @return syncId, or error code<br>
	 */
	public int postImportData(int syncId, Map<FolderInfo, List<ItemInfo>> data) {
		// The split step of importData changes the given map and may clear its item lists.
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postImportData: you must set a account before use !");
			// callback directly
			result = -900;
		} else {
			// add metadata
			Message msg = workerHandler.obtainMessage(MSG_IMPORT_DATA,
					result, 0, data);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * asynchronize to remove folder metadata from system, if metadata is
	 * not existed (same parentId and folderId), nothing is done, if success,
	 * the operation data will be saved in opList and posted to server in next
	 * sync<br>
	 * 
	 * 异步删除文件夹, 如果文件夹不存在则忽略, 如果成功, 则将该脏数据写入opList中直到下次调用sync时才会提交操作<br>
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param folder
	 *            remove folder metadata data<br>
	 *            文件夹信息<br>
	 * @return syncId, or error code<br>
	 */
	public int postRemoveFolder(int syncId, FolderInfo folder) {
		ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
		folders.add(folder);
		return postRemoveFolders(syncId, folders);
	}

	/**
	 * asynchronize to remove many folders metadata from system, if metadata
	 * is not existed (same parentId and folderId), nothing is done, if
	 * success, the operation data will be saved in opList and posted to
	 * server in next sync <br>
	 * 
	 * 异步删除一堆文件夹信息, 如果文件夹不存在则忽略, 如果成功, 则将该脏数据写入opList中直到下次调用sync时才会提交操作
	 * <br>
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param folders
	 *            remove folders metadata data<br>
	 *            文件夹信息<br>
	 * @return syncId, or error code<br>
	 */
	public int postRemoveFolders(int syncId, List<FolderInfo> folders) {
		// A null or empty list gives -999. Null entries inside the list are skipped later.
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postRemoveFolder: you must set a account before use !");
			// callback directly
			result = -900;
		} else if (null == folders || folders.isEmpty()) {
			Log.e("kksync",
					"postRemoveFolder: remove data null !");
			// callback directly
			result = -999;
		} else {
			// remove metadata
			Message msg = workerHandler.obtainMessage(MSG_REMOVE_FOLDER,
					result, 0, folders);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * asynchronize to remove item metadata from system, remove only can
	 * remove exists metadata. if item folderId is empty, it will check all
	 * folder items<br>
	 * 
	 * 异步删除Item信息, 删除只能删除已存在的metadata, 如果folderId为空, 会在所有文件夹中查找<br>
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param item
	 *            remove item metadata <br>
	 *            item信息<br>
	 * @return syncId, or error code<br>
	 */
	public int postRemoveItem(int syncId, ItemInfo item) {
		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		items.add(item);
		return postRemoveItems(syncId, items);
	}

	/**
	 * asynchronize to remove item metadata from system, remove only can remove
	 * existed metadata. if item folderId is empty, it will check all folder
	 * items<br>
	 * 
	 * 异步删除Item信息, 删除只能删除已存在的metadata, 如果folderId为空, 会在所有文件夹中查找<br>
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param items
	 *            item metadata list<br>
	 * @return syncId, or error code<br>
	 */
	public int postRemoveItems(int syncId, List<ItemInfo> items) {
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postRemoveItem: you must set a account before use !");
			// callback directly
			result = -900;
		} else if (null == items || items.isEmpty()) {
			Log.e("kksync",
					"postRemoveItem: remove data null !");
			// callback directly
			result = -999;
		} else {
			// remove metadata
			Message msg = workerHandler.obtainMessage(MSG_REMOVE_ITEM,
					result, 0, items);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * asynchronize to get folder list metadata by parentId<br>
	 * 
	 * 查询指定parentId的文件夹列表<br>
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param parentId
	 *            parent id of folder to query<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetFolderList(int syncId, String parentId) {
		return postGetFolderList(syncId, parentId, false);
	}

	public int postGetFolderList(int syncId, String parentId, boolean fullCheck) {
		ArrayList<String> parentIds = new ArrayList<String>();
		parentIds.add(parentId);
		return postGetFolderList(syncId, parentIds, fullCheck);
	}

	public int postGetFolderList(int syncId, List<String> parentIds) {
		return postGetFolderList(syncId, parentIds, false);
	}

	/* parentIds == null queries all folders */
	public int postGetFolderList(int syncId, List<String> parentIds,
			boolean fullCheck) {
		// A data decoder is required (-999 otherwise). parentIds null means all folders.
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postGetFolderList: you must set a account before use !");
			// callback directly
			result = -900;
		} else if (null == dataDecoder) {
			Log.e("kksync",
					"postGetFolderList: you must set data decoder before use !");
			// callback directly
			result = -999;
		} else {
			int isFullCheckInt = fullCheck ? 1 : 0;
			// query data
			Message msg = workerHandler.obtainMessage(MSG_GET_FOLDER_LIST,
					result, isFullCheckInt, parentIds);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * asynchronize to get item list metadata by folder<br>
	 * 
	 * 根据文件夹获取item列表<br>
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param folder
	 *            item folder<br>
	 *            文件夹<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetItemList(int syncId, FolderInfo folder) {
		return postGetItemList(syncId, folder, false);
	}

	public int postGetItemList(int syncId, FolderInfo folder, boolean fullCheck) {
		ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
		folders.add(folder);
		return postGetItemList(syncId, folders, fullCheck);
	}

	public int postGetItemList(int syncId, List<FolderInfo> folders) {
		return postGetItemList(syncId, folders, false);
	}

	/**
	 * asynchronize to get item list of the folders<br>
	 * 
	 * 根据文件夹列表获取item列表<br>
	 * 
	 * @param syncId
	 *            local operation sync id used to match the result, returned
	 *            as is if no error happens<br>
	 *            syncId:本次操作的同步ID, 用于匹配结果, 如果出错, 将返回错误码.<br>
	 * @param folders
	 *            folders to query items, all with the same parentId<br>
	 *            文件夹列表<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetItemList(int syncId, List<FolderInfo> folders,
			boolean fullCheck) {
		// All folders must share the parentId of the first one. queryItemList looks up only that
		// parent.
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postGetItemList: you must set a account before use !");
			// callback directly
			result = -900;
		} else if (null == dataDecoder) {
			Log.e("kksync",
					"postGetItemList: you must set data decoder before use !");
			// callback directly
			result = -999;
		} else if (null == folders || folders.isEmpty()) {
			Log.e("kksync",
					"postGetItemList: folder list is null !");
			// callback directly
			result = -999;
		} else {
			// query data
			int isFullCheckInt = fullCheck ? 1 : 0;
			Message msg = workerHandler.obtainMessage(MSG_GET_ITEM_LIST,
					result, isFullCheckInt, folders);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}
	
	/**
	 * async get folder count<br>
	 * 
	 * 异步获取文件夹数量<br>
	 * 
	 * @param syncId
	 * @param parentId
	 *            parent id of the folders<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetFolderCount(int syncId, String parentId) {
		ArrayList<String> parentIds = new ArrayList<String>();
		parentIds.add(parentId);
		return postGetFolderCount(syncId, parentIds);
	}

	/* parentIds == null counts all folders */
	public int postGetFolderCount(int syncId, List<String> parentIds) {
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postGetFolderCount: you must set a account before use !");
			// callback directly
			result = -900;
		} else {
			// query data
			Message msg = workerHandler.obtainMessage(MSG_GET_FOLDER_COUNT,
					result, 0, parentIds);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * async get folder item count<br>
	 * 
	 * 异步获取文件夹下的 文件(item)的数量<br>
	 * 
	 * @param syncId
	 * @param folder
	 *            query folder<br>
	 *            查询的文件夹<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetFolderItemCount(int syncId, FolderInfo folder) {
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postGetFolderItemCount: you must set a account before use !");
			// callback directly
			result = -900;
		} else if (null == folder) {
			Log.e("kksync",
					"postGetFolderItemCount: folder is null !");
			// callback directly
			result = -999;
		} else {
			// query data
			Message msg = workerHandler.obtainMessage(
					MSG_GET_FOLDER_ITEM_COUNT, result, 0, folder);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * async get item count by parentId<br>
	 * 
	 * 异步获取文件夹列表下的item总数<br>
	 * 
	 * @param syncId
	 * @param parentId
	 *            parent id of the folders<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetMetadataItemCount(int syncId, String parentId) {
		ArrayList<String> parentIds = new ArrayList<String>();
		parentIds.add(parentId);
		return postGetMetadataItemCount(syncId, parentIds);
	}

	/* parentIds == null counts items of all folders */
	public int postGetMetadataItemCount(int syncId, List<String> parentIds) {
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postGetMetadataItemCount: you must set a account before use !");
			// callback directly
			result = -900;
		} else {
			// query data
			Message msg = workerHandler.obtainMessage(
					MSG_GET_METADATA_ITEM_COUNT, result, 0, parentIds);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * query folder status in all metadata collection<br>
	 * 
	 * 查询文件夹在metadata中的状态<br>
	 * 
	 * @param syncId
	 * @param folder
	 *            folder to query status<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetFolderStatus(int syncId, FolderInfo folder) {
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postGetFolderStatus: you must set a account before use !");
			// callback directly
			result = -900;
		} else if (null == folder) {
			Log.e("kksync",
					"postGetFolderStatus: folder is null !");
			// callback directly
			result = -999;
		} else {
			// query data
			Message msg = workerHandler.obtainMessage(MSG_GET_FOLDER_STATUS,
					result, 0, folder);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * query item status in all metadata collection<br>
	 * 
	 * 查询item在metadata中的状态<br>
	 * 
	 * @param syncId
	 * @param item
	 *            item to query status<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetItemStatus(int syncId, ItemInfo item) {
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postGetItemStatus: you must set a account before use !");
			// callback directly
			result = -900;
		} else if (null == item) {
			Log.e("kksync",
					"postGetItemStatus: folder is null !");
			// callback directly
			result = -999;
		} else {
			// query data
			Message msg = workerHandler.obtainMessage(MSG_GET_ITEM_STATUS,
					result, 0, item);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * query folder list status in all metadata collection, the folders will
	 * update status, you should check it when result callback! <br>
	 * 
	 * 查询文件夹列表在metadata中的状态, <br> 
	 * 该接口会更新folders中的status.<br>
	 * 在返回时请注意检查folder.status<br>
	 * 
	 * @param syncId
	 * @param folders
	 *            folders to check<br>
	 *            文件夹列表<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetFolderListStatus(int syncId, List<FolderInfo> folders) {
		// An empty list is accepted. The status fields of the given objects are set on the worker
		// thread, so read them only after the callback.
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postGetFolderListStatus: you must set a account before use !");
			// callback directly
			result = -900;
		} else if (null == folders) {
			Log.e("kksync",
					"postGetFolderListStatus: folder list is null !");
			// callback directly
			result = -999;
		} else {
			// query data
			Message msg = workerHandler.obtainMessage(
					MSG_GET_FOLDER_LIST_STATUS, result, 0, folders);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * query item list status in all metadata collection, the items will
	 * update status, you should check it when result callback! <br>
	 * 
	 * 查询item列表在metadata中的状态, <br> 
	 * 该接口会更新items中的status.<br>
	 * 在返回时请注意检查item.status<br>
	 * 
	 * @param syncId
	 * @param items
	 *            items to check<br>
	 * @return syncId, or error code<br>
	 */
	public int postGetItemListStatus(int syncId, List<ItemInfo> items) {
		int result = syncId;
		if (!connected) {
			Log.e("kksync",
					"postGetItemListStatus: you must set a account before use !");
			// callback directly
			result = -900;
		} else if (null == items) {
			Log.e("kksync",
					"postGetItemListStatus: folder list is null !");
			// callback directly
			result = -999;
		} else {
			// query data
			Message msg = workerHandler.obtainMessage(
					MSG_GET_ITEM_LIST_STATUS, result, 0, items);
			if (isSyncing()) {
				Log.w("kksync", "sync is doing ... we send task to queue");
				pendingMessages.add(msg);
			} else {
				workerHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * is current connect success<br>
	 * 连接是否成功<br>
	 * 
	 * @return is connected<br>
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * is doing sync now<br>
	 * 当前是否正在同步<br>
	 * 
	 * @return is doing sync<br>
	 */
	public boolean isSyncing() {
		return syncState.get() > STATE_NONE;
	}

	/**
	 * is loading data bundle<br>
	 * 
	 * @return is loading data bundle<br>
	 */
	public boolean isLoadingBundle() {
		return loadingBundle > 0;
	}

	/**
	 * is importing data now<br>
	 * 是否正在导入数据<br>
	 * 
	 * @return is importing data<br>
	 */
	public boolean isImporting() {
		return importing.get();
	}

	/**
	 * 判断当前帐号是否是本地帐号，本地帐号不能同步<br>
	 * 
	 * @return is local user<br>
	 */
	public boolean isLocalUser() {
		return TextUtils.equals(LOCAL_USER_ID, currentUserId);
	}

	/**
	 * get current used userId<br>
	 * 
	 * @return current used userId
	 */
	public String getCurrentUserId() {
		return currentUserId;
	}

	/**
	 * get last sync time<br>
	 * 当前用户最后成功的同步完成时间<br>
	 * 
	 * @return last sync time<br>
	 */
	public long getLastSyncTime() {
		return userStatus.getLastSyncTime();
	}

	/* init worker thread and callback thread */
	@SuppressLint("NewApi")
	private void initWorker() {
		workerThread = new HandlerThread("kksync-thread" + this.hashCode(),
				Process.THREAD_PRIORITY_DEFAULT);
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper(), new WorkerCallback(this));
		// Callbacks are delivered on the Looper of the thread that created the instance. That
		// thread must have a Looper, because a null looper makes the Handler constructor throw.
		callbackHandler = new Handler(Looper.myLooper(), new ResultCallback(this));
	}

	/* add folder or update */
	void applyFolder(int syncId, FolderKey.Entry folder,
			boolean isUpdate) {
		// check data
		int existIndex = findFolderIndex(folder.getParentId(),
				folder.getFolderId(), -1);
		// Codes: -903 for adding an existing folder, -904 for updating a missing one, -902 for
		// adding beyond 200 folders. Updates ignore the limit.
		if (existIndex >= 0 && !isUpdate) {
			Log.e("kksync",
					"addFolder: already existed folder: "
							+ folder.getParentId() + "-" + folder.getFolderId());
			// callback directly
			sendCallback(CB_ADD_FOLDER, syncId, -903, null);
		} else if (existIndex < 0 && isUpdate) {
			Log.e("kksync",
					"updateFolder: folder not existed: " + folder.getParentId()
							+ "-" + folder.getFolderId());
			// callback directly
			sendCallback(CB_ADD_FOLDER, syncId, -904, null);
		} else if (folderData.getFolderCount() >= 200
				&& !isUpdate) {
			Log.e("kksync",
					"addFolder: folder size is full: "
							+ folderData.getFolderCount());
			// callback directly
			sendCallback(CB_ADD_FOLDER, syncId, -902, null);
		} else {
			// add or replace metadata
			if (existIndex >= 0) {
				folderData.setFolder(existIndex, folder);
			} else {
				folderData.addFolder(folder);
				// A new folder gets an empty item list and version entries right away, both saved
				// immediately (netUpdate false).
				ensureFolder(folder.getParentId(), folder.getFolderId(), false);
			}
			// add metadata op in opData list
			recordFolderOp(folder, 0);
			// force save
			accountStore.saveFolderData(folderData);
			accountStore.saveFolderOps(folderOps);
			// callback directly
			sendCallback(CB_ADD_FOLDER, syncId, 0, null);
		}
	}

	/* add item */
	void applyItem(int syncId, ItemRequest request) {
		// check data
		if (findFolderIndex(request.parentId, request.folderId, -1) <= -1) {
			Log.e("kksync", "addItem: " + request.parentId + "-"
					+ request.folderId
					+ " don't belong any folder !");
			// callback directly
			sendCallback(CB_ADD_ITEM, syncId, -905, null);
		} else {
			// check data
			HashMap<String, ItemListProto.ItemList> itemList = itemData
					.get(request.parentId);
			if (null == itemList) {
				Log.e("kksync",
						"addItem: item list don't existed !");
				// callback directly
				sendCallback(CB_ADD_ITEM, syncId,
						-904, null);
			} else {
				// check data
				ItemListProto.ItemList list = itemList
						.get(request.folderId);
				if (null == list) {
					Log.e("kksync",
							"addItem: item list don't existed !");
					// callback directly
					sendCallback(CB_ADD_ITEM, syncId,
							-904, null);
				} else {
					// replace
					int existIndex = findItemIndex(list, request.data.getItemId(),
							-1);
					// An item with the same id is removed first, so the add replaces it instead of
					// duplicating it.
					if (existIndex >= 0) {
						list.removeItem(existIndex);
					}
					if (!TextUtils.isEmpty(request.tag)) {
						// check exist tag
						int tagIndex = findItemIndex(list, request.tag, -1);
						if (tagIndex >= 0) {
							list.removeItem(tagIndex);
						}
					}
					// The 2000 limit is checked after the removals, so replacing an item in a full
					// list still fits. With 2000 items, one replaced leaves 1999, and the add
					// brings the count back to 2000.
					if (list.getItemCount() >= 2000) {
						Log.e("kksync",
								"addItem: item size is full: "
										+ list.getItemCount());
						// callback directly
						sendCallback(CB_ADD_ITEM, syncId, -902,
								null);
					} else {
						// add item to memory list
						list.addItem(request.data);
						// add item op in opData list
						recordItemOp(request.parentId, request.folderId,
								request.data, 0);
						// force save
						accountStore.saveItemList(list);
						// The list and the ops are written right away, so a later failed sync that
						// reloads from storage keeps this change.
						accountStore.saveItemOps(itemOps);
						// callback directly
						sendCallback(CB_ADD_ITEM, syncId, 0, null);
					}
				}
			}
		}
	}

	/* import all data to sync, if in some big folders, data may be split */
	void importData(int syncId, Map<FolderInfo, List<ItemInfo>> data) {
		// Runs on the worker thread. importing stays true for the whole call and is cleared on
		// both the success and the exception path. An exception reports -999 with split false, and
		// in-memory changes made before it stay as they are.
		try {
			importing.set(true);
			// split data when need
			boolean split = splitLargeFolders(data);
			// import all data
			Iterator<Entry<FolderInfo, List<ItemInfo>>> it = data
					.entrySet().iterator();
			// Folders appended during this import sit past oldSize and are never searched. Only
			// folders that existed before the import can be matched and updated.
			int oldSize = folderData.getFolderCount();
			ArrayList<ItemListProto.ItemList> oldLists = new ArrayList<ItemListProto.ItemList>();
			// import all data
			while (it.hasNext()) {
				Entry<FolderInfo, List<ItemInfo>> entry = it.next();
				FolderInfo folder = entry.getKey();
				if (null != folder) {
					String parentId = folder.getParentId();
					String folderId = folder.getFolderId();
					// folder metadata
					FolderKey.Entry folderEntry;
					// With no folders before the import, every entry is new and needs no search.
					if (oldSize > 0) {
						int exist = findFolderIndex(parentId, folderId, oldSize);
						if (exist >= 0) {
							folderEntry = FolderKey.create()
									.setParentId(parentId)
									.setFolderId(folderId)
									.setVersion(folder.getVersion());
							folderData.setFolder(exist, folderEntry);
						} else {
							// The 200-folder limit blocks only new folders. The break ends the
							// whole import, and everything processed so far is still saved below.
							// Which folders are left out follows the map's iteration order.
							if (folderData.getFolderCount() >= 200) {
								Log.w("kksync",
										"import data: folder size is full, ignore some data! ");
								break;
							}
							folderEntry = FolderKey.create()
									.setParentId(parentId)
									.setFolderId(folderId)
									.setVersion(folder.getVersion());
							folderData.addFolder(folderEntry);
							ensureFolder(parentId, folderId, false);
						}
					} else {
						if (folderData.getFolderCount() >= 200) {
							Log.w("kksync",
									"import data: folder size is full, ignore some data! ");
							break;
						}
						folderEntry = FolderKey.create()
								.setParentId(parentId)
								.setFolderId(folderId)
								.setVersion(folder.getVersion());
						folderData.addFolder(folderEntry);
						ensureFolder(parentId, folderId, false);
					}
					recordFolderOp(folderEntry, 0);
					// item data
					List<ItemInfo> items = entry.getValue();
					if (null != items) {
						HashMap<String, ItemListProto.ItemList> itemLists = itemData
								.get(parentId);
						// Every folder in folderData has a list here, put there by performLoad or
						// ensureFolder.
						ItemListProto.ItemList itemList = itemLists.get(folderId);
						// Same rule as for folders: items added by this import sit past
						// itemOldSize and are not matched again.
						int itemOldSize = itemList.getItemCount();
						ItemProto.ItemEntry itemEntry;
						int exist;
						for (ItemInfo item : items) {
							if (itemOldSize > 0) {
								exist = findItemIndex(itemList, item.getItemId(),
										itemOldSize);
								if (exist >= 0) {
									itemEntry = ItemProto.create()
											.setItemId(item.getItemId())
											.setData(item.getData());
									itemList.setItem(exist, itemEntry);
								} else {
									// The break skips the rest of this folder's items,
									// replacements included, and moves on to the next folder.
									if (itemList.getItemCount() >= 2000) {
										Log.w("kksync",
												"import data: folder item size is full, ignore some data! ");
										break;
									}
									itemEntry = ItemProto.create()
											.setItemId(item.getItemId())
											.setData(item.getData());
									itemList.addItem(itemEntry);
								}
							} else {
								if (itemList.getItemCount() >= 2000) {
									Log.w("kksync",
											"import data: folder item size is full, ignore some data! ");
									break;
								}
								itemEntry = ItemProto.create()
										.setItemId(item.getItemId())
										.setData(item.getData());
								itemList.addItem(itemEntry);
							}
							// Every imported folder and item gets an add op (0), so the whole
							// import is posted on the next sync.
							recordItemOp(parentId, folderId, itemEntry, 0);
						}
						// Each touched list is saved once after the loop instead of once per item.
						oldLists.add(itemList);
					}
				}
			}
			// force save
			accountStore.saveFolderData(folderData);
			for (ItemListProto.ItemList itemList : oldLists) {
				accountStore.saveItemList(itemList);
			}
			accountStore.saveFolderOps(folderOps);
			accountStore.saveItemOps(itemOps);
			accountStore.saveVersionLists(metaOps);
			// clear old lists
			oldLists.clear();
			// callback, notice user file split
			sendCallback(CB_IMPORT_DONE, syncId, 0, split);
			importing.set(false);
		} catch (Exception e) {
			e.printStackTrace();
			// callback directly
			sendCallback(CB_IMPORT_DONE, syncId, -999,
					false);
			importing.set(false);
		}
	}

	/* split folders which would exceed the item limit into numbered folders */
	private boolean splitLargeFolders(Map<FolderInfo, List<ItemInfo>> data) {
		// find split folders
		ArrayList<FolderInfo> splits = new ArrayList<FolderInfo>();
		// This runs parallel to splits and holds the item count each folder already has. The first
		// slice fills only the room left in the folder.
		ArrayList<Integer> oldSizes = new ArrayList<Integer>();
		// check
		for (Entry<FolderInfo, List<ItemInfo>> entry : data
				.entrySet()) {
			FolderInfo key = entry.getKey();
			if (null == key || null == entry.getValue()) {
				continue;
			}
			String parentId = key.getParentId();
			String folderId = key.getFolderId();
			HashMap<String, ItemListProto.ItemList> lists = itemData
					.get(parentId);
			ItemListProto.ItemList old;
			int oldSize = 0;
			// A folder with no cached list counts as empty.
			if (lists != null && (old = lists.get(folderId)) != null) {
				oldSize = old.getItemCount();
			}
			// A folder is split only when splitting is enabled for it and stored plus new items
			// exceed 2000. For example, 1999 + 1 stays whole, while 1999 + 2 is split.
			if (key.isSplitEnabled()
					&& entry.getValue().size() + oldSize > 2000) {
				splits.add(key);
				oldSizes.add(oldSize);
			}
		}
		boolean split = false;
		if (!splits.isEmpty()) {
			// need split
			split = true;
			Map<FolderInfo, List<ItemInfo>> extra = new HashMap<FolderInfo, List<ItemInfo>>();
			// split data when need
			for (int i = 0; i < splits.size(); i++) {
				FolderInfo key = splits.get(i);
				int oldSize = oldSizes.get(i);
				// The key is removed from the caller's map and the slices are added back under
				// their own keys, so the caller's map changes in place. The original key comes
				// back only if it still has room.
				List<ItemInfo> items = data.remove(key);
				// Worked example: 500 stored items and 4500 new ones give 5000. count is 5000 /
				// 2000 = 2, plus 1 for the remainder, so 3. Slice 0 fills the original folder with
				// new items 0..1499. Slice 1 puts items 1500..3499 into a numbered folder, and
				// slice 2 puts items 3500..4499 into the next one.
				if (null != items) {
					// split to group count
					int count = (items.size() + oldSize)
							/ 2000;
					count += (items.size() + oldSize) % 2000 == 0 ? 0
							: 1;
					List<ItemInfo> newList = null;
					FolderInfo newKey = null;
					String parentId = key.getParentId();
					String folderId = key.getFolderId();
					int start = 0;
					int num = 1;
					int partIndex;
					for (int j = 0; j < count; j++) {
						// init new folder key and get items
						if (j == 0) {
							// current folder
							newKey = key;
							// When 2000 or more items are already stored, the original folder gets
							// no new items. start stays 0, so the numbered folders take every new
							// item. For example, 2000 stored plus 100 new gives count 2 and one
							// numbered folder holding items 0..99.
							if (oldSize < 2000) {
								newList = sliceItems(items, key.getFolderId(),
										0, 2000 - oldSize);
								start += 2000 - oldSize;
							} else {
								// skip over full folder
								continue;
							}
						} else {
							// new folder copy
							partIndex = findFreePartIndex(parentId, folderId,
									num);
							newKey = key.copyWithFolderId(folderId + partIndex);
							newKey.setPartIndex(partIndex);
							// The next search starts after the index just used, so two parts of
							// one folder never get the same number.
							num = partIndex + 1;
							// split for new list
							newList = sliceItems(items,
									newKey.getFolderId(), start,
									2000);
							start += 2000;
						}
						extra.put(newKey, newList);
					}
					// This clears the list the caller passed in. The slices are separate lists, so
					// they keep their items.
					items.clear();
				}
			}
			// update new data and cache lists
			data.putAll(extra);
			extra.clear();
			splits.clear();
			oldSizes.clear();
		}
		return split;
	}

	/* find the first unused numbered folder id, tries at most 10 indexes */
	private int findFreePartIndex(String parentId, String folderId, int start) {
		// Tries the indexes start through start + 9 as suffixes of folderId. If all of them are
		// taken, start + 10 is returned without a check. For example, start 1 with f1 and f2
		// present returns 3.
		int partIndex = start;
		for (int k = 0; k < 10; k++) {
			if (findFolderIndex(parentId, folderId + partIndex, -1) >= 0) {
				partIndex++;
			} else {
				break;
			}
		}
		return partIndex;
	}

	// slice items
	private List<ItemInfo> sliceItems(List<ItemInfo> items, String folderId,
			int start, int count) {
		List<ItemInfo> newList = new ArrayList<ItemInfo>();
		// An out-of-range start or a non-positive count gives an empty list. end is clamped to the
		// list size, so the last slice may be shorter than count.
		if (start >= 0 && start < items.size() && count > 0) {
			int end = start + count;
			if (end > items.size()) {
				end = items.size();
			}
			// update list item folderId
			for (int i = start; i < end; i++) {
				ItemInfo item = items.get(i);
				if (null != item) {
					if (TextUtils.equals(item.getFolderId(), folderId)) {
						newList.add(item);
					} else {
						// need copy new object
						newList.add(item.withFolder(item.getItemId(), folderId));
					}
				}
			}
		}
		return newList;
	}

	/* remove folders */
	final void removeFolders(int syncId, List<FolderInfo> folders) {
		// check data
		ArrayList<FolderKey.Entry> removedFolders = new ArrayList<FolderKey.Entry>();
		// Folders are taken out of folderData first and processed afterwards. Unknown folders are
		// skipped, and the callback always reports 0.
		for (FolderInfo folder : folders) {
			if (null == folder) {
				continue;
			}
			int existIndex = findFolderIndex(folder.getParentId(), folder.getFolderId(), -1);
			if (existIndex >= 0) {
				removedFolders.add(folderData.getFolder(existIndex));
				folderData.removeFolder(existIndex);
			}
		}
		if (!removedFolders.isEmpty()) {
			// add metadata op in opData list
			for (FolderKey.Entry folder : removedFolders) {
				// drop folder list
				dropFolder(folder.getParentId(), folder.getFolderId(), false);
				// save folder remove op
				recordFolderOp(folder, 1);
				// recycle unused
				folder.recycle();
			}
			// force save
			accountStore.saveFolderData(folderData);
			accountStore.saveFolderOps(folderOps);
		}
		removedFolders.clear();
		// callback directly
		sendCallback(CB_REMOVE_FOLDER, syncId, 0, null);
	}

	/* remove items */
	final void removeItems(int syncId, List<ItemInfo> items) {
		// check data
		List<ItemListProto.ItemList> dirtyLists = new ArrayList<ItemListProto.ItemList>();
		for (ItemInfo item : items) {
			if (null == item) {
				continue;
			}
			// check data
			String parentId = item.getParentId();
			HashMap<String, ItemListProto.ItemList> itemList = itemData
					.get(parentId);
			if (null == itemList) {
				Log.w("kksync", "remove item: " + parentId
						+ ", item bundle don't existed !");
				continue;
			}
			String folderId = item.getFolderId();
			ItemListProto.ItemList list;
			int exists = -1;
			if (TextUtils.isEmpty(folderId)) {
				list = null;
				// find all folders to check, the last match is used
				for (Entry<String, ItemListProto.ItemList> entry : itemList
						.entrySet()) {
					List<ItemProto.ItemEntry> allItems = entry
							.getValue().getItemList();
					for (int i = 0; i < allItems.size(); i++) {
						if (TextUtils.equals(allItems.get(i).getItemId(), item.getItemId())) {
							list = entry.getValue();
							folderId = list.getFolderId();
							exists = i;
							break;
						}
					}
				}
				// if not found
				if (TextUtils.isEmpty(folderId)) {
					continue;
				}
			} else {
				// use current folderId to find parent item list
				list = itemList.get(folderId);
				if (null == list) {
					continue;
				}
				// find the first itemId to remove
				exists = findItemIndex(list, item.getItemId(), -1);
			}
			// The item is recorded as a remove op before recycle, because recordItemOp reads its
			// id and payload.
			if (exists >= 0) {
				ItemProto.ItemEntry data = list.getItem(exists);
				// remove item from item list
				list.removeItem(exists);
				// add item op in opData list
				recordItemOp(parentId, folderId, data, 1);
				dirtyLists.add(list);
				// recycle unused
				data.recycle();
			}
		}
		// Each touched list is saved. The callback reports 0 even when nothing matched.
		if (!dirtyLists.isEmpty()) {
			for (ItemListProto.ItemList list : dirtyLists) {
				// force save
				accountStore.saveItemList(list);
			}
			accountStore.saveItemOps(itemOps);
		}
		dirtyLists.clear();
		// callback directly
		sendCallback(CB_REMOVE_ITEM, syncId, 0, null);
	}

	/* query folder list */
	void queryFolderList(int syncId, List<String> parentIds,
			boolean fullCheck) {
		// user data
		List<FolderInfo> result = new ArrayList<FolderInfo>();
		List<FolderKey.Entry> folders;
		// Both branches build a separate list, so folders.clear() below leaves folderData
		// untouched.
		if (null == parentIds) {
			// all folder
			folders = new ArrayList<FolderKey.Entry>(folderData.getFolderList());
		} else {
			// create from query
			folders = new ArrayList<FolderKey.Entry>();
			List<FolderKey.Entry> list = folderData.getFolderList();
			// Results follow the order of parentIds. A parentId given twice lists its folders
			// twice.
			for (String parentId : parentIds) {
				for (FolderKey.Entry folder : list) {
					if (null == folder) {
						continue;
					}
					if (TextUtils.equals(parentId, folder.getParentId())) {
						folders.add(folder);
					}
				}
			}
		}
		FolderInfo ui;
		for (FolderKey.Entry folder : folders) {
			if (null == folder) {
				continue;
			}
			ui = dataDecoder.createFolderInfo(folder.getParentId(),
					folder.getFolderId(), folder.getVersion());
			HashMap<String, ItemListProto.ItemList> itemList = itemData
					.get(folder.getParentId());
			if (null != itemList) {
				ItemListProto.ItemList list = itemList.get(folder.getFolderId());
				if (null != list) {
					ui.setItemCount(list.getItemCount());
				}
			}
			// fullCheck sets status 2 for folders with no pending op and 1 for folders with one.
			// Without it, the status stays as createFolderInfo set it.
			if (fullCheck) {
				if (findFolderOpIndex(folder.getParentId(), folder.getFolderId()) < 0) {
					ui.setStatus(2);
				} else {
					ui.setStatus(1);
				}
			}
			result.add(ui);
		}
		folders.clear();
		// callback
		sendCallback(CB_FOLDER_LIST, syncId, 0, result);
	}

	/* query item list */
	final void queryItemList(int syncId, List<FolderInfo> folders,
			boolean fullCheck) {
		// user data
		HashMap<String, List<ItemInfo>> map = new HashMap<String, List<ItemInfo>>();
		FolderInfo folder;
		List<ItemInfo> items;
		// check data
		String parentId = folders.get(0).getParentId();
		HashMap<String, ItemListProto.ItemList> itemLists = itemData.get(parentId);
		if (null == itemLists) {
			Log.e("kksync",
					"getItemList: metadata don't existed !");
			sendCallback(CB_ITEM_LIST, syncId, -904, map);
		} else {
			ItemListProto.ItemList list;
			String folderId;
			ItemInfo ui;
			for (int i = 0; i < folders.size(); i++) {
				folder = folders.get(i);
				folderId = folder.getFolderId();
				items = new ArrayList<ItemInfo>();
				list = itemLists.get(folderId);
				// if exist folder, add to result
				if (null != list) {
					List<ItemProto.ItemEntry> allItems = list.getItemList();
					ItemProto.ItemEntry data;
					for (int j = 0; j < allItems.size(); j++) {
						data = allItems.get(j);
						if (null == data) {
							continue;
						}
						ui = dataDecoder.createItemInfo(parentId,
								folderId, data.getItemId(),
								data.getData());
						if (fullCheck) {
							if (findItemOpIndex(parentId, folderId, data.getItemId()) < 0) {
								ui.setStatus(2);
							} else {
								ui.setStatus(1);
							}
						}
						items.add(ui);
					}
					// put in map
					map.put(folderId, items);
				}
			}
			// callback
			sendCallback(CB_ITEM_LIST, syncId, 0, map);
		}
	}

	/* count folders */
	final void countFolders(int syncId, List<String> parentIds) {
		int num = 0;
		if (null == parentIds) {
			// all folder
			num = folderData.getFolderCount();
		} else {
			// create from query
			List<FolderKey.Entry> folders = folderData.getFolderList();
			for (String parentId : parentIds) {
				for (FolderKey.Entry folder : folders) {
					if (TextUtils.equals(parentId, folder.getParentId())) {
						num++;
					}
				}
			}
		}
		// callback
		sendCallback(CB_FOLDER_COUNT, syncId, 0, num);
	}

	/* count folder items */
	void countFolderItems(int syncId, FolderInfo folder) {
		HashMap<String, ItemListProto.ItemList> lists = itemData
				.get(folder.getParentId());
		// Returns -904 with count 0 when the parent or folder has no cached list.
		if (lists == null) {
			sendCallback(CB_FOLDER_ITEM_COUNT, syncId, -904, 0);
		} else {
			ItemListProto.ItemList list = lists.get(folder.getFolderId());
			if (list == null) {
				// callback directly
				sendCallback(CB_FOLDER_ITEM_COUNT, syncId, -904, 0);
			} else {
				// callback directly
				sendCallback(CB_FOLDER_ITEM_COUNT, syncId, 0, list.getItemCount());
			}
		}
	}

	/* count metadata items in all parentId list or account */
	final void countMetadataItems(int syncId, List<String> parentIds) {
		int num = 0;
		if (null == parentIds) {
			for (Map.Entry<String, HashMap<String, ItemListProto.ItemList>> lists : itemData
					.entrySet()) {
				for (Map.Entry<String, ItemListProto.ItemList> list : lists
						.getValue().entrySet()) {
					num += list.getValue().getItemCount();
				}
			}
		} else {
			HashMap<String, ItemListProto.ItemList> lists;
			for (String parentId : parentIds) {
				lists = itemData
						.get(parentId);
				if (lists != null) {
					for (Map.Entry<String, ItemListProto.ItemList> list : lists
							.entrySet()) {
						num += list.getValue().getItemCount();
					}
				}
			}
		}
		// callback
		sendCallback(CB_METADATA_ITEM_COUNT, syncId, 0,
				num);
	}

	/**
	 * query folder status right now<br>
	 * 
	 * Note: the method is runs in current call thread<br>
	 * 注意: 该方法在调用线程中直接运行<br>
	 * 
	 * @param folder
	 * @return 0 if not existed, 1 if it has a local operation not synced, 2
	 *         otherwise<br>
	 */
	public int getFolderStatus(FolderInfo folder) {
		String parentId = folder.getParentId();
		String folderId = folder.getFolderId();
		// find folder
		int locationIndex = findFolderIndex(parentId, folderId, -1);
		if (locationIndex < 0) {
			return 0;
		}
		// find local operation
		locationIndex = findFolderOpIndex(parentId, folderId);
		if (locationIndex < 0) {
			return 2;
		}
		return 1;
	}
	
	/* query folder status */
	void queryFolderStatus(int syncId, FolderInfo folder) {
		int status = getFolderStatus(folder);
		// callback
		sendCallback(CB_FOLDER_STATUS, syncId, 0, status);
	}

	/**
	 * query item status right now<br>
	 * 
	 * Note: the method is runs in current call thread<br>
	 * 注意: 该方法在调用线程中直接运行<br>
	 * 
	 * @param item
	 * @return 0 if not existed, 1 if it has a local operation not synced, 2
	 *         otherwise<br>
	 */
	public int getItemStatus(ItemInfo item) {
		String parentId = item.getParentId();
		String folderId = item.getFolderId();
		String itemId = item.getItemId();
		HashMap<String, ItemListProto.ItemList> itemList = itemData
				.get(parentId);
		if (null == itemList) {
			return 0;
		} else {
			// An empty folderId is resolved through findFolderOfItem.
			if (TextUtils.isEmpty(folderId)) {
				folderId = findFolderOfItem(parentId, itemId);
				if (TextUtils.isEmpty(folderId)) {
					return 0;
				}
			}
			ItemListProto.ItemList list = itemList.get(folderId);
			if (null == list) {
				return 0;
			} else {
				// check data
				int exist = findItemIndex(list, itemId, -1);
				if (exist < 0) {
					return 0;
				} else {
					// find local operation
					int opIndex = findItemOpIndex(parentId, folderId,
							itemId);
					if (opIndex < 0) {
						return 2;
					} else {
						return 1;
					}
				}
			}
		}
	}
	
	/* query item status */
	void queryItemStatus(int syncId, ItemInfo item) {
		int status = getItemStatus(item);
		// callback
		sendCallback(CB_ITEM_STATUS, syncId, 0, status);
	}

	/* query folder list status, will update folder status now */
	final void queryFolderListStatus(int syncId, List<FolderInfo> folders) {
		if (null == folders) {
			// callback from worker thread
			sendCallback(CB_FOLDER_LIST_STATUS, syncId, -999, null);
		} else {
			try {
				String parentId;
				String folderId;
				for (FolderInfo folder : folders) {
					if (null == folder) {
						continue;
					}
					// check data
					parentId = folder.getParentId();
					folderId = folder.getFolderId();
					// find folder
					if (findFolderIndex(parentId, folderId, -1) < 0) {
						folder.setStatus(0);
						continue;
					}
					// find local operation
					if (findFolderOpIndex(parentId, folderId) < 0) {
						folder.setStatus(2);
						continue;
					}
					folder.setStatus(1);
				}
			} catch (ConcurrentModificationException e) {
				e.printStackTrace();
			}
			// callback from worker thread
			sendCallback(CB_FOLDER_LIST_STATUS, syncId, 0, folders);
		}
	}

	/* query item list status, will update item status now */
	final void queryItemListStatus(int syncId, List<ItemInfo> items) {
		if (null == items) {
			// callback directly
			sendCallback(CB_ITEM_LIST_STATUS, syncId, -999, null);
		} else {
			try {
				// check data
				String parentId;
				String folderId;
				String itemId;
				HashMap<String, ItemListProto.ItemList> itemLists;
				ItemListProto.ItemList list;
				// find all item
				for (ItemInfo item : items) {
					if (null == item) {
						continue;
					}
					parentId = item.getParentId();
					folderId = item.getFolderId();
					itemId = item.getItemId();
					itemLists = itemData.get(parentId);
					if (null == itemLists) {
						// folder deleted
						item.setStatus(0);
						continue;
					} else {
						// if folderId is empty, find from all lists
						if (TextUtils.isEmpty(folderId)) {
							folderId = findFolderOfItem(parentId, itemId);
							if (TextUtils.isEmpty(folderId)) {
								item.setStatus(0);
								continue;
							}
						}
						// use current folderId to find parent item list
						list = itemLists.get(folderId);
						if (null == list) {
							// folder deleted
							item.setStatus(0);
							continue;
						} else {
							int exist = findItemIndex(list, itemId, -1);
							if (exist < 0) {
								// item deleted
								item.setStatus(0);
								continue;
							} else {
								// find local operation
								int opIndex = findItemOpIndex(parentId,
										folderId, itemId);
								if (opIndex < 0) {
									item.setStatus(2);
									continue;
								} else {
									item.setStatus(1);
								}
							}
						}
					}
				}
			} catch (ConcurrentModificationException e) {
				e.printStackTrace();
			}
			// callback directly
			sendCallback(CB_ITEM_LIST_STATUS, syncId, 0, items);
		}
	}

	/* load current user data and merge data of another user if needed */
	void performLoad(boolean notify, LoadRequest req) {
		long begin = System.currentTimeMillis();
		String secondUserId = req.userId;
		boolean keepLocal = req.keepLocal;
		// check other user
		if (TextUtils.equals(secondUserId, currentUserId)) {
			Log.w("kksync",
					"merge self, ignore it !!");
			secondUserId = null;
		}
		// current is local user, copy other user data to local user
		if (isLocalUser() && !TextUtils.isEmpty(secondUserId)) {
			AccountStore.copyData(appContext, secondUserId,
					currentUserId, false);
			// not merge again
			secondUserId = null;
		}
		// load data
		FolderStore.FolderList loadedFolderData = accountStore.loadFolderData();
		// If no folder tree is stored, the current one is kept.
		if (loadedFolderData != null) {
			// update to new folder data
			folderData.recycle();
			folderData = loadedFolderData;
		}
		// recycle first
		clearItemCache();
		// load folder all item list to cache
		ItemListProto.ItemList itemList;
		HashMap<String, ItemListProto.ItemList> itemLists;
		for (FolderKey.Entry folder : folderData.getFolderList()) {
			itemList = accountStore.loadItemList(folder.getParentId(),
					folder.getFolderId());
			// A folder without a stored list gets an empty one in memory only. It is written when
			// it is first changed.
			if (null == itemList) {
				itemList = ItemListProto.create()
						.setParentId(folder.getParentId())
						.setFolderId(folder.getFolderId());
			}
			itemLists = itemData.get(folder.getParentId());
			if (null == itemLists) {
				itemLists = new HashMap<String, ItemListProto.ItemList>();
			}
			itemLists.put(folder.getFolderId(), itemList);
			itemData.put(folder.getParentId(), itemLists);
		}
		// load metadata collections
		// new folder op list
		SyncProto.DataItemList.Builder loadedFolderOps = accountStore
				.loadFolderOps();
		if (null != loadedFolderOps) {
			folderOps.recycle();
			folderOps = loadedFolderOps;
		}
		// new item op list
		SyncProto.RecordList.Builder loadedItemOps = accountStore
				.loadItemOps();
		if (null != loadedItemOps) {
			itemOps.recycle();
			itemOps = loadedItemOps;
		}
		// new version list
		SyncProto.VersionLists.Builder loadedMetaOps = accountStore
				.loadVersionLists();
		if (null != loadedMetaOps) {
			metaOps.recycle();
			metaOps = loadedMetaOps;
		}
		// merge data
		if (!TextUtils.isEmpty(secondUserId)) {
			try {
				// The local user's data is replayed as its pending ops unless keepLocal is set.
				// Any other user, or the local user with keepLocal, has all its folders and items
				// added as new ops.
				if (TextUtils.equals(LOCAL_USER_ID, secondUserId) && !keepLocal) {
					// local user, copy local change to current
					loadFromLocal();
				} else {
					// other user, copy change to current
					loadFromUser(secondUserId);
				}
			} catch (Exception e) {
				// A failed merge is logged, and the load still completes and notifies.
				e.printStackTrace();
				Log.e("kksync", e.toString());
			}
		}
		if (isDebug()) {
			long cost = System.currentTimeMillis() - begin;
			Log.d("kksync", "load data: folder count: "
					+ folderData.getFolderCount() + ", folderOpSize: "
					+ folderOps.getItemCount() + ", itemOpSize: "
					+ itemOps.getRecordCount() + ", cost time: "
					+ cost + "ms");
		}
		// notify is false when finishSync reloads after a failure.
		if (notify) {
			// callback from worker thread
			sendCallback(CB_LOAD_COMPLETE, 0, 0, null);
		}
	}

	/* load data from other user and merge to current data */
	private void loadFromUser(String secondUserId) {
		if (isDebug()) {
			Log.d("kksync",
					"loadData: before merge: folder count: "
							+ folderData.getFolderCount() + ", folderOpSize: "
							+ folderOps.getItemCount() + ", itemOpSize: "
							+ itemOps.getRecordCount());
		}
		// 初始化用户管理器
		AccountStore otherStore = new AccountStore(appContext, secondUserId);
		// clear old merge data
		resetQueues();
		// load data from other user
		FolderStore.FolderList otherFolderData = otherStore.loadFolderData();
		// resetQueues clears the dirty flags before and after the merge, so the flush below writes
		// exactly what this merge changed.
		if (otherFolderData != null) {
			List<SyncProto.DataItem.Builder> tempFolderOps = new ArrayList<SyncProto.DataItem.Builder>();
			// update first
			for (FolderKey.Entry folder : otherFolderData
					.getFolderList()) {
				if (null != folder) {
					// merge folder first
					tempFolderOps.add(toFolderOp(folder, 0));
					// Ops are merged one at a time because mergeFolderOps takes the parentId of
					// the first op, and these folders may have different parents. Each folder is
					// applied as if it came from the server, then recorded as a local add op so it
					// is posted on the next sync.
					mergeFolderOps(tempFolderOps);
					tempFolderOps.clear();
					// update
					recordFolderOp(folder, 0);
					folderOpsDirty = true;
					// then merge item
					ItemListProto.ItemList otherItemList = otherStore.loadItemList(
							folder.getParentId(), folder.getFolderId());
					if (null != otherItemList) {
						List<SyncProto.Record.Builder> tempItemOps = new ArrayList<SyncProto.Record.Builder>();
						for (ItemProto.ItemEntry item : otherItemList.getItemList()) {
							if (null != item) {
								tempItemOps.add(toItemOp(item,
										folder.getParentId(),
										folder.getFolderId(),
										0));
							}
						}
						// All items here share one parent and folder, so they merge in a single
						// call. The folder merge above created the list they need. Each item is
						// then recorded as a local add op.
						mergeItemOps(tempItemOps);
						for (SyncProto.Record.Builder op : tempItemOps) {
							applyItemOp(op);
							itemOpsDirty = true;
						}
						otherItemList.recycle();
					}
				}
			}
			otherFolderData.recycle();
		}
		// flush changes
		if (folderDataDirty) {
			accountStore.saveFolderData(folderData);
		}
		for (ItemListProto.ItemList list : dirtyItemLists) {
			if (null != list) {
				accountStore.saveItemList(list);
			}
		}
		if (folderOpsDirty) {
			accountStore.saveFolderOps(folderOps);
		}
		if (itemOpsDirty) {
			accountStore.saveItemOps(itemOps);
		}
		if (metaDirty) {
			accountStore.saveVersionLists(metaOps);
		}
		// clear old merge data
		resetQueues();
		if (isDebug()) {
			Log.d("kksync",
					"loadData: after merge "
							+ secondUserId + " : folder count: "
							+ folderData.getFolderCount() + ", folderOpSize: "
							+ folderOps.getItemCount() + ", itemOpSize: "
							+ itemOps.getRecordCount());
		}
	}

	/* load data from local user and merge to current data */
	private void loadFromLocal() {
		if (isDebug()) {
			Log.d("kksync",
					"loadData: before merge local change: folder count: "
							+ folderData.getFolderCount() + ", folderOpSize: "
							+ folderOps.getItemCount() + ", itemOpSize: "
							+ itemOps.getRecordCount());
		}
		// 初始化用户管理器
		AccountStore localStore = new AccountStore(appContext, LOCAL_USER_ID);
		// clear old merge data
		resetQueues();
		// load data from local user
		SyncProto.DataItemList.Builder localFolderOps = localStore.loadFolderOps();
		if (null != localFolderOps) {
			List<SyncProto.DataItem.Builder> tempFolderOps = new ArrayList<SyncProto.DataItem.Builder>();
			// update first
			for (SyncProto.DataItem.Builder op : localFolderOps.getItemList()) {
				if (null != op) {
					// merge folder op
					tempFolderOps.add(op);
					// One op per call, for the same reason as in loadFromUser. applyFolderOp then
					// keeps the op as pending for this user. A remove is kept only if this user's
					// list has a version.
					mergeFolderOps(tempFolderOps);
					tempFolderOps.clear();
					// update folder
					applyFolderOp(op);
					folderOpsDirty = true;
				}
			}
			localFolderOps.recycle();
		}
		SyncProto.RecordList.Builder localItemOps = localStore.loadItemOps();
		if (null != localItemOps) {
			List<SyncProto.Record.Builder> tempItemOps = new ArrayList<SyncProto.Record.Builder>();
			for (SyncProto.Record.Builder op : localItemOps.getRecordList()) {
				if (null != op) {
					// merge item op
					tempItemOps.add(op);
					// One op per call, since ops of different folders cannot share a mergeItemOps
					// call.
					mergeItemOps(tempItemOps);
					tempItemOps.clear();
					// update item
					applyItemOp(op);
					itemOpsDirty = true;
				}
			}
			localItemOps.recycle();
		}
		// flush changes
		if (folderDataDirty) {
			accountStore.saveFolderData(folderData);
		}
		for (ItemListProto.ItemList list : dirtyItemLists) {
			if (null != list) {
				accountStore.saveItemList(list);
			}
		}
		if (folderOpsDirty) {
			accountStore.saveFolderOps(folderOps);
		}
		if (itemOpsDirty) {
			accountStore.saveItemOps(itemOps);
		}
		if (metaDirty) {
			accountStore.saveVersionLists(metaOps);
		}
		// clear old merge data
		resetQueues();
		if (isDebug()) {
			Log.d("kksync",
					"loadData: after merge local change:  : folder count: "
							+ folderData.getFolderCount() + ", folderOpSize: "
							+ folderOps.getItemCount() + ", itemOpSize: "
							+ itemOps.getRecordCount());
		}
	}

	/* copy user data to local */
	private void copyToLocal(String sourceUserId) {
		boolean copy = AccountStore.copyData(appContext,
				sourceUserId, LOCAL_USER_ID, false);
		if (isDebug()) {
			Log.d("kksync", "copy to local: " + copy);
		}
	}

	/* handle the next sync stage */
	void handleSetup(int stage, int result, Object data) {
		// A cancel takes priority over the stage data. The response that just arrived is discarded
		// and stored data is reloaded.
		if (isCancelled()) {
			Log.i("kksync", "sync in doing: setup."
					+ stage + ", restore the data");
			// cancelled, restore changes
			finishSync(-998);
			return;
		}
		// do sync
		switch (stage) {
		case STATE_FOLDER_LIST:
			updateFolders((JSONObject) data);
			break;
		case STATE_ITEM_LIST:
			updateItemLists((JSONObject) data);
			break;
		case STATE_POST:
			updateVersions((JSONObject) data);
			break;
		case STATE_ERROR:
			finishSync(result);
			break;
		default:
			// end sync with error
			Log.e("kksync",
					"unknown sync setup ... complete it !");
			finishSync(-999);
			break;
		}
	}

	/* update folders: merge server changes */
	private void updateFolders(JSONObject data) {
		Log.i("kksync", "SyncId." + currentSyncId
				+ " update folder from server: ...");
		// get last data and update data
		List<SyncProto.DataItem.Builder> serverOps = ResponseParser
				.parseFolderList(currentParentId, data);
		if (isDebug()) {
			Log.d("kksync", "server new folderOpList size: "
					+ serverOps.size());
		}
		// merge folders
		if (!serverOps.isEmpty()) {
			if (isDebug()) {
				Log.d("kksync", "doing merge folder metadata: "
						+ currentParentId);
				Log.d("kksync", "before merge folder, folderVer: "
						+ getFolderVersion(currentParentId) + ", size: "
						+ folderData.getFolderCount());
			}
			mergeFolderOps(serverOps);
			// recycle temp data
			for (SyncProto.DataItem.Builder op : serverOps) {
				op.recycle();
			}
			serverOps.clear();
			if (isDebug()) {
				Log.d("kksync", "after merge folder, folderVer: "
						+ getFolderVersion(currentParentId) + ", size: "
						+ folderData.getFolderCount());
			}
		}
		// This returns false after sending the next parent's request. This stage then ends and
		// continues with the next response.
		if (nextFolderUpdate()) {
			// all folder lists updated, then update item lists
			folderItemQueue.clear();
			// The item queue is built after all folder merges, so folders the server just added
			// are included and removed ones are not. folderUpdateQueue still holds every requested
			// parentId.
			for (FolderKey.Entry folder : folderData.getFolderList()) {
				for (String parentId : folderUpdateQueue) {
					if (TextUtils
							.equals(parentId, folder.getParentId())) {
						folderItemQueue.add(folder);
						break;
					}
				}
			}
			if (isDebug()) {
				Log.d("kksync", "doing update folder item ...");
				Log.d("kksync", "update folder list size: "
						+ folderItemQueue.size());
			}
			// With no folders to update, the sync goes straight to posting local ops.
			if (nextFolderItemUpdate()) {
				// no item list for update, then post data now
				postLocalData();
			}
		}
	}

	/* update item lists for all folder: merge server changes */
	private void updateItemLists(JSONObject data) {
		Log.i("kksync", "SyncId." + currentSyncId
				+ " on update folder item list from server: ...");
		// get last data
		List<SyncProto.Record.Builder> serverOps = ResponseParser
				.parseItemList(currentParentId, data);
		if (isDebug()) {
			Log.d("kksync", "server new itemOpList size: "
					+ serverOps.size());
		}
		// merge items
		if (!serverOps.isEmpty()) {
			if (isDebug()) {
				Log.d("kksync", "doing merge item metadata: "
						+ currentParentId);
			}
			mergeItemOps(serverOps);
			// recycle temp data
			for (SyncProto.Record.Builder op : serverOps) {
				op.recycle();
			}
			serverOps.clear();
		}
		if (nextFolderItemUpdate()) {
			// no item list for update, then post data now
			postLocalData();
		}
	}

	/* update versions and complete sync result */
	private void updateVersions(JSONObject data) {
		// update versions
		pendingFolderVers.clear();
		pendingItemVers.clear();
		ResponseParser.parseVersionLists(data, pendingFolderVers,
				pendingItemVers);
		// update vers return list
		for (SyncProto.FolderVersion.Builder ver : pendingFolderVers) {
			if (updateFolderVersion(ver.getParentId(), ver.getVersion())) {
				metaDirty = true;
			}
		}
		// update vers return list
		for (SyncProto.ItemVersion.Builder ver : pendingItemVers) {
			if (updateItemVersion(ver.getParentId(),
					ver.getFolderId(), ver.getVersion())) {
				metaDirty = true;
			}
		}
		// clear data
		pendingFolderVers.clear();
		pendingItemVers.clear();
		// update complete, try to next update
		if (nextPostData()) {
			// update complete, callback finish
			finishSync(0);
		}
	}

	/* send local change data to remote server */
	private void postLocalData() {
		boolean needPost = false;
		List<SyncProto.DataItem.Builder> folderOpList = null;
		List<SyncProto.Record.Builder> itemOpList = null;
		// Cancel is checked here too, because this step can follow the last list merge without
		// another network answer.
		if (isCancelled()) {
			Log.i("kksync", "sync in doing: setup post data, restore the data");
			finishSync(-998);
			return;
		}
		// copy job
		if (!folderOps.getItemList().isEmpty()) {
			needPost = true;
			folderOpList = folderOps.getItemList();
		}
		if (!itemOps.getRecordList().isEmpty()) {
			needPost = true;
			itemOpList = itemOps.getRecordList();
		}
		// With no local ops, the sync ends with 0 here and sends no post request.
		if (!needPost) {
			// if not need post, finish sync
			finishSync(0);
		} else {
			Log.i("kksync", "SyncId." + currentSyncId
					+ " doing post data to server: ...");
			// set current list versions
			if (folderOpList != null) {
				// Each op is stamped with the version of its list as it stands after this sync's
				// merges, or 0 when the list has no entry.
				for (SyncProto.DataItem.Builder fv : folderOpList) {
					fv.setListVersion(getFolderVersion(fv
							.getParentId()));
				}
			}
			// set current list versions
			if (itemOpList != null) {
				for (SyncProto.Record.Builder iv : itemOpList) {
					iv.setListVersion(getItemVersion(iv.getParentId(),
							iv.getFolderId()));
				}
			}
			// get last operations
			ArrayList<Map<String, String>> postList = ApiParams
					.buildPostParams(userStatus.getUserId(), appId, appKey,
							folderOpList, itemOpList);
			// The post may come back as several packages. postQueue sends them one per response.
			if (null == postList || postList.isEmpty()) {
				// parameter error
				Log.e("kksync", "package sync params data error !");
				finishSync(-999);
			} else {
				// add to queue
				postQueue.clear();
				postQueue.addAll(postList);
				nextPostData();
			}
		}
	}

	/* finish sync operation */
	private void finishSync(int result) {
		// On success, everything the merges deferred is written: the folder tree, dirty item
		// lists, item list files of removed folders, and versions.
		if (result == 0) {
			// save folder tree if need
			if (folderDataDirty) {
				accountStore.saveFolderData(folderData);
			}
			// save all change to folder/item
			for (ItemListProto.ItemList list : dirtyItemLists) {
				if (null != list) {
					// save dirty item list
					accountStore.saveItemList(list);
				}
			}
			for (FolderKey folder : deletedFolders) {
				// remove deleted item list
				accountStore.deleteItemList(folder.getParentId(),
						folder.getFolderId());
			}
			// save last version
			if (metaDirty) {
				accountStore.saveVersionLists(metaOps);
			}
			// must clear local metadata
			folderOps.clear();
			itemOps.clear();
			// save clear op data
			accountStore.saveFolderOps(folderOps);
			accountStore.saveItemOps(itemOps);
			// update last time
			userStatus.setLastSyncTime(System.currentTimeMillis());
			accountStore.saveStatus(userStatus);
			Log.i("kksync", "SyncId." + currentSyncId
					+ " complete sync in time: "
					+ formatTime(userStatus.getLastSyncTime()));
			if (isDebug()) {
				// show all data
				logState();
			}
		} else {
			if (-998 == result) {
				Log.i("kksync", "sync complete by cancelled");
			} else {
				Log.i("kksync", "SyncId." + currentSyncId
						+ " sync in error: " + result);
			}
			// failed, restore all not saved change
			if (folderDataDirty || folderOpsDirty || itemOpsDirty
					|| !dirtyItemLists.isEmpty() || !deletedFolders.isEmpty()) {
				// On failure or cancel, the changes merged during this sync exist only in memory,
				// so reloading from storage discards them. Changes from applyFolder, applyItem and
				// the remove methods were saved right away and survive.
				LoadRequest req = new LoadRequest();
				// userId null reloads this user only, with no merge. notify false means no
				// CB_LOAD_COMPLETE is sent.
				req.userId = null;
				req.keepLocal = false;
				performLoad(false, req);
			}
			// restore version lists
			if (metaDirty) {
				// Versions are restored from storage, or reset to an empty list if none were
				// stored.
				SyncProto.VersionLists.Builder oldVersion = accountStore
						.loadVersionLists();
				if (null != oldVersion) {
					metaOps.recycle();
					metaOps = oldVersion;
				} else {
					metaOps.recycle();
					metaOps = SyncProto.VersionLists.newBuilder();
				}
			}
		}
		// clear memory data
		resetQueues();
		// The id is read before the reset so CB_SYNC_DONE reports the sync that ended. CB_SYNC_END
		// always follows, with arg1 0.
		int syncId = currentSyncId;
		currentSyncId = 0;
		cancelRequested.set(false);
		currentParentId = null;
		// sync finish
		syncState.set(STATE_NONE);
		// callback: callback for sync data operated
		sendCallback(CB_SYNC_DONE, syncId, result, null);
		// callback: callback for sync lifecircle end
		sendCallback(CB_SYNC_END, 0, 0, null);
	}

	/* request result listener */
	@Override
	public void onResponse(String api, Object result) {
		if (!isSyncing()) {
			return; /* answer of a sync that disconnect ended */
		}
		// The folder list and item list stages both use getList. onGetListResponse tells them
		// apart by syncState.
		String apiName = ApiParams.getApiName(api);
		if ("getList".equals(apiName)) {
			// list get success
			onGetListResponse((JSONObject) result);
		} else if ("sync".equals(apiName)) {
			// update operations to server success
			onSyncResponse((JSONObject) result);
		}
	}

	/* get list success */
	private void onGetListResponse(JSONObject result) {
		// set next stage and handle data
		if (isCancelled()) {
			Log.i("kksync",
					"sync in doing: "
							+ (STATE_FOLDER_LIST == syncState.get() ? "update folder folder list"
									: "update item list")
							+ " has been cancel, restore the data");
			startSetup(STATE_ERROR, -998, null);
		} else {
			if (isDebug()) {
				Log.d("kksync",
						"onGetListResponse: " + result.toString());
			}
			// Any result code other than 200 ends the sync with that code through STATE_ERROR.
			int statusCode = ResponseParser.getResultCode(result);
			if (200 != statusCode) {
				Log.e("kksync",
						"list.do api error: " + statusCode + ", msg: "
								+ ResponseParser.getResultMessage(result));
				startSetup(STATE_ERROR, statusCode, null);
			} else if (STATE_FOLDER_LIST == syncState.get()) {
				startSetup(STATE_FOLDER_LIST, 0, result);
			} else {
				startSetup(STATE_ITEM_LIST, 0, result);
			}
		}
	}

	/* post data success */
	private void onSyncResponse(JSONObject result) {
		if (isCancelled()) {
			Log.i("kksync",
					"sync in doing: post local data has been cancel, restore the data");
			startSetup(STATE_ERROR, -998, null);
		} else {
			Log.i("kksync",
					"SyncId." + currentSyncId + " on get sync response: ...");
			if (isDebug()) {
				Log.d("kksync",
						"onSyncResponse: " + result.toString());
			}
			int statusCode = ResponseParser.getResultCode(result);
			if (200 != statusCode) {
				Log.e("kksync",
						"sync.do api error: " + statusCode + ", msg: "
								+ ResponseParser.getResultMessage(result));
				startSetup(STATE_ERROR, statusCode, null);
			} else {
				startSetup(STATE_POST, 0, result);
			}
		}
	}

	/* progress is not used */
	@Override
	public void onProgress(String api, Object progress) {
	}

	@Override
	public void onError(String api, VolleyError error) {
		// Codes: -800 timeout, -801 no connection, -802 server error, -803 other network error.
		// Any other error keeps -999.
		int status = -999;
		if (!isSyncing()) {
			return; /* answer of a sync that disconnect ended */
		}
		if (isCancelled()) {
			Log.i("kksync",
					"sync in doing network request has been cancel, restore the data");
			startSetup(STATE_ERROR, -998, null);
		} else {
			Log.e("kksync",
					"request: " + (isDebug() ? api : null)
							+ ", error: " + error.toString());
			// In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested
			// first to keep -801 apart from -803.
			if (error instanceof TimeoutError) {
				status = -800;
			} else if (error instanceof NoConnectionError) {
				status = -801;
			} else if (error instanceof ServerError) {
				status = -802;
			} else if (error instanceof NetworkError) {
				status = -803;
			}
			// start set error
			String apiName = ApiParams.getApiName(api);
			if ("getList".equals(apiName)) {
				onGetListError(status);
			} else if ("sync".equals(apiName)) {
				onPostError(status);
			}
		}
	}

	/* get list failure */
	private void onGetListError(int error) {
		Log.e("kksync", "sync setup." + syncState
				+ ": get list error: " + error);
		startSetup(STATE_ERROR, error, null);
	}

	/* post data failure */
	private void onPostError(int error) {
		Log.e("kksync", "sync setup." + syncState
				+ ": post data error: " + error);
		startSetup(STATE_ERROR, error, null);
	}

	/* find folder by parentId and folderId in the first maxSize folders */
	private int findFolderIndex(String parentId, String folderId, int maxSize) {
		// A maxSize below 0 searches the whole list, and a positive maxSize searches only the
		// first maxSize entries. With 10 stored folders plus 3 appended by an import, maxSize 10
		// ignores the 3 new ones. maxSize must not exceed the list size.
		List<FolderKey.Entry> folderList = folderData.getFolderList();
		if (maxSize < 0) {
			maxSize = folderList.size();
		}
		// check data
		FolderKey.Entry folder;
		for (int i = 0; i < maxSize; i++) {
			folder = folderList.get(i);
			if (null == folder) {
				continue;
			}
			if (TextUtils.equals(parentId, folder.getParentId())
					&& TextUtils.equals(folderId, folder.getFolderId())) {
				return i;
			}
		}
		return -1;
	}

	/* find item in folder */
	private int findItemIndex(ItemListProto.ItemList list, String itemId,
			int maxSize) {
		// Same maxSize rule as findFolderIndex.
		List<ItemProto.ItemEntry> items = list.getItemList();
		if (maxSize < 0) {
			maxSize = items.size();
		}
		ItemProto.ItemEntry item;
		for (int i = 0; i < maxSize; i++) {
			item = items.get(i);
			if (null == item) {
				continue;
			}
			if (TextUtils.equals(itemId, item.getItemId())) {
				return i;
			}
		}
		return -1;
	}

	/* find folder of the item */
	private String findFolderOfItem(String parentId, String itemId) {
		// Returns the folder id of the first list, in HashMap order, that holds itemId, or null.
		HashMap<String, ItemListProto.ItemList> itemLists = itemData
				.get(parentId);
		if (null != itemLists) {
			for (Entry<String, ItemListProto.ItemList> list : itemLists
					.entrySet()) {
				for (ItemProto.ItemEntry item : list.getValue()
						.getItemList()) {
					if (TextUtils.equals(item.getItemId(), itemId)) {
						return list.getValue().getFolderId();
					}
				}
			}
		}
		return null;
	}

	/* find folder operation */
	private int findFolderOpIndex(String parentId, String folderId) {
		List<SyncProto.DataItem.Builder> opList = folderOps
				.getItemList();
		SyncProto.DataItem.Builder md;
		for (int i = 0; i < opList.size(); i++) {
			md = opList.get(i);
			if (null == md) {
				continue;
			}
			if (TextUtils.equals(parentId, md.getParentId())
					&& TextUtils.equals(folderId, md.getFolderId())) {
				return i;
			}
		}
		return -1;
	}

	/* find item operation */
	private int findItemOpIndex(String parentId, String folderId, String itemId) {
		List<SyncProto.Record.Builder> logList = itemOps
				.getRecordList();
		SyncProto.Record.Builder log;
		for (int i = 0; i < logList.size(); i++) {
			log = logList.get(i);
			if (null == log) {
				continue;
			}
			if (TextUtils.equals(parentId, log.getParentId())
					&& TextUtils.equals(folderId, log.getFolderId())
					&& TextUtils.equals(itemId, log.getItemId())) {
				return i;
			}
		}
		return -1;
	}

	/* get folder list version */
	private int getFolderVersion(String parentId) {
		// Returns 0 when there is no entry, the same value ensureFolder stores for a list that was
		// never synced.
		List<SyncProto.FolderVersion.Builder> vlist = metaOps
				.getFolderVersionList();
		for (SyncProto.FolderVersion.Builder ver : vlist) {
			if (TextUtils.equals(parentId, ver.getParentId())) {
				return ver.getVersion();
			}
		}
		return 0;
	}

	/* get item list version */
	private int getItemVersion(String parentId, String folderId) {
		List<SyncProto.ItemVersion.Builder> vlist = metaOps
				.getItemVersionList();
		for (SyncProto.ItemVersion.Builder ver : vlist) {
			if (TextUtils.equals(parentId, ver.getParentId())
					&& TextUtils.equals(folderId, ver.getFolderId())) {
				return ver.getVersion();
			}
		}
		return 0;
	}

	/* update folder list version if the new one is greater */
	private boolean updateFolderVersion(String parentId, int ver) {
		// Only raises an existing entry. Stored 5 and given 7 gives 7. Stored 7 and given 5 keeps
		// 7. A parentId without an entry is not added. Returns whether metaOps changed.
		boolean updated = false;
		List<SyncProto.FolderVersion.Builder> vlist = metaOps
				.getFolderVersionList();
		SyncProto.FolderVersion.Builder fvb;
		for (int i = 0; i < vlist.size(); i++) {
			fvb = vlist.get(i);
			if (TextUtils.equals(parentId, fvb.getParentId()) && ver > fvb.getVersion()) {
				fvb = SyncProto.FolderVersion.newBuilder()
						.setParentId(parentId).setVersion(ver);
				metaOps.setFolderVer(i, fvb);
				updated = true;
				break;
			}
		}
		return updated;
	}

	/* update item list version if the new one is greater */
	private boolean updateItemVersion(String parentId, String folderId, int ver) {
		// Same rule per parentId and folderId.
		boolean updated = false;
		List<SyncProto.ItemVersion.Builder> vlist = metaOps
				.getItemVersionList();
		SyncProto.ItemVersion.Builder ivb;
		for (int i = 0; i < vlist.size(); i++) {
			ivb = vlist.get(i);
			if (TextUtils.equals(parentId, ivb.getParentId())
					&& TextUtils.equals(folderId, ivb.getFolderId())
					&& ver > ivb.getVersion()) {
				ivb = SyncProto.ItemVersion.newBuilder()
						.setParentId(parentId).setFolderId(folderId).setVersion(ver);
				metaOps.setItemVer(i, ivb);
				updated = true;
				break;
			}
		}
		return updated;
	}

	/* create account status */
	private AccountStatusProto.AccountStatus createAccountStatus(String currentUserId) {
		// create new account status
		AccountStatusProto.AccountStatus status = AccountStatusProto.create();
		// lastSyncTime 0 means never synced. connect logs it that way, and only a successful
		// finishSync changes it.
		status.setUserId(currentUserId).setLastSyncTime(0L);
		return status;
	}

	/**
	 * Messages are removed by code, so every code the worker or callback handler uses must be
	 * listed in WORKER_MESSAGE_CODES or CALLBACK_MESSAGE_CODES.
	 */
	private void clearPending() {
		// cancel all worker messages
		for (int code : WORKER_MESSAGE_CODES) {
			workerHandler.removeMessages(code);
		}
		// remove all callback
		for (int code : CALLBACK_MESSAGE_CODES) {
			callbackHandler.removeMessages(code);
		}
		// clear variable
		resetQueues();
		currentSyncId = 0;
		// This also ends any bundle load or sync as far as the client's own state is concerned.
		loadingBundle = 0;
		cancelRequested.set(false);
		syncState.set(STATE_NONE);
		pendingFolderVers.clear();
		pendingItemVers.clear();
		pendingMessages.clear();
	}

	/* clear op data */
	private void resetQueues() {
		folderUpdateQueue.clear();
		folderMetaQueue.clear();
		folderItemQueue.clear();
		postQueue.clear();
		folderDataDirty = false;
		folderOpsDirty = false;
		itemOpsDirty = false;
		metaDirty = false;
		dirtyItemLists.clear();
		deletedFolders.clear();
	}

	/* record folder op */
	private void recordFolderOp(FolderKey.Entry folder, int opCode) {
		// Op codes: 0 is add or update, 1 is remove. The folder's fields are read into the op
		// here, which is why removeFolders can recycle the entry afterwards.
		SyncProto.DataItem.Builder op = SyncProto.DataItem.newBuilder()
				.setParentId(folder.getParentId()).setFolderId(folder.getFolderId())
				.setOperation(opCode).setTime(System.currentTimeMillis())
				.setVersion(folder.getVersion());
		applyFolderOp(op);
	}

	/**
	 * Keeps at most one pending op per parentId and folderId. A newer op replaces the older one,
	 * so an add followed by a remove leaves only the remove.
	 */
	private void applyFolderOp(SyncProto.DataItem.Builder op) {
		// replace the old op of the folder
		int exist = findFolderOpIndex(op.getParentId(),
				op.getFolderId());
		if (exist >= 0) {
			folderOps.removeItem(exist);
		}
		// Example: a folder added and removed before its parent's list was ever synced. The remove
		// deletes the pending add op, and with version 0 nothing is recorded, so no op for that
		// folder is posted.
		int listVersion = getFolderVersion(op.getParentId());
		// a remove op is kept only when the folder list was synced before
		if (1 != op.getOperation() || listVersion > 0) {
			folderOps.addItem(op);
		}
	}

	/* record item op */
	private void recordItemOp(String parentId, String folderId, ItemProto.ItemEntry data, int opCode) {
		// The item id and payload are read into the op now, so callers may recycle data after this
		// call.
		SyncProto.Record.Builder op = SyncProto.Record.newBuilder()
				.setParentId(parentId).setFolderId(folderId)
				.setItemId(data.getItemId()).setOperation(opCode)
				.setTime(System.currentTimeMillis()).setData(data.getData());
		applyItemOp(op);
	}

	/**
	 * Same rule per parentId, folderId and itemId. An item added and removed before its list has a
	 * version leaves no op.
	 */
	private void applyItemOp(SyncProto.Record.Builder op) {
		// replace the old op of the item
		int exist = findItemOpIndex(op.getParentId(),
				op.getFolderId(), op.getItemId());
		if (exist >= 0) {
			itemOps.removeRecord(exist);
		}
		int listVersion = getItemVersion(op.getParentId(),
				op.getFolderId());
		// a remove op is kept only when the item list was synced before
		if (1 != op.getOperation() || listVersion > 0) {
			itemOps.addRecord(op);
		}
	}

	/* create an empty item list for the folder and add missing versions */
	private void ensureFolder(String parentId, String folderId,
			boolean netUpdate) {
		// check data
		HashMap<String, ItemListProto.ItemList> itemLists = itemData
				.get(parentId);
		if (null == itemLists) {
			itemLists = new HashMap<String, ItemListProto.ItemList>();
			itemData.put(parentId, itemLists);
		}
		// This always installs a new empty list, replacing any list already cached under folderId.
		// Callers use it only for folders just added to folderData.
		ItemListProto.ItemList list = ItemListProto.create()
				.setParentId(parentId).setFolderId(folderId);
		itemLists.put(folderId, list);
		// netUpdate true means a sync or merge, and the list is written later with dirtyItemLists.
		// false means it is written now.
		if (netUpdate) {
			// saved when sync finishes
			if (!dirtyItemLists.contains(list)) {
				dirtyItemLists.add(list);
			}
		} else {
			accountStore.saveItemList(list);
		}
		// Missing folder and item version entries are added with version 0, meaning not yet
		// synced. Existing versions are left unchanged.
		boolean needUpdate = false;
		boolean added = false;
		for (SyncProto.FolderVersion.Builder ver : metaOps
				.getFolderVersionList()) {
			if (TextUtils.equals(parentId, ver.getParentId())) {
				added = true;
				break;
			}
		}
		if (!added) {
			SyncProto.FolderVersion.Builder fv = SyncProto.FolderVersion
					.newBuilder().setParentId(parentId).setVersion(0);
			metaOps.addFolderVer(fv);
			needUpdate = true;
		}
		added = false;
		for (SyncProto.ItemVersion.Builder ver : metaOps
				.getItemVersionList()) {
			if (TextUtils.equals(parentId, ver.getParentId())
					&& TextUtils.equals(folderId, ver.getFolderId())) {
				added = true;
				break;
			}
		}
		if (!added) {
			SyncProto.ItemVersion.Builder fv = SyncProto.ItemVersion
					.newBuilder().setParentId(parentId).setFolderId(folderId)
					.setVersion(0);
			metaOps.addItemVer(fv);
			needUpdate = true;
		}
		if (needUpdate) {
			if (netUpdate) {
				// saved when sync finishes
				metaDirty = true;
			} else {
				accountStore.saveVersionLists(metaOps);
			}
		}
	}

	/**
	 * Drops the cached item list and records a remove op for each of its items. With updateRemove,
	 * deleting the file and saving the ops wait for the end of the sync. Without it, both happen
	 * now.
	 */
	private void dropFolder(String parentId, String folderId, boolean updateRemove) {
		HashMap<String, ItemListProto.ItemList> itemLists = itemData.get(parentId);
		// remove list data
		ItemListProto.ItemList list = null;
		if (null != itemLists) {
			list = itemLists.remove(folderId);
		}
		// A folder without a cached list records nothing and deletes no file.
		if (null != list) {
			// The ops are recorded before list.recycle(), because they read each item's id and
			// data.
			for (ItemProto.ItemEntry data : list
					.getItemList()) {
				// force remove all item op
				recordItemOp(parentId, folderId, data,
						1);
			}
			// recycle list
			list.recycle();
			if (updateRemove) {
				// deleted when sync finishes
				FolderKey removed = FolderKey.create()
						.setParentId(parentId).setFolderId(folderId).build();
				deletedFolders.add(removed);
				itemOpsDirty = true;
			} else {
				accountStore.deleteItemList(parentId, folderId);
				// force save item logs
				accountStore.saveItemOps(itemOps);
			}
		}
	}

	/* request the next folder list, returns true when all are done */
	private boolean nextFolderUpdate() {
		boolean finish = false;
		if (folderMetaQueue.isEmpty()) {
			Log.i("kksync",
					"complete update all folder list ... ");
			finish = true;
		} else {
			// Each call consumes one parentId and sends one request with the stored version of its
			// folder list, or 0 if none.
			currentParentId = folderMetaQueue.remove(0);
			Log.i("kksync", "doing update metadata: "
					+ currentParentId);
			syncState.set(STATE_FOLDER_LIST);
			int folderVer = getFolderVersion(currentParentId);
			Map<String, String> params = ApiParams.buildListParams(
					userStatus.getUserId(), appId, appKey, currentParentId,
					userStatus.getUserId(), folderVer);
			String url = ApiParams.getListUrl();
			NetworkManager.getInstance(appContext).sendRequest(url, params,
					true, true);
		}
		return finish;
	}

	/* request the next folder item list, returns true when all are done */
	private boolean nextFolderItemUpdate() {
		boolean finish = false;
		if (folderItemQueue.isEmpty()) {
			Log.i("kksync",
					"complete update all folder item list ... ");
			finish = true;
		} else {
			FolderKey.Entry folder = folderItemQueue.remove(0);
			if (isDebug()) {
				Log.d("kksync",
						"doing update folder: " + folder.toString());
			} else {
				Log.i("kksync",
						"doing update folder: " + folder.getFolderId());
			}
			syncState.set(STATE_ITEM_LIST);
			// updateItemLists passes currentParentId to ResponseParser for this folder's answer.
			currentParentId = folder.getParentId();
			String encodedParentId = ApiParams.encodeFolderId(currentParentId);
			int itemVer = getItemVersion(currentParentId,
					folder.getFolderId());
			Map<String, String> params = ApiParams.buildListParams(
					userStatus.getUserId(), appId, appKey, encodedParentId,
					folder.getFolderId(), itemVer);
			String url = ApiParams.getListUrl();
			NetworkManager.getInstance(appContext).sendRequest(url, params,
					true, true);
		}
		return finish;
	}

	/* post the next data package, returns true when all are done */
	private boolean nextPostData() {
		boolean finish = false;
		if (postQueue.isEmpty()) {
			Log.i("kksync",
					"complete update all post data ... ");
			finish = true;
		} else {
			Map<String, String> postParams = postQueue.remove(0);
			Log.i("kksync",
					"post data leave data list size: " + postQueue.size());
			// A null package ends the sync with -999. Otherwise the remaining packages wait for
			// the next post response.
			if (null == postParams) {
				Log.e("kksync", "post data params is null !");
				finishSync(-999);
			} else {
				syncState.set(STATE_POST);
				String postUrl = ApiParams.getSyncUrl();
				NetworkManager.getInstance(appContext).sendRequest(postUrl,
						postParams, true, true, 45000, 2);
			}
		}
		return finish;
	}

	/* merge folder operations of the same parentId into local data */
	private void mergeFolderOps(List<SyncProto.DataItem.Builder> serverOps) {
		if (null == serverOps || serverOps.isEmpty()) {
			return;
		}
		// All ops must share the parentId of the first op. Callers with mixed parents pass one op
		// at a time.
		String parentId = serverOps.get(0).getParentId();
		int version = 0;
		String folderId;
		int exist;
		// The loop also tracks the highest listVersion. Ops with 3, 5 and 4 raise a lower stored
		// version to 5. Ops with listVersion 0, as the merges build them, never change it.
		for (SyncProto.DataItem.Builder sfo : serverOps) {
			if (isDebug()) {
				Log.d("kksync", "merge folderOp: " + sfo.getFolderId()
						+ ", ver: " + sfo.getListVersion());
			}
			// remove local op first
			folderId = sfo.getFolderId();
			// A server op overrides any pending local op for the same folder. The local change is
			// dropped instead of posted.
			exist = findFolderOpIndex(parentId, folderId);
			if (exist >= 0) {
				folderOps.removeItem(exist);
				folderOpsDirty = true;
			}
			exist = findFolderIndex(parentId, folderId, -1);
			if (sfo.getOperation() == 0) {
				if (exist >= 0) {
					folderData.setFolder(exist,
							toFolderEntry(sfo));
				} else {
					// update folder list
					folderData.addFolder(toFolderEntry(sfo));
					// The save is deferred (netUpdate true). The new list goes into dirtyItemLists
					// and is written by finishSync or by the merge flush.
					ensureFolder(parentId, folderId, true);
				}
				folderDataDirty = true;
			} else if (exist >= 0) {
				folderData.removeFolder(exist);
				// The item remove ops and the deletion of the list file are deferred too; see
				// dropFolder.
				dropFolder(parentId, folderId, true);
				folderDataDirty = true;
			}
			// update version to local
			version = sfo.getListVersion() > version ? sfo
					.getListVersion() : version;
		}
		// update version
		if (updateFolderVersion(parentId, version)) {
			metaDirty = true;
		}
	}

	/* merge item operations of the same folder into local data */
	private void mergeItemOps(List<SyncProto.Record.Builder> serverOps) {
		if (null == serverOps || serverOps.isEmpty()) {
			return;
		}
		// All ops must belong to the parent and folder of the first op.
		String parentId = serverOps.get(0).getParentId();
		String folderId = serverOps.get(0).getFolderId();
		// check if is exist folder
		HashMap<String, ItemListProto.ItemList> itemLists = itemData.get(parentId);
		// Ops for a parent or folder without a cached list are dropped, and the version is not
		// advanced.
		if (null == itemLists) {
			return;
		}
		ItemListProto.ItemList list = itemLists
				.get(folderId);
		if (null == list) {
			// skip for not exist item list
			return;
		}
		int version = 0;
		String itemId;

		if (isDebug()) {
			Log.d("kksync",
					"before merge item ver: "
							+ getItemVersion(parentId, folderId) + ", size: "
							+ metaOps.getItemVersionCount());
		}
		for (SyncProto.Record.Builder sio : serverOps) {
			if (isDebug()) {
				Log.d("kksync",
						"merge itemOp: " + sio.getItemId() + ", ver: " + sio.getListVersion());
			}
			// remove local op first
			itemId = sio.getItemId();
			// As with folders, the server op replaces any pending local op for the item.
			int exist = findItemOpIndex(parentId, folderId, itemId);
			if (exist >= 0) {
				itemOps.removeRecord(exist);
				itemOpsDirty = true;
			}
			exist = findItemIndex(list, itemId, -1);
			if (sio.getOperation() == 0) {
				if (exist >= 0) {
					list.setItem(exist,
							toItemEntry(sio));
				} else {
					list.addItem(toItemEntry(sio));
				}
			} else if (exist >= 0) {
				list.removeItem(exist);
			}
			// update version to local
			version = sio.getListVersion() > version ? sio
					.getListVersion() : version;
		}
		// The list is marked dirty even when no op changed it. It is written at the end of the
		// sync or merge.
		if (!dirtyItemLists.contains(list)) {
			dirtyItemLists.add(list);
		}
		// update version
		if (updateItemVersion(parentId, folderId, version)) {
			metaDirty = true;
		}
		if (isDebug()) {
			Log.d("kksync",
					"after merge item ver: "
							+ getItemVersion(parentId, folderId) + ", size: "
							+ metaOps.getItemVersionCount());
		}
	}

	private FolderKey.Entry toFolderEntry(SyncProto.DataItem.Builder sfo) {
		return FolderKey.create().setParentId(sfo.getParentId())
				.setFolderId(sfo.getFolderId()).setVersion(sfo.getVersion());
	}

	private SyncProto.DataItem.Builder toFolderOp(FolderKey.Entry folder, int opCode) {
		return SyncProto.DataItem.newBuilder()
				.setParentId(folder.getParentId()).setFolderId(folder.getFolderId())
				.setVersion(folder.getVersion()).setOperation(opCode)
				.setListVersion(0).setTime(System.currentTimeMillis());
	}

	private ItemProto.ItemEntry toItemEntry(SyncProto.Record.Builder sio) {
		return ItemProto.create().setItemId(sio.getItemId()).setData(sio.getData());
	}

	private SyncProto.Record.Builder toItemOp(ItemProto.ItemEntry data, String parentId, String folderId,
			int opCode) {
		return SyncProto.Record.newBuilder()
				.setParentId(parentId).setItemId(data.getItemId())
				.setFolderId(folderId).setData(data.getData())
				.setOperation(opCode).setListVersion(0)
				.setTime(System.currentTimeMillis());
	}

	/* recycle and clear all cached item lists */
	private void clearItemCache() {
		for (Entry<String, HashMap<String, ItemListProto.ItemList>> lists : itemData
				.entrySet()) {
			for (Map.Entry<String, ItemListProto.ItemList> list : lists
					.getValue().entrySet()) {
				list.getValue().recycle();
			}
			lists.getValue().clear();
		}
		itemData.clear();
	}

	/* send message to callback thread */
	private void sendCallback(int what, int arg1, int arg2, Object obj) {
		Message msg = callbackHandler.obtainMessage(what, arg1, arg2, obj);
		callbackHandler.sendMessage(msg);
	}

	/* send next sync setup message */
	private void startSetup(int state, int statusCode, Object result) {
		// syncState is set before the message is posted, so isSyncing and the stage checks in
		// later responses already see the new stage. The stage itself is handled on the worker
		// thread. arg1 carries the stage and arg2 the status code.
		syncState.set(state);
		Message msg = workerHandler.obtainMessage(MSG_SETUP,
				state, statusCode, result);
		workerHandler.sendMessage(msg);
	}

	/* is cancel requested */
	private boolean isCancelled() {
		return cancelRequested.get();
	}

	/**
	 * read last connect userId<br>
	 * 
	 * @return null if first login<br>
	 */
	private String readLastUserId() {
		return mPrefs != null ? mPrefs.getString(KEY_LAST_USER_ID, null)
				: null;
	}

	/**
	 * read last connected online userId<br>
	 * lastOnlineUserId == null for first login<br>
	 * 
	 * @return last online user id connected<br>
	 */
	private String readLastOnlineUserId() {
		return mPrefs != null ? mPrefs
				.getString(KEY_LAST_ONLINE_USER_ID, null) : null;
	}

	/* save the userId to shared preferences */
	private void saveLastUserId(String userId) {
		if (mPrefs != null) {
			// commit writes synchronously, so the id is stored before connect continues.
			mPrefs.edit().putString(KEY_LAST_USER_ID, userId).commit();
		}
	}

	/* save last online userId */
	private void saveLastOnlineUserId(String userId) {
		if (mPrefs != null) {
			mPrefs.edit().putString(KEY_LAST_ONLINE_USER_ID, userId).commit();
		}
	}

	/**
	 * synchronized because the shared SimpleDateFormat and Date are not thread-safe.
	 */
	public static synchronized String formatTime(long timestamp) {
		dateCache.setTime(timestamp);
		return dateFormat.format(dateCache);
	}

	/* print runtime log */
	private void logState() {
		// print status
		for (SyncProto.FolderVersion.Builder ver : metaOps.getFolderVersionList()) {
			Log.d("kksync", "folder metadata: " + ver.getParentId()
					+ ", ver: " + ver.getVersion());
		}
		for (SyncProto.ItemVersion.Builder ver : metaOps.getItemVersionList()) {
			Log.d("kksync", "item parentId: " + ver.getFolderId() + ", ver: "
					+ ver.getVersion());
		}
	}

	/**
	 * test load crash, this method always throws exception
	 */
	public void testLoadCrash2() throws RuntimeException {
		postLoadDataBundle(null, false);
		throw new RuntimeException(
				"Warning: testLoadCrash() is just for test, you should not call it !");
	}

	/**
	 * test save crash, this method always throws exception
	 */
	public void testSaveCrash2() throws RuntimeException {
		// force save
		accountStore.saveFolderData(folderData);
		for (Entry<String, HashMap<String, ItemListProto.ItemList>> lists : itemData
				.entrySet()) {
			for (Map.Entry<String, ItemListProto.ItemList> list : lists
					.getValue().entrySet()) {
				accountStore.saveItemList(list.getValue());
			}
			lists.getValue().clear();
		}
		// force save
		accountStore.saveFolderOps(folderOps);
		accountStore.saveItemOps(itemOps);
		accountStore.saveStatus(userStatus);
		throw new RuntimeException(
				"Warning: testSaveCrash() is just for test, you should not call it !");
	}

	/**
	 * test clean all data crash, this method always throws exception
	 */
	public void testCleanAllDataCrash2() throws RuntimeException {
		accountStore.clearAll();
		// recycle all
		clearAllState();
		userStatus = createAccountStatus(currentUserId);
		Log.d("kksync",
				"user: " + currentUserId
						+ " all data clean, gen new account status !");
		throw new RuntimeException(
				"Warning: testCleanAllDataCrash() is just for test, you should not call it !");
	}

	/**
	 * test set debug mode, this method always throws exception<br>
	 * 测试log开关, 如果开启, 将有额外的信息输出<br>
	 * 
	 * @param debug
	 *            is in debug mode<br>
	 */
	public static void setDebug(boolean debug) throws RuntimeException {
		DEBUG = debug;
		Log.d("kksync", "set debug switch to: " + debug);
		throw new RuntimeException(
				"Warning: testSetDebugCrash() is just for test, you should not call it !");
	}

	// private transition class
	class LoadRequest {
		/**
		 * Id of the user whose data is merged in, or null for none.
		 */
		public String userId;
		/**
		 * The isOtherUser result from connect; see performLoad.
		 */
		public boolean keepLocal;

		private LoadRequest() {
		}
	}

	// private transition class
	class ItemRequest {
		public String parentId;
		public String folderId;
		/**
		 * Id of an item removed before the new one is added, or null or empty for none.
		 */
		public String tag;
		public ItemProto.ItemEntry data;

		private ItemRequest() {
		}
	}

	// config from context
	private Context appContext;
	private SharedPreferences mPrefs;
	// global params
	private String appId;
	private String appKey;
	private String currentParentId;
	private String currentUserId;
	// metadata handler
	private HandlerThread workerThread;
	private Handler callbackHandler; // for listener callback
	Handler workerHandler; // for worker thread post
	private DataDecoder dataDecoder;
	private AccountStore accountStore;
	// import state
	private AtomicBoolean importing;
	ArrayList<SyncListener> listeners;
	// connect state
	private boolean connected;
	private AccountStatusProto.AccountStatus userStatus;
	// main data collection
	private FolderStore.FolderList folderData;
	/**
	 * Maps parentId to folderId to item list. performLoad rebuilds it for every folder in
	 * folderData.
	 */
	private HashMap<String/* parentId */, HashMap<String/* folderId */, ItemListProto.ItemList>> itemData;
	// metadata lists
	private SyncProto.DataItemList.Builder folderOps;
	private SyncProto.RecordList.Builder itemOps;
	/**
	 * Last known server versions per folder list and per item list. 0 means never synced, which
	 * decides whether remove ops are kept.
	 */
	private SyncProto.VersionLists.Builder metaOps;
	private int currentSyncId; // current sync id
	/**
	 * Id of the bundle load in progress, or 0 when none.
	 */
	int loadingBundle;
	// sync state
	private AtomicInteger syncState;
	private AtomicBoolean cancelRequested;
	private LinkedList<String> folderUpdateQueue;
	/**
	 * One parentId per folder list request still to send. folderUpdateQueue keeps all of them for
	 * the sync.
	 */
	private LinkedList<String> folderMetaQueue;
	private LinkedList<FolderKey.Entry> folderItemQueue;
	private LinkedList<Map<String/* paramName */
	, String>// params
	> postQueue;
	/**
	 * The dirty flags and the two lists below collect changes from a sync or merge that are
	 * written together later. resetQueues clears them.
	 */
	private boolean folderDataDirty;
	private boolean folderOpsDirty;
	private boolean itemOpsDirty;
	private boolean metaDirty;
	private ArrayList<ItemListProto.ItemList> dirtyItemLists;
	/**
	 * Folders whose item list file is deleted only when the sync succeeds.
	 */
	private ArrayList<FolderKey> deletedFolders;
	// versions returned by server
	private ArrayList<SyncProto.FolderVersion.Builder> pendingFolderVers;
	private ArrayList<SyncProto.ItemVersion.Builder> pendingItemVers;
	// messages queued while syncing
	LinkedList<Message> pendingMessages;
}
