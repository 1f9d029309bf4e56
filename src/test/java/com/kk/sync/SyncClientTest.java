/*
 * Drives SyncClient end to end against a SyncServer running in the same process, under
 * Robolectric. Each test posts operations and then blocks in await until the matching listener
 * callback has run on the main looper, checking its result code or value. setUp resets the two
 * singletons, points ApiParams at the new server's port, and registers a recording proxy listener
 * and a plain DataDecoder; tearDown disconnects and stops the server. The helpers pair each post
 * with its callback, so a test reads as a chain of synchronous steps.
 */
package com.kk.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.kk.stubs.SyncServer;
import com.kk.sync.client.data.DataDecoder;
import com.kk.sync.client.network.ApiParams;
import com.kk.sync.client.network.NetworkManager;
import com.kk.sync.data.AccountStore;
import com.kk.sync.data.FolderInfo;
import com.kk.sync.data.ItemInfo;
import com.kk.sync.data.SyncProto;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncClientTest {

	private Context app;
	private SyncServer server;
	private SyncClient client;
	/* listener calls: {method name, args}, in order */
	private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
	/**
	 * Every callback name in the order it arrived. Unlike calls, this list is never consumed, so
	 * tests can compare positions and count how often a callback ran.
	 */
	private final List<String> order = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// Clears the static instance field of both classes by reflection, so the user and
		// connection state from one test does not carry into the next.
		for (Class<?> c : new Class<?>[] { SyncClient.class, NetworkManager.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		// Port 0 is passed and the real port is read back with getPort. The app id and key given
		// here are what connect has to match; a key of "wrong" is expected to give a 403.
		server = new SyncServer(0, "app", "key");
		ApiParams.setServerUrl("http://127.0.0.1:" + server.getPort());
		client = SyncClient.getInstance(app);
		client.addListener((SyncListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SyncListener.class }, (proxy, m, args) -> {
					// Object methods are answered here and not recorded: equals by identity,
					// hashCode as 1 and any other as "listener". Storing or comparing the listener
					// therefore adds nothing to calls.
					if (m.getDeclaringClass() == Object.class) {
						return "equals".equals(m.getName()) ? proxy == args[0]
								: "hashCode".equals(m.getName()) ? (Object) 1 : "listener";
					}
					calls.add(new Object[] { m.getName(), args });
					order.add(m.getName());
					return null;
				}));
		// Builds FolderInfo and ItemInfo straight from the fields it is given, so decoded folders
		// and items carry exactly the ids, versions and data the tests wrote.
		client.setDataDecoder(new DataDecoder() {
			@Override
			public FolderInfo createFolderInfo(String parentId, String folderId, int version) {
				return new FolderInfo(parentId, folderId, version);
			}

			@Override
			public ItemInfo createItemInfo(String parentId, String folderId, String itemId, String data) {
				return new ItemInfo(parentId, folderId, itemId, data);
			}
		});
	}

	@After
	public void tearDown() {
		client.disconnectNow();
		server.stop();
	}

	/* args of the first call of the listener method, idling the main looper until it comes */
	private Object[] await(String name) throws InterruptedException {
		// Polls for up to 10 seconds. Idling the main looper runs the callbacks posted to it, then
		// the list is scanned under its own lock so no other thread can add to it mid-scan.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (calls) {
				for (int i = 0; i < calls.size(); i++) {
					if (name.equals(calls.get(i)[0])) {
						// The match is removed, so a later await for the same name waits for the
						// next call. Earlier calls of other names stay queued for their own await.
						return (Object[]) calls.remove(i)[1];
					}
				}
			}
			assertTrue("no " + name, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * The second callback argument is its result code.
	 */
	private int result(String name) throws InterruptedException {
		return (Integer) await(name)[1];
	}

	/**
	 * For callbacks that carry a value as their third argument. The code must be 0 first, so a
	 * failed query stops the test here instead of returning a stray value.
	 */
	private Object value(String name) throws InterruptedException {
		Object[] args = await(name);
		assertEquals(0, args[1]);
		return args[2];
	}

	/**
	 * connect returns false when it refuses outright. Otherwise loading runs asynchronously and
	 * ends with onLoadComplete, whose result must be 0.
	 */
	private void connect(String userId, String appKey, boolean overwrite) throws InterruptedException {
		assertTrue(client.connect(userId, "app", appKey, overwrite));
		assertEquals(0, result("onLoadComplete"));
	}

	private int addFolder(String parentId, String folderId) throws InterruptedException {
		client.postAddFolder(0, new FolderInfo(parentId, folderId, 1));
		return result("onAddFolder");
	}

	private int addItem(String parentId, String folderId, String itemId, String tag) throws InterruptedException {
		client.postAddItem(0, new ItemInfo(parentId, folderId, itemId, "data-" + itemId), tag);
		return result("onAddItem");
	}

	private int count(List<String> parentIds) throws InterruptedException {
		client.postGetFolderCount(0, parentIds);
		return (Integer) value("onFolderCount");
	}

	private int itemCount(String parentId) throws InterruptedException {
		client.postGetMetadataItemCount(0, parentId);
		return (Integer) value("onMetadataItemCount");
	}

	@SuppressWarnings("unchecked")
	private Map<String, List<ItemInfo>> items(FolderInfo... folders) throws InterruptedException {
		client.postGetItemList(0, Arrays.asList(folders), true);
		return (Map<String, List<ItemInfo>>) value("onItemList");
	}

	private int sync() throws InterruptedException {
		// A positive id means the sync was accepted, and onSyncDone must carry that same id.
		// Waiting for onSyncEnd as well keeps the next step from overlapping the end of this sync.
		int syncId = client.postSyncFolder(0, "p");
		assertTrue(syncId > 0);
		Object[] done = await("onSyncDone");
		assertEquals(syncId, done[0]);
		await("onSyncEnd");
		return (Integer) done[1];
	}

	@Test
	public void connectKeepsTheUserDataAcrossDisconnect() throws Exception {
		// Before any connect, a post is refused at once with -900 rather than queued.
		assertEquals(-900, client.postAddFolder(1, new FolderInfo("p", "f", 1)));
		assertFalse(client.connect("u1", "", "key"));
		connect("u1", "key", false);
		// A second connect as the user already connected is refused.
		assertFalse(client.connect("u1", "app", "key"));
		assertEquals("u1", client.getCurrentUserId());
		assertEquals(0, addFolder("p", "f"));
		assertEquals(0, addItem("p", "f", "i", null));
		// After disconnect(true) and a new connect as u1, the folder and its item are still there.
		client.disconnect(true);
		assertFalse(client.isConnected());
		connect("u1", "key", false);
		assertEquals(1, count(null));
		assertEquals(1, itemCount("p"));
		assertTrue(client.isOtherUser("u2"));
		assertFalse(client.isOtherUser("u1"));
		assertFalse(client.isOtherUser(SyncClient.LOCAL_USER_ID));
	}

	@Test
	public void connectMergesOrCopiesThePreviousUser() throws Exception {
		// An empty user id connects as the local user.
		connect("", "key", false);
		assertTrue(client.isLocalUser());
		assertFalse(client.connect("", "app", "key"));
		addFolder("p", "a");
		addItem("p", "a", "i", null);
		// local to online: the local changes are merged, still to be synced
		connect("u1", "key", false);
		assertEquals(1, count(null));
		assertEquals(1, itemCount("p"));
		assertEquals(1, client.getFolderStatus(new FolderInfo("p", "a", 0)));
		// another online user: not merged, unless asked to
		connect("u2", "key", false);
		// Folder "a" went to u1, so u2 starts with no folders.
		assertEquals(0, count(null));
		addFolder("p", "b");
		// With overwrite true, u2's folder "b" is carried into u3 and is still at status 1.
		connect("u3", "key", true);
		assertEquals(1, client.getFolderStatus(new FolderInfo("p", "b", 0)));
		// online to local: the online user's data is copied over the local data
		connect(SyncClient.LOCAL_USER_ID, "key", false);
		// Only "b" reaches the local user: the earlier local data, "a" included, is replaced
		// rather than merged.
		assertEquals(1, count(null));
		assertEquals(0, client.getFolderStatus(new FolderInfo("p", "a", 0)));
		assertEquals(1, client.getFolderStatus(new FolderInfo("p", "b", 0)));
	}

	@Test
	public void addUpdateImportAndRemove() throws Exception {
		connect("u1", "key", false);
		assertEquals(0, addFolder("p", "f"));
		// An update is answered through onAddFolder, not through a callback of its own.
		client.postUpdateFolder(0, new FolderInfo("p", "f", 2));
		assertEquals(0, result("onAddFolder"));
		assertEquals(0, addItem("p", "f", "i1", null));
		assertEquals(0, addItem("p", "f", "i2", null));
		// Adding i3 with tag "i2" leaves f holding i1 and i3, so i2 is gone once i3 is in.
		assertEquals(0, addItem("p", "f", "i3", "i2"));
		Map<FolderInfo, List<ItemInfo>> data = new HashMap<>();
		FolderInfo g = new FolderInfo("p", "g", 1);
		data.put(g, Arrays.asList(new ItemInfo("p", "g", "j1", "x"), new ItemInfo("p", "g", "j2", "y")));
		client.postImportData(0, data);
		assertEquals(false, value("onImportDone"));
		FolderInfo f = new FolderInfo("p", "f", 0);
		assertEquals("[i1, i3]", ids(items(f).get("f")));
		// The empty folder id still finds j1 in g by its parent and item id.
		client.postRemoveItem(0, new ItemInfo("p", "", "j1", null));
		assertEquals(0, result("onRemoveItem"));
		assertEquals("[j2]", ids(items(g).get("g")));
		client.postRemoveFolder(0, f);
		assertEquals(0, result("onRemoveFolder"));
		// Removing f took its items too: one folder (g) and one item (j2) remain under "p".
		assertEquals(1, count(null));
		assertEquals(1, itemCount("p"));
	}

	private static String ids(List<ItemInfo> items) {
		List<String> ids = new ArrayList<>();
		for (ItemInfo item : items) {
			ids.add(item.getItemId());
		}
		return ids.toString();
	}

	@Test
	public void rejectedOperationsAndSplitImport() throws Exception {
		connect("u1", "key", false);
		assertEquals(0, addFolder("p", "f"));
		assertEquals(-903, addFolder("p", "f"));
		client.postUpdateFolder(0, new FolderInfo("p", "none", 1));
		assertEquals(-904, result("onAddFolder"));
		assertEquals(-905, addItem("p", "none", "i", null));
		// a split folder past 2000 items becomes numbered folders
		FolderInfo big = new FolderInfo("p", "big", 1).setSplitEnabled(true);
		FolderInfo full = new FolderInfo("p", "full", 1);
		List<ItemInfo> bigItems = new ArrayList<>();
		List<ItemInfo> fullItems = new ArrayList<>();
		for (int i = 0; i < 2500; i++) {
			bigItems.add(new ItemInfo("p", "big", "b" + i, null));
			fullItems.add(new ItemInfo("p", "full", "f" + i, null));
		}
		Map<FolderInfo, List<ItemInfo>> data = new HashMap<>();
		data.put(big, bigItems);
		data.put(full, fullItems);
		client.postImportData(0, data);
		assertEquals(true, value("onImportDone"));
		client.postGetFolderItemCount(0, big);
		// The 2500 items land as 2000 in big and the remaining 500 in big1.
		assertEquals(2000, value("onFolderItemCount"));
		client.postGetFolderItemCount(0, new FolderInfo("p", "big1", 1));
		assertEquals(500, value("onFolderItemCount"));
		// a folder not split keeps 2000 items and refuses more
		client.postGetFolderItemCount(0, full);
		assertEquals(2000, value("onFolderItemCount"));
		// Once full holds 2000 items a new id is refused, while re-adding an id it already has
		// (f1) still succeeds.
		assertEquals(-902, addItem("p", "full", "more", null));
		assertEquals(0, addItem("p", "full", "f1", null));
		// Folders are counted across parents. f, big, big1 and full under "p", plus f4 to f199
		// under "q", make 4 + 196 = 200, and then one more add is refused. All 196 posts go out
		// before any result is awaited.
		for (int i = 4; i < 200; i++) {
			client.postAddFolder(0, new FolderInfo("q", "f" + i, 1));
		}
		for (int i = 4; i < 200; i++) {
			assertEquals(0, result("onAddFolder"));
		}
		assertEquals(-902, addFolder("q", "one more"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void queries() throws Exception {
		connect("u1", "key", false);
		// An empty folder list is refused synchronously with -999.
		assertEquals(-999, client.postGetItemList(0, new ArrayList<FolderInfo>()));
		addFolder("p", "f");
		addFolder("p", "g");
		addFolder("q", "h");
		addItem("p", "f", "i1", null);
		addItem("p", "f", "i2", null);
		client.postGetFolderList(0, (List<String>) null);
		assertEquals(3, ((List<FolderInfo>) value("onFolderList")).size());
		assertEquals(3, count(null));
		// The list for "p" comes back with item counts and statuses filled in, so f reports its 2
		// items.
		client.postGetFolderList(0, "p", true);
		List<FolderInfo> folders = (List<FolderInfo>) value("onFolderList");
		assertEquals(2, folders.size());
		assertEquals(2, folders.get(0).getItemCount());
		assertEquals(1, folders.get(0).getStatus());
		assertEquals(2, count(Arrays.asList("p")));
		assertEquals(2, itemCount("p"));
		assertEquals("data-i1", items(folders.get(0)).get("f").get(0).getData());
		FolderInfo missing = new FolderInfo("p", "x", 1);
		client.postGetFolderItemCount(0, missing);
		// For a missing folder the item count fails with -904, while its status query succeeds
		// with status 0.
		assertEquals(-904, result("onFolderItemCount"));
		client.postGetFolderStatus(0, missing);
		assertEquals(0, value("onFolderStatus"));
		client.postGetItemStatus(0, new ItemInfo("p", "", "i2", null));
		assertEquals(1, value("onItemStatus"));
		client.postGetFolderListStatus(0, Arrays.asList(folders.get(1), missing));
		assertEquals(1, folders.get(1).getStatus());
		assertEquals(0, ((List<FolderInfo>) value("onFolderListStatus")).get(1).getStatus());
		// gone starts at status 2, and the status query writes 0 into this same object.
		ItemInfo gone = new ItemInfo("p", "f", "none", null).setStatus(2);
		client.postGetItemListStatus(0, Arrays.asList(new ItemInfo("p", "f", "i1", null), gone));
		assertEquals(1, ((List<ItemInfo>) value("onItemListStatus")).get(0).getStatus());
		assertEquals(0, gone.getStatus());
	}

	/* posts operations to the server as another device of u1 would */
	private void postAsOtherDevice(List<SyncProto.DataItem.Builder> folders,
			List<SyncProto.Record.Builder> items) throws Exception {
		// Builds a form body from the first parameter map that buildPostParams returns, with each
		// value URL-encoded as UTF-8. It is posted straight to the sync URL, so the server then
		// holds changes this client never made.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : ApiParams.buildPostParams("u1", "app", "key", folders, items)
				.get(0).entrySet()) {
			body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(ApiParams.getSyncUrl()).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// The \A delimiter reads the whole response as one token, and its JSON status must be 200.
		assertEquals(200, new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next())
				.getInt("status"));
	}

	@Test
	public void syncPostsAndMergesTheServerLists() throws Exception {
		connect("u1", "key", false);
		assertEquals(-999, client.postSync(0, null));
		addFolder("p", "f1");
		addItem("p", "f1", "i1", null);
		assertEquals(0, sync());
		assertTrue(client.getLastSyncTime() > 0);
		// After a successful sync, f1 moves from status 1 to 2 and the last sync time is set.
		assertEquals(2, client.getFolderStatus(new FolderInfo("p", "f1", 0)));
		// The hook throws, but only after clearing all local data, as the count of 0 shows. The
		// next sync therefore starts from nothing.
		assertThrows(RuntimeException.class, () -> client.testCleanAllDataCrash2());
		assertEquals(0, count(null));
		postAsOtherDevice(Arrays.asList(SyncProto.DataItem.newBuilder().setParentId("p").setFolderId("f2")
				.setVersion(3)), Arrays.asList(SyncProto.Record.newBuilder().setParentId("p")
				.setFolderId("f1").setItemId("i2").setData("two")));
		// This sync brings back f1 with i1 and i2 (i2 at status 2), plus the new f2 with no items.
		assertEquals(0, sync());
		assertEquals(2, count(null));
		FolderInfo f1 = new FolderInfo("p", "f1", 0);
		Map<String, List<ItemInfo>> items = items(f1, new FolderInfo("p", "f2", 0));
		assertEquals("[i1, i2]", ids(items.get("f1")));
		assertEquals(2, items.get("f1").get(1).getStatus());
		assertEquals(0, items.get("f2").size());
		// The version lists saved for u1 are read directly from an AccountStore, outside the
		// client.
		SyncProto.VersionLists.Builder versions = new AccountStore(app, "u1").loadVersionLists();
		assertEquals(2, versions.getFolderVersionList().get(0).getVersion());
		assertEquals("f1", versions.getItemVersionList().get(0).getFolderId());
		assertEquals(2, versions.getItemVersionList().get(0).getVersion());
		// a local remove reaches the server: another sync from nothing no longer has it
		client.postRemoveItem(0, new ItemInfo("p", "f1", "i1", null));
		result("onRemoveItem");
		assertEquals(0, sync());
		assertThrows(RuntimeException.class, () -> client.testCleanAllDataCrash2());
		assertEquals(0, sync());
		assertEquals("[i2]", ids(items(f1).get("f1")));
	}

	@Test
	public void syncErrorsEndItAndKeepTheLocalData() throws Exception {
		connect(SyncClient.LOCAL_USER_ID, "key", false);
		// The local user cannot sync, and -901 is returned at once.
		assertEquals(-901, client.postSyncFolder(0, "p"));
		connect("u1", "wrong", false);
		addFolder("p", "f");
		assertEquals(403, sync());
		client.disconnect(true);
		connect("u1", "key", false);
		server.stop();
		// With the server stopped, the sync ends with -801.
		assertEquals(-801, sync());
		server = new SyncServer(0, "app", "key");
		ApiParams.setServerUrl("http://127.0.0.1:" + server.getPort());
		int syncId = client.postSyncFolder(0, "p");
		// A second sync while one is running is refused with -903.
		assertEquals(-903, client.postSyncFolder(0, "p"));
		// A cancelled sync reports -998, leaves f at status 1 and keeps the last sync time at 0.
		assertTrue(client.postCancelSync(syncId));
		assertEquals(-998, result("onSyncDone"));
		await("onSyncEnd");
		assertEquals(1, client.getFolderStatus(new FolderInfo("p", "f", 0)));
		assertEquals(0L, client.getLastSyncTime());
		// an operation posted during a sync runs after it
		client.postSyncFolder(0, "p");
		client.postAddFolder(0, new FolderInfo("p", "g", 1));
		await("onSyncEnd");
		assertEquals(0, result("onAddFolder"));
		assertTrue(order.lastIndexOf("onSyncEnd") < order.lastIndexOf("onAddFolder"));
		assertEquals(2, client.getFolderStatus(new FolderInfo("p", "f", 0)));
		assertEquals(1, client.getFolderStatus(new FolderInfo("p", "g", 0)));
		// connecting another user ends the sync; its answer then syncs nothing
		int done = Collections.frequency(order, "onSyncDone");
		client.postSyncFolder(0, "p");
		assertTrue(client.connect("u2", "app", "key"));
		assertFalse(client.isSyncing());
		assertEquals(0, result("onLoadComplete"));
		// Idles the looper for a full second, giving a late server answer time to deliver a
		// callback.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(done, Collections.frequency(order, "onSyncDone"));
		assertEquals(0L, client.getLastSyncTime());
	}

	@Test
	public void debugAndCrashHooks() throws Exception {
		// setDebug throws yet still applies the flag, as isDebug shows.
		assertThrows(RuntimeException.class, () -> SyncClient.setDebug(true));
		assertTrue(SyncClient.isDebug());
		connect("u1", "key", false);
		addFolder("p", "f");
		addItem("p", "f", "i", null);
		// After the load crash hook throws, a bundle load stays in progress until onLoadComplete
		// arrives with 0.
		assertThrows(RuntimeException.class, () -> client.testLoadCrash2());
		assertTrue(client.isLoadingBundle());
		assertEquals(0, result("onLoadComplete"));
		assertFalse(client.isLoadingBundle());
		// The save hook throws after writing, so a fresh AccountStore for u1 reads back one folder
		// and one item operation.
		assertThrows(RuntimeException.class, () -> client.testSaveCrash2());
		AccountStore store = new AccountStore(app, "u1");
		assertEquals(1, store.loadFolderData().getFolderCount());
		assertEquals(1, store.loadItemOps().getRecordCount());
		// The clean hook deletes the stored folder data before throwing.
		assertThrows(RuntimeException.class, () -> client.testCleanAllDataCrash2());
		assertNull(store.loadFolderData());
		assertEquals(0, count(null));
		assertThrows(RuntimeException.class, () -> SyncClient.setDebug(false));
		assertFalse(SyncClient.isDebug());
	}
}
