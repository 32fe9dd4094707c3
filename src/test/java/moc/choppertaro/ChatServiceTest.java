/*
 * Drives the real ChatReceiverService under Robolectric against a chat server on localhost, with
 * ChatPeer clients acting as the other seeded users over WebSocket. Each test signs a user in
 * through Device and starts and binds the service with start(), which registers recorder so that
 * every callback the service makes lands in calls as a string. The test then acts through the
 * binder, a peer or the chatlog table, and polls with waitFor, which idles the main looper, until
 * calls, rows read by value(), notifications or a peer's answers show the expected state. setUp
 * drops any WebSocket an earlier test left in WebSocketManager's static field, and tearDown closes
 * the peers and the database and puts the app offline.
 */
package moc.choppertaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import de.roderick.weberknecht.WebSocket;

import moc.choppertaro.util.ImageCommon;

import net.arnx.jsonic.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

	private Application app;
	private SharedPreferences prefs;
	private ServiceController<ChatReceiverService> service;
	private SQLiteDatabase db;
	/**
	 * Every peer opened through peer() is closed in tearDown.
	 */
	private final List<ChatPeer> peers = new ArrayList<ChatPeer>();
	/** what the service called back, as "method args..." */
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * Each entry is the method name followed by some or all of its arguments, joined with spaces;
	 * needConfirmMsg leaves out its fourth argument, and several methods record their name alone,
	 * so tests match on these exact strings.
	 */
	private final IChatReceiverServiceCallback.Stub recorder = new IChatReceiverServiceCallback.Stub() {
		public void update(int d, int s) { calls.add("update " + d + " " + s); }
		public void updateViewImage(int d, int s, String f) { calls.add("updateViewImage " + d + " " + s + " " + f); }
		public void needConfirmMsg(String e, String u, String d, String s, String m) { calls.add("needConfirmMsg " + e + " " + u + " " + d + " " + m); }
		public void needConfirmMsgForSendImage(String e, String d, String s, int a) { calls.add("needConfirmMsgForSendImage " + e); }
		public void needConfirmMsgForViewImage(String e, String d, String s) { calls.add("needConfirmMsgForViewImage " + e); }
		public void sendError() { calls.add("sendError"); }
		public void sendImageError(boolean s, boolean f) { calls.add("sendImageError"); }
		public void viewChatImageError(boolean s) { calls.add("viewChatImageError " + s); }
		public void unsend(int d) { calls.add("unsend " + d); }
		public void deleteView(int d) { calls.add("deleteView " + d); }
		public void showReviewAlert(String r) { calls.add("showReviewAlert " + r); }
		public void sendRandomChat() { calls.add("sendRandomChat"); }
		public void sendBulkChat() { calls.add("sendBulkChat"); }
	};

	@Before
	public void setUp() throws Exception {
		app = Device.boot();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// the app keeps one WebSocket per process: drop an earlier test's without its service reconnecting
		Field socket = WebSocketManager.class.getDeclaredField("websocket");
		socket.setAccessible(true);
		// The event handler is cleared before closing, so the old socket's close event never
		// reaches the earlier test's service.
		if (socket.get(null) != null) {
			((WebSocket) socket.get(null)).setEventHandler(null);
			WebSocketManager.close();
		}
	}

	@After
	public void tearDown() {
		for (ChatPeer peer : peers) {
			peer.close();
		}
		if (db != null) {
			db.close();
		}
		if (service != null) {
			// offline as the app goes offline, so the static WebSocketManager is closed and stays closed
			prefs.edit().putInt("App_Operate", 0).commit();
			// The start command is sent after App_Operate is set to 0, so the service takes it as
			// an order to go offline.
			service.startCommand(0, 99);
		}
	}

	@Test
	public void startConnectsAuthenticatesAndFetchesWaitingMessages() throws Exception {
		String text = "while you were away " + System.nanoTime();
		// The message is sent before the user's service starts, so it can only arrive through the
		// fetch of waiting messages; nanoTime keeps the text unique, so the count below matches
		// only this run's row.
		peer("1001", "q1001taro").sendMessage("1003", text, 1, 0);
		start("1003", "q1003jiro");
		assertTrue(WebSocketManager.isOpend());
		// the auth answer carries Jiro's notice settings (notifer 0)
		waitFor(() -> prefs.getInt("settings_notifer", 1) == 0);
		// the first getMessage brings what waited on the server
		waitFor(() -> called("update -1 0").size() >= 1);
		// value returns the count as text, so exactly one stored row reads as "1".
		assertEquals("1", value("select count(*) from chatlog where UserID=1001 and TargetUserID=1003 and Msg=?", text));
	}

	@Test
	public void staysOfflineWithoutUserOrWhenAppIsOffline() throws Exception {
		WebSocketManager.close();	// nothing to close yet: does nothing
		// With no user signed in, starting the service does not open a connection.
		start(null, null);
		assertFalse(WebSocketManager.isOpend());

		prefs.edit().putInt("App_Operate", 0).commit();
		IChatReceiverService binder = start("1001", "q1001taro");
		assertFalse(WebSocketManager.isOpend());

		// messages sent offline wait for one reconnect timer, not one each
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// java.util.Timer names its threads "Timer-" plus a number by default, so counting new
		// threads with that prefix after three offline sends shows that they share a single
		// reconnect timer.
		for (int i = 0; i < 3; i++) {
			binder.send("1002", "offline " + i, false, -1, 0, 0, 0);
		}
		int timers = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			timers += !before.contains(t) && t.getName().startsWith("Timer-") ? 1 : 0;
		}
		assertEquals(1, timers);
	}

	@Test
	public void receivedMessageIsStoredAcknowledgedAndNotified() throws Exception {
		start("1001", "q1001taro");
		// The first update comes from the fetch at start; waiting for it makes the later counts of
		// 2 and 3 belong to the peer's messages only.
		waitFor(() -> called("update -1 0").size() == 1);
		ChatPeer jiro = peer("1003", "q1003jiro");
		// The text is longer than 30 characters, so the notification check below can show that
		// only its first 30 characters are shown.
		String text = "Hello Taro, this line runs past thirty characters " + System.nanoTime();
		jiro.sendMessage("1001", text, 1, 0);
		waitFor(() -> called("update -1 0").size() == 2);
		assertEquals("1", value("select count(*) from chatlog where UserID=1003 and TargetUserID=1001 and Status=1 and Msg=?", text));
		Notification n = shadowOf(notifications()).getNotification(10030);
		assertEquals("Jiroさんからのメッセージ", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text.substring(0, 30), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// with Jiro's chat open in the foreground the message is stored without a notification
		notifications().cancelAll();
		ChatUserIdManager open = new ChatUserIdManager(app);
		open.setUserId(1003);
		// ChatUserIdManager records which partner's chat is open and that it is in the foreground;
		// the service reads this to leave out the notification.
		open.setStatus(open.FOREGROUND_VALUE);
		jiro.sendMessage("1001", "seen " + text, 2, 0);
		waitFor(() -> called("update -1 0").size() == 3);
		assertEquals("1", value("select count(*) from chatlog where Msg=?", "seen " + text));
		assertNull(shadowOf(notifications()).getNotification(10030));

		// both were acknowledged: the server soon holds nothing more from Jiro for Taro (an ack can trail the callback on the wire)
		ChatPeer taro = peer("1001", "q1001taro");
		// getMessage is asked again on each poll until its answer no longer holds the text,
		// because an acknowledgement can reach the server after the update callback.
		waitFor(() -> {
			taro.say("process", "getMessage", "toId", "1003");
			return !taro.await("getMessageResult").contains(text);
		});
	}

	@Test
	public void campaignAndSupportMessagesTakeTheirOwnNotificationsAndAreAcknowledged() throws Exception {
		// Saburo has a campaign (douhouID 7) and a support reply (supportID 5, No 2) waiting (users.json "notices")
		String campaign = "Spring campaign: double points on every purchase until April 30.";
		String support = "About your inquiry: your account was stopped for repeated reports.";
		start("1004", "q1004saburo");
		waitFor(() -> called("update -1 0").size() == 1);
		// the campaign is logged as from -1; the support reply is not logged
		assertEquals("1", value("select count(*) from chatlog where UserID=-1 and TargetUserID=1004 and Status=1"
				+ " and ServerChatID=0 and Date='2024/04/01 10:00:00' and Msg=?", campaign));
		// The support reply is notified, but no chatlog row holds its text.
		assertEquals("0", value("select count(*) from chatlog where Msg=?", support));

		// each notification opens App with its own target
		Notification n = shadowOf(notifications()).getNotification(-10);
		assertEquals("ちょっぱーたろうからのお知らせ", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(campaign.substring(0, 30), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// Class name and extras are joined into one string, so a single assertion checks where the
		// notification leads and with which target.
		assertEquals(App.class.getName() + " -1 7", open.getComponent().getClassName() + " "
				+ open.getStringExtra("userId") + " " + open.getStringExtra("douhouID"));
		n = shadowOf(notifications()).getNotification(-20);
		assertEquals("ちょっぱーたろうサポートからの返信", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(support.substring(0, 30), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(App.class.getName() + " -2 5 2", open.getComponent().getClassName() + " "
				+ open.getStringExtra("userId") + " " + open.getStringExtra("MailId") + " " + open.getStringExtra("MailNo"));

		// both were acknowledged: the server hands them out no more
		ChatPeer saburo = peer("1004", "q1004saburo");
		// Polled like the acknowledgement check above, with -1 as the target under which both
		// notices are asked for.
		waitFor(() -> {
			saburo.say("process", "getMessage", "toId", "-1");
			String again = saburo.await("getMessageResult");
			return !again.contains(campaign) && !again.contains(support);
		});
	}

	@Test
	public void sendStoresSendsAndTakesServerResult() throws Exception {
		IChatReceiverService binder = start("1001", "q1001taro");
		ChatPeer hanako = peer("1002", "q1002hanako");
		String text = "hi Hanako " + System.nanoTime();
		binder.send("1002", text, false, -1, 0, 0, 0);
		// Read without waiting: the test relies on send having stored the row before it returns,
		// so its DeviceChatID is known before the server answers.
		String device = value("select DeviceChatID from chatlog where UserID=1001 and TargetUserID=1002 and Msg=?", text);
		hanako.await(text);
		// ServerChatID stays 0 until the server's send result is stored, so a non-zero value shows
		// the result has been taken.
		waitFor(() -> !"0".equals(value("select ServerChatID from chatlog where DeviceChatID=?", device)));
		String server = value("select ServerChatID from chatlog where DeviceChatID=? and Status=1", device);
		// The callback carries the device id and the server id, which the test matches against the
		// row.
		waitFor(() -> calls.contains("update " + device + " " + server));

		// with no chat screen registered the result still marks the row sent
		binder.unregisterCallback(recorder);
		// With the recorder unregistered, the Status check below is the only sign that the result
		// was taken.
		binder.send("1002", "later " + text, false, -1, 0, 0, 0);
		hanako.await("later " + text);
		waitFor(() -> "1".equals(value("select Status from chatlog where Msg=?", "later " + text)));
	}

	@Test
	public void sendOverADroppedConnectionIsSentOnReconnect() throws Exception {
		IChatReceiverService binder = start("1001", "q1001taro");
		ChatPeer hanako = peer("1002", "q1002hanako");
		// the connection drops unnoticed: no close event reaches the service
		Field socket = WebSocketManager.class.getDeclaredField("websocket");
		socket.setAccessible(true);
		WebSocket dropped = (WebSocket) socket.get(null);
		// Without a handler, closing the socket tells the service nothing, so it still holds a
		// dead connection.
		dropped.setEventHandler(null);
		dropped.close();
		String text = "after the drop " + System.nanoTime();
		binder.send("1002", text, false, -1, 0, 0, 0);
		// Arrival at the peer shows that send noticed the dead socket and went out over a new
		// connection.
		hanako.await(text);
	}

	@Test
	public void sendThatCostsPointsAsksToConfirm() throws Exception {
		// Hanako pays 10 points a message and wants to be asked first (alertPoint 1)
		IChatReceiverService binder = start("1002", "q1002hanako");
		String text = "may I? " + System.nanoTime();
		binder.send("1001", text, false, -1, 0, 0, 0);
		// Status stays 0 while the service waits for the user to confirm the paid send.
		String device = value("select DeviceChatID from chatlog where Msg=? and Status=0", text);
		// The callback must carry the device id and the text exactly as recorded.
		waitFor(() -> calls.contains("needConfirmMsg 708 1002 " + device + " " + text));
	}

	@Test
	public void checkunsendCompletesWhatServerHasAndReportsTheRest() throws Exception {
		IChatReceiverService binder = start("1001", "q1001taro");
		// two messages whose send results never came back; the server got only the first
		String text = "got it " + System.nanoTime();
		String got = insertUnsent("1002", text);
		String lost = insertUnsent("1002", "lost " + text);
		ChatPeer taro = peer("1001", "q1001taro");
		// The test user's own second connection sends the text under the first row's DeviceChatID,
		// so the server holds a message for that row and none for the second.
		taro.sendMessage("1002", text, Integer.parseInt(got), 0);

		binder.checkunsend("1002");
		// The row the server holds is completed with an update callback, and the one it lacks is
		// reported through unsend.
		waitFor(() -> calls.contains("unsend " + lost) && calls.contains("update " + got + " 0"));
		assertEquals("1", value("select count(*) from chatlog where DeviceChatID=? and Status=1 and ServerChatID>0", got));
		assertEquals("0", value("select Status from chatlog where DeviceChatID=?", lost));
	}

	@Test
	public void deleteRemovesMessagesOnBothSides() throws Exception {
		IChatReceiverService binder = start("1001", "q1001taro");
		ChatPeer hanako = peer("1002", "q1002hanako");
		String text = "delete me " + System.nanoTime();
		binder.send("1002", text, false, -1, 0, 0, 0);
		hanako.await(text);
		waitFor(() -> !"0".equals(value("select ServerChatID from chatlog where Msg=?", text)));
		String server = value("select ServerChatID from chatlog where Msg=?", text);

		// the user deletes it in the chat screen (mode 0 marks Del) and the service tells the server
		ContentValues del = new ContentValues();
		del.put("Del", 1);
		db().update("chatlog", del, "Msg=?", new String[] { text });
		binder.deleteSend();
		// The server forwards the deletion to the partner with the message's server id, in the
		// JSON form matched here.
		hanako.await("\"deleteMessage\",\"serverChatId\":\"" + server + "\"");
		waitFor(() -> "0".equals(value("select count(*) from chatlog where Msg=?", text)));

		// Hanako deletes one she got: Taro's log loses it too
		binder.send("1002", "also " + text, false, -1, 0, 0, 0);
		// The regex keeps only the digits of messageId from the raw JSON; if it does not match,
		// the whole message comes back unchanged and the later counts find nothing.
		String hers = hanako.await("also " + text).replaceAll(".*\"messageId\":\"(\\d+)\".*", "$1");
		waitFor(() -> "1".equals(value("select count(*) from chatlog where ServerChatID=?", hers)));
		// The partner asks the server to delete the message it received; the server passes this on
		// to the sender's service.
		hanako.say("process", "deleteMessageSend", "dataList", List.of(Integer.parseInt(hers)));
		waitFor(() -> "0".equals(value("select count(*) from chatlog where ServerChatID=?", hers)));
	}

	@Test
	public void receivedImageGetsThumbnailAndGetImageFetchesItAgain() throws Exception {
		IChatReceiverService binder = start("1001", "q1001taro");
		ChatPeer jiro = peer("1003", "q1003jiro");
		int album = upload("1003", "q1003jiro");
		jiro.sendMessage("1001", "", 1, album);
		// on receipt the service fetches the thumbnail by itself, and the server then drops its copy
		waitFor(() -> called("updateViewImage ").size() == 1);
		// The server's copy of the thumbnail answering 404 shows that the fetch is complete on the
		// server side as well.
		waitFor(() -> status("/album/thumb/" + album + ".jpg") == 404);
		String where = " from chatlog where AlbumID=" + album + " and UserID=1003";
		// The fourth token of the callback is the stored file name, which must equal the row's
		// ThumbnailFileName.
		assertEquals(called("updateViewImage ").get(0).split(" ")[3], value("select ThumbnailFileName" + where));
		assertEquals("Jiroさんからの画像", shadowOf(notifications()).getNotification(10030).extras.getString(Notification.EXTRA_TITLE));

		String device = value("select DeviceChatID" + where);
		String server = value("select ServerChatID" + where);
		// Asking again by device and server id must give a second updateViewImage for the same
		// row.
		binder.getImage("1003", false, Integer.parseInt(device), Integer.parseInt(server));
		waitFor(() -> called("updateViewImage ").size() == 2);
		String[] view = called("updateViewImage ").get(1).split(" ");
		assertEquals(device + " " + server, view[1] + " " + view[2]);
		// After the second fetch the row is marked to show its thumbnail, and the file named in
		// the callback is stored under that name.
		assertEquals(view[3], value("select ThumbnailFileName" + where + " and IsShowThumbnail=1"));
		assertTrue(new File(new ImageCommon(app).getThumbnailFilePath(view[3])).length() > 0);
	}

	/** starts and binds the service as the app does, signed in as id (null: nobody), the recorder registered */
	private IChatReceiverService start(String id, String q) throws Exception {
		// A null id skips sign-in, so the service starts with no user.
		if (id != null) {
			Device.signIn(id, q);
		}
		// The service is created and bound before its start command, so the recorder is registered
		// before the connection makes its first callbacks.
		service = Robolectric.buildService(ChatReceiverService.class).create();
		IChatReceiverService binder = IChatReceiverService.Stub.asInterface(
				service.get().onBind(new Intent(IChatReceiverService.class.getName())));
		binder.registerCallback(recorder);
		service.startCommand(0, 1);
		return binder;
	}

	/** the calls back that begin with prefix */
	private List<String> called(String prefix) {
		// Matches by prefix, so "updateViewImage " (with its space) counts every image callback
		// whatever its ids.
		List<String> found = new ArrayList<String>();
		for (String c : calls) {
			if (c.startsWith(prefix)) {
				found.add(c);
			}
		}
		return found;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private SQLiteDatabase db() {
		// Opened once per test and shared by every query and write, then closed in tearDown.
		if (db == null) {
			db = new chatOpenHelper(app, "chat.db", 1).getWritableDatabase();
		}
		return db;
	}

	/** the first column of the first row, or null */
	private String value(String sql, String... args) {
		try (Cursor c = db().rawQuery(sql, args)) {
			// Null when the query returns no rows; the try block closes the cursor in either case.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** a row as the service's send stores it, left with Status 0 */
	private String insertUnsent(String target, String text) {
		// Fixed UserID 1001 as sender; Status and ServerChatID are left to their defaults of 0, as
		// for a send whose result never came back.
		ContentValues cv = new ContentValues();
		cv.put("UserID", 1001);
		cv.put("TargetUserID", target);
		cv.put("Msg", text);
		cv.put("Date", "2026/01/01 10:00:00");
		// For a table with an INTEGER PRIMARY KEY, SQLite's insert returns that key, so this is
		// the new row's DeviceChatID; a failed insert gives "-1".
		return String.valueOf(db().insert("chatlog", null, cv));
	}

	/** an album image uploaded as the app uploads one; its album id */
	private static int upload(String id, String q) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/api_receive_album.php?id=" + id + "&Q=" + q).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		// A hand-built multipart body with a single "upfile" part, whose content is the five bytes
		// of the word image and not a real picture.
		c.getOutputStream().write("--b\r\nContent-Disposition: form-data; name=\"upfile\"; filename=\"a.jpg\"\r\n\r\nimage\r\n--b--\r\n".getBytes("UTF-8"));
		Map<String, Object> reply = JSON.decode(c.getInputStream());
		// The album id is taken from the AlbumID field of the JSON reply.
		return ((Number) reply.get("AlbumID")).intValue();
	}

	private static int status(String path) throws Exception {
		// Only the status code is read, so a 404 can be seen without reading a body.
		return ((HttpURLConnection) new URL("http://localhost" + path).openConnection()).getResponseCode();
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Fails after 10 seconds and lists every recorded callback, to show what did arrive.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; calls " + calls);
			}
			// Idling the main looper runs the callbacks the service posted, which the condition
			// may be waiting for.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private ChatPeer peer(String id, String q) throws Exception {
		ChatPeer peer = ChatPeer.connect(id, q);
		peers.add(peer);
		return peer;
	}
}
