/*
 * Robolectric tests that drive the chat screen the way the launcher App starts it. Each test seeds
 * preferences and the chat.db log, signs in through Device, builds App and takes the intent App
 * started for a result. It then builds the real ChatReceiverService and registers its binder so
 * the activity's bindService receives it, and sets up chatActivity. Background work and
 * main-looper posts are awaited by polling in waitFor. Results are read from the list adapter, the
 * activity's latest dialog adi, toasts, started intents, stored rows, and requests recorded by a
 * replacement ProxySelector.
 */
package moc.choppertaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.Device;

/** chatActivity (open, send, random and bulk chat, move buttons) opened as App opens it, bound to the real ChatReceiverService, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * The application Device.boot returns for this test; preferences, service binding and started
	 * activities are all read through it.
	 */
	private Application app;
	/**
	 * App activity of the latest launch; open() takes the intent it started, and backToApp feeds
	 * results back into it.
	 */
	private App launcher;
	/**
	 * Controller of the chat screen, set by open() or built directly; tearDown winds it down only
	 * when it is non-null.
	 */
	private ActivityController<chatActivity> chat;
	/**
	 * Opened lazily by db() and closed in tearDown so each test gets its own handle.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		// A fresh boot before every test, so the preferences and files of one test are not seen by
		// the next.
		app = Device.boot();
	}

	@After
	public void tearDown() {
		if (chat != null) {
			// the app closes the chat socket on pause when push delivery is on: the next test's service opens its own
			prefs().edit().putInt("PushType", 2).putBoolean("GCMReg", true).commit();
			// Runs the lifecycle backward in Android's order, so the pause, stop and destroy
			// handlers all run before the next test boots.
			chat.pause().stop().destroy();
		}
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void openChatShowsLogAndFetchedMessagesWithSettings() throws Exception {
		// Of these two stored rows, only the one between the two users belongs to this
		// conversation; the row from 1002 is expected to stay out of the list.
		log("1003", "1001", "earlier from Jiro");
		log("1002", "1001", "from someone else");
		partnerSends("1003", "q1003jiro", "1001", "sent while away");
		// The last argument is 0 for the one-to-one chat; the other tests pass 1 for the random
		// chat and 2 for the bulk chat.
		launch("1001", "q1001taro").changeChatActivity("1003", "Jiro", "apl_chat_list", "[\"id=1001\"]", 0);
		chatActivity a = open();
		// The stored row shows at once, but the message queued at the server comes through the
		// service, so the count is polled until both are listed, stored row first.
		waitFor(() -> a.mLogList.getAdapter().getCount() == 2);
		assertEquals("earlier from Jiro", message(a, 0));
		assertEquals("sent while away", message(a, 1));
		TextView header = (TextView) a.findViewById(R.id.chat_header);
		assertEquals("Jiro", header.getText().toString());
		// The header colour comes from settings fetched after the screen opens, so it is polled
		// for rather than checked at once.
		waitFor(() -> header.getCurrentTextColor() == Color.parseColor("#0D47A1"));
		assertEquals("Taro", prefs().getString("myUserName", ""));

		// without the partner's name the screen closes quietly
		launcher.changeChatActivity("1003", null, "apl_chat_list", "[\"id=1001\"]", 0);
		// No assertion follows: this passes as long as creating and destroying the screen with a
		// null partner name throws nothing.
		Robolectric.buildActivity(chatActivity.class, shadowOf(launcher).getNextStartedActivityForResult().intent).create().destroy();
	}

	@Test
	public void oldAppVersionIsAskedToUpdate() throws Exception {
		// A lower installed version name than the server expects is what makes the screen offer
		// the update dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		launch("1001", "q1001taro").changeChatActivity("1003", "Jiro", "apl_chat_list", "[\"id=1001\"]", 0);
		chatActivity a = open();
		// The dialog appears only after an asynchronous check, so it is polled for.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_update), shadowOf(update).getMessage().toString());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, which starts the view intent read below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://localhost/p/download.asp", download.getDataString());
	}

	@Test
	public void formerIdOfThePartnerOpensTheLogUnderTheNewId() throws Exception {
		// Both directions of an earlier conversation are stored under 1901; opening the chat under
		// that id is expected to rewrite them to 1003, checked through column().
		log("1001", "1901", "to the old id");
		log("1901", "1001", "from the old id");
		launch("1001", "q1001taro").changeChatActivity("1901", "Jiro", "apl_chat_list", "[\"id=1001\"]", 0);
		chatActivity a = open();
		// The rewrite has happened by the time open() returns, so the count is checked without
		// polling.
		assertEquals(2, a.mLogList.getAdapter().getCount());
		assertEquals("1003", column("to the old id", "TargetUserID"));
		assertEquals("1003", column("from the old id", "UserID"));
		send(a, "to the new id");
		waitFor(() -> sent("to the new id") == 1);
		assertEquals("1003", column("to the new id", "TargetUserID"));
	}

	@Test
	public void sendShowsMessageAndMarksItSentWhenServerAnswers() throws Exception {
		launch("1001", "q1001taro").changeChatActivity("1003", "Jiro", "apl_chat_list", "[\"id=1001\"]", 0);
		chatActivity a = open();
		send(a, "hello Jiro");
		// The edit box is cleared synchronously by the click, before any answer from the server.
		assertEquals("", ((EditText) a.findViewById(R.id.chat_edit)).getText().toString());
		// sent() counts rows with Status 1, so this waits until the server's answer has marked the
		// stored row and the list shows it.
		waitFor(() -> sent("hello Jiro") == 1 && a.mLogList.getAdapter().getCount() == 1);
		assertEquals("hello Jiro", message(a, 0));
		// not darkened as unsent
		View row = a.mLogList.getAdapter().getView(0, null, a.mLogList);
		// An unsent row gets an animation on its message container; a null animation means the row
		// was drawn as sent.
		assertNull(row.findViewById(R.id.chat_list_message_linear).getAnimation());
	}

	@Test
	public void pointRulesAndServerNgCodesAskBeforeSending() throws Exception {
		// the web side has the chat settings downloaded at login, so the input limit is the server's
		launch("1002", "q1002hanako").recieverBridge.setChatSettings("1002", "q1002hanako");
		// Waiting for 1000 makes sure the downloaded limit, not a default, is in place before the
		// chat opens.
		waitFor(() -> prefs().getInt("ChatMaxLength", 0) == 1000);
		launcher.changeChatActivity("1003", "Jiro", "apl_chat_list", "[\"id=1002\"]", 0);
		chatActivity a = open();
		// KakinMsg is expected to begin with the partner's name once the settings downloaded on
		// open are written.
		waitFor(() -> prefs().contains("Sum_Settle_Count") && prefs().getString("KakinMsg", "").startsWith("Jiro"));
		String kakinMsg = prefs().getString("KakinMsg", "");
		assertTrue(kakinMsg, kakinMsg.contains("10"));
		// a word that costs points asks first; its yes asks the per-write question, whose box starts unticked: yes keeps asking
		prefs().edit().putInt("KakinStringPoint", 10).putString("RegExp_Kakin", "gift").putInt("KakinType", 1).commit();
		send(a, "a gift");
		answer(a, prefs().getString("KakinStringMsg", ""), AlertDialog.BUTTON_POSITIVE);
		answer(a, kakinMsg, AlertDialog.BUTTON_POSITIVE);
		// A stored 1 records that asking stays on, since the per-write dialog's box was left
		// unticked.
		assertEquals(1, prefs().getInt("settings_alert_point", 0));
		waitFor(() -> sent("a gift") == 1);
		// per-write points: the app asks first, and "no" sends nothing
		send(a, "may I?");
		// The declined dialog is kept so the next dialog can be told apart from it by identity.
		AlertDialog asked = answer(a, kakinMsg, AlertDialog.BUTTON_NEGATIVE);
		// Declining leaves no row at all for the message.
		assertNull(column("may I?", "Msg"));

		// stored settings that say time billing: sent unasked, the server answers 708 and its dialog resends
		prefs().edit().putInt("KakinMode", 1).commit();
		send(a, "time billing");
		// adi is replaced when the server's answer opens a new dialog; comparing identity with the
		// last one waits for that.
		waitFor(() -> a.adi != asked);
		AlertDialog resent = answer(a, kakinMsg, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> sent("time billing") == 1);

		// the server's image codes ask with the image prices
		Field callback = chatActivity.class.getDeclaredField("callback");
		callback.setAccessible(true);
		IChatReceiverServiceCallback service = (IChatReceiverServiceCallback) callback.get(a);
		service.needConfirmMsgForViewImage("1508", "0", "0");
		waitFor(() -> a.adi != resent);
		AlertDialog view = answer(a, prefs().getString("KakinViewImageMsg", ""), AlertDialog.BUTTON_NEGATIVE);
		service.needConfirmMsgForSendImage("1708", "0", "0", 1);
		waitFor(() -> a.adi != view);
		AlertDialog sendImage = answer(a, prefs().getString("KakinSendImageMsg", ""), AlertDialog.BUTTON_NEGATIVE);

		// 713: too long for the server; the limit dialog drops the message and returns to the page
		String tooLong = new String(new char[201]).replace('\0', 'x');
		send(a, tooLong);
		waitFor(() -> a.adi != sendImage);
		answer(a, prefs().getString("ChatLimitLengthMsg", ""), AlertDialog.BUTTON_NEGATIVE);
		assertNull(column(tooLong, "Msg"));
		// Declining the limit dialog finishes the screen and returns the page the chat was opened
		// from as pageTarget.
		assertTrue(a.isFinishing());
		assertEquals("apl_chat_list", shadowOf(a).getResultIntent().getStringExtra("pageTarget"));
	}

	@Test
	public void randomChatSendsToTheChosenSex() throws Exception {
		// Target "0" with the random flag 1 opens the random chat rather than a conversation with
		// one user.
		launch("1001", "q1001taro").changeChatActivity("0", "random", "apl_random", "[\"id=1001\"]", 1);
		chatActivity a = open();
		// The radio button picks the sex sent with the message; the stored target is expected to
		// be 1002.
		a.findViewById(R.id.rdo_send_random_target_sex_woman).performClick();
		send(a, "anyone there?");
		// The completion toast marks the end of the send, so the row count below is checked once,
		// without polling.
		waitFor(() -> a.getString(R.string.msg_send_random_chat_complete).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, sent("anyone there?"));
		assertEquals("1002", column("anyone there?", "TargetUserID"));
	}

	@Test
	public void bulkChatListsTargetsAndSendsToEach() throws Exception {
		// The id, name and board-text arrays share indices, so row 1 shows the second id's name
		// and text.
		launch("1001", "q1001taro").changeBulkChatActivity(new String[] { "1002", "1003" }, new String[] { "Hanako", "Jiro" },
				"apl_board", "[\"id=1001\"]", new String[] { "board A", "board B" }, 2);
		chatActivity a = open();
		// The settings download on open records SettingLastModify.
		assertTrue(prefs().contains("SettingLastModify"));
		assertEquals(2, a.mLogList.getAdapter().getCount());
		View row = a.mLogList.getAdapter().getView(1, null, a.mLogList);
		assertEquals("Jiro", ((TextView) row.findViewById(R.id.chat_list_username)).getText().toString());
		assertEquals("board B", ((TextView) row.findViewById(R.id.chat_list_message)).getText().toString());
		// The row's image width comes from the downloaded setting, so both sides read the same
		// preference.
		assertEquals(prefs().getInt("ImgSize_BulkChat_Width", 0), row.findViewById(R.id.chat_list_userimage).getLayoutParams().width);
		send(a, "hello all");
		// The send button is disabled right after the tap, before any send has finished.
		assertFalse(a.findViewById(R.id.chat_send_btn).isEnabled());
		waitFor(() -> a.getString(R.string.msg_send_bulk_chat_complete).equals(ShadowToast.getTextOfLatestToast()));
		// One stored copy per target: two targets, two rows with Status 1.
		waitFor(() -> sent("hello all") == 2);
	}

	@Test
	public void moveButtonsAndBackHandPageAndParamsToApp() throws Exception {
		launch("1001", "q1001taro").changeChatActivity("1003", "Jiro", "apl_chat_list", "[\"id=1001\"]", 0);
		// peek leaves the intent queued for open() to take; the same request is needed later to
		// route each result back into App.
		Intent request = shadowOf(launcher).peekNextStartedActivityForResult().intent;
		chatActivity a = open();
		a.findViewById(R.id.move_btn_Left).performClick();
		assertTrue(a.isFinishing());
		// Passes the screen's result to App as its onActivityResult would receive it, so the
		// bridge records page and params.
		backToApp(request, a);
		assertEquals("apl_mypage", launcher.recieverBridge.getPageTarget());
		// The left button's params start with the user id and the Q value used at sign-in.
		assertTrue(launcher.recieverBridge.getUrlParam().startsWith("[\"id=1001\",\"Q=q1001taro\""));
		// The finishing activity still takes clicks here; each click sets a new result, and
		// backToApp passes on the latest.
		a.findViewById(R.id.move_btn_Right).performClick();
		backToApp(request, a);
		assertEquals("apl_settle_menu", launcher.recieverBridge.getPageTarget());
		a.findViewById(R.id.chat_return).performClick();
		backToApp(request, a);
		assertEquals("apl_chat_list", launcher.recieverBridge.getPageTarget());
		// The return button hands back the page and params the chat was opened with, unchanged.
		assertEquals("[\"id=1001\"]", launcher.recieverBridge.getUrlParam());
	}

	@Test
	public void moveButtonsOfAChatOpenedWithoutAPageOpenAppAtItsStart() throws Exception {
		launch("1001", "q1001taro").changeChatActivity("1003", "Jiro", null, null, 0);
		chatActivity a = open();
		prefs().edit().remove("ChatMovePage_Right").commit();	// no page set for the button
		a.findViewById(R.id.move_btn_Right).performClick();
		assertTrue(a.isFinishing());
		// With no page to return to, the button starts App directly with an empty pageTarget
		// instead of only setting a result.
		assertEquals("", shadowOf(a).getNextStartedActivity().getStringExtra("pageTarget"));
	}

	@Test
	public void bulkMoveButtonsOpenTheOptionsOrAppAtItsStart() throws Exception {
		// Setting the left page to chat_option makes the button open an options list; its first
		// item is checked below.
		prefs().edit().putString("BulkChat_MovePage_Left", "chat_option").commit();
		launch("1001", "q1001taro").changeBulkChatActivity(new String[] { "1002", "1003" }, new String[] { "Hanako", "Jiro" },
				null, null, new String[] { "board A", "board B" }, 2);
		chatActivity a = open();
		a.findViewById(R.id.move_btn_Left).performClick();
		assertEquals(a.getString(R.string.dialog_list_msg_refresh), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		prefs().edit().remove("BulkChatMovePage_Center").commit();
		a.findViewById(R.id.move_btn_Center).performClick();
		assertTrue(a.isFinishing());
		assertEquals("", shadowOf(a).getNextStartedActivity().getStringExtra("pageTarget"));
	}

	@Test
	public void serviceLostAndBackAfterThePartnersIdChanged() throws Exception {
		launch("1001", "q1001taro").changeChatActivity("1901", "Jiro", "apl_chat_list", "[\"id=1001\"]", 0);
		Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
		ComponentName name = new ComponentName(app, ChatReceiverService.class);
		// The binder is built by hand, as open() does, because this test must split create from
		// start to insert a row between them.
		IBinder binder = Robolectric.buildService(ChatReceiverService.class).create().get().onBind(new Intent(IChatReceiverService.class.getName()));
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		chat = Robolectric.buildActivity(chatActivity.class, intent).create();
		log("1001", "1901", "to the old id");	// the id changes after the chat opened, before it is bound
		chat.start().postCreate(null).resume().visible();
		// The screen is expected to start App with pageTarget apl_latestuser; polling waits for
		// that start.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("apl_latestuser", shadowOf(app).getNextStartedActivity().getStringExtra("pageTarget"));
		// The private service connection is reached by reflection so disconnects and reconnects
		// can be played directly.
		ServiceConnection conn = (ServiceConnection) field("chatServiceConn");
		conn.onServiceDisconnected(name);	// the service's process dies
		conn.onServiceConnected(name, binder);	// and comes back: bound as usual
		// The timer the first reconnect created; after the second reconnect it must have been
		// cancelled.
		Timer first = (Timer) field("m_CheckUnsendTimer");
		conn.onServiceDisconnected(name);
		conn.onServiceConnected(name, binder);
		try {
			// Timer.schedule throws IllegalStateException once cancel has run, so a schedule that
			// succeeds means the old timer is still live.
			first.schedule(new TimerTask() { public void run() {} }, 60000);
			fail("the first connection's unsent check still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void chatSettingsGoOverHttpsAndTheReadMarkLeavesTheMainThread() throws Exception {
		// The previous selector is kept and restored in finally, so later tests select proxies as
		// usual.
		ProxySelector system = recordRequests();
		try {
			launch("1001", "q1001taro").changeChatActivity("1003", "Ji$ro", "apl_chat_list", "[\"id=1001\"]", 0);
			open();
			// Keys are "scheme query", so matching "mode=readchat" finds the request whichever
			// scheme it used.
			waitFor(() -> request("mode=readchat") != null && request("mode=getProfPath") != null);
			// select records the thread that opened the connection; it must not be the main
			// looper's thread.
			assertNotEquals(Looper.getMainLooper().getThread(), request("mode=readchat"));
			for (String mode : new String[] { "api_gateway&mode=getAppActivitySettings", "api_alt_gateway&mode=init", "api_gateway&mode=getProfPath" }) {
				// With the scheme and a space in front, "https filename=..." only matches keys
				// whose scheme is https and whose query starts with that filename.
				assertNotNull(mode, request("https filename=" + mode));
				assertNull(mode, request("http filename=" + mode));
			}
			// a name with a regex replacement sign goes into the messages as it is
			assertTrue(prefs().getString("KakinSendImageMsg", "").startsWith("Ji$ro"));
		} finally {
			ProxySelector.setDefault(system);
		}
	}

	@Test
	public void themeImagesAndThumbnailsAreShownAndTheirFilesClosed() throws Exception {
		String dir = Environment.getExternalStorageDirectory() + app.getString(R.string.storage_path);
		// One PNG per theme and profile image, so every image file the screen reads exists.
		for (String name : new String[] { "Background_Header", "Btn_Back", "Btn_Option", "Background_Footer", "Btn_Send", "Btn_SelectImage",
				"Background_Body", "Btn_Move_Left", "Btn_Move_Center", "Btn_Move_Right", "ThumbnailDefaultImage", "profimg1001", "profimg1003" })
			png(dir + name);
		png(dir + "thumbnail/t1.png");
		// images and settings as stored by an earlier download (the seed's LastModify): nothing is fetched again
		prefs().edit().putBoolean("completedDownloadOfChatImg", true).putString("SettingLastModify", "2024/04/01 10:00:00").commit();
		// A row with an album, a thumbnail file and an empty message, marked sent.
		ContentValues cv = new ContentValues();
		cv.put("UserID", "1003");
		cv.put("TargetUserID", "1001");
		cv.put("ServerChatID", "5");
		cv.put("AlbumID", "1");
		cv.put("ThumbnailFileName", "t1.png");
		cv.put("Msg", "");
		cv.put("Date", "2024/01/01 10:00:00");
		cv.put("Status", 1);
		db().insert("chatlog", null, cv);
		launch("1001", "q1001taro").changeChatActivity("1003", "Jiro", "apl_chat_list", "[\"id=1001\"]", 0);
		chatActivity a = open();
		assertEquals("", ((TextView) a.findViewById(R.id.chat_return)).getText().toString());
		ImageView thumbnail = (ImageView) a.mLogList.getAdapter().getView(0, null, a.mLogList).findViewById(R.id.chat_list_thumbnail);
		// The thumbnail is set asynchronously, so the drawable is polled for before counting open
		// files.
		waitFor(() -> thumbnail.getDrawable() != null);
		// this test's files only: earlier tests' screens read their own storage
		assertEquals(0, openFiles(dir + "Btn_", dir + "Background_", dir + "thumbnail/"));
	}

	@Test
	public void imageLimitCodeShowsTheLimitDialogAlone() throws Exception {
		launch("1001", "q1001taro").changeChatActivity("1003", "Jiro", "apl_chat_list", "[\"id=1001\"]", 0);
		chatActivity a = open();
		// Stored before the callback fires so the dialog is built with this point value.
		prefs().edit().putInt("KakinPoint", 10).commit();
		Field callback = chatActivity.class.getDeclaredField("callback");
		callback.setAccessible(true);
		AlertDialog before = a.adi;
		((IChatReceiverServiceCallback) callback.get(a)).needConfirmMsgForSendImage("1714", "0", "0", 1);
		waitFor(() -> a.adi != before);
		// The dialog is identified by its positive button's text, the limit answer.
		assertEquals(a.getString(R.string.chat_limit_yes_msg), a.adi.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void bulkChatSettingsGoOverHttpsAndTheReadMarkLeavesTheMainThread() throws Exception {
		ProxySelector system = recordRequests();
		try {
			launch("1001", "q1001taro").changeBulkChatActivity(new String[] { "1002", "1003" }, new String[] { "Hanako", "Jiro" },
					"apl_board", "[\"id=1001\"]", new String[] { "board A", "board B" }, 2);
			open();
			waitFor(() -> request("mode=readchat") != null);
			assertNotEquals(Looper.getMainLooper().getThread(), request("mode=readchat"));
			// Unlike the one-to-one chat, no profile path request is checked here.
			for (String mode : new String[] { "api_gateway&mode=getAppActivitySettings", "api_alt_gateway&mode=init" }) {
				assertNotNull(mode, request("https filename=" + mode));
				assertNull(mode, request("http filename=" + mode));
			}
		} finally {
			ProxySelector.setDefault(system);
		}
	}

	@Test
	public void profileImageLoadsCloseTheirFiles() throws Exception {
		// as the chat screen does on open: the cached image is read, then fetched anew and read again
		File cached = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.storage_path) + "profimg1003");
		// A fresh boot may not have the storage directories yet.
		cached.getParentFile().mkdirs();
		// A single byte suffices: what is counted is open file handles, not decoding.
		Files.write(cached.toPath(), new byte[] { 1 });
		for (int i = 0; i < 5; i++) {
			// get() blocks until each task ends, so all five runs have finished before handles are
			// counted, and a handle kept per run would add up.
			new getProfImgTask(new ImageView(app), app, "q1001taro", "1001", "1003", true).execute().get();
		}
		// The canonical path is used because the /proc fd links resolve to canonical paths.
		assertEquals(0, openFiles(cached.getCanonicalPath()));
	}

	// ---------------------------------------------------------------- helpers

	private Object field(String name) throws Exception {
		// Reads a private field of the current screen; needs chat to be set first.
		Field f = chatActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(chat.get());
	}

	/** the JVM asks the proxy selector before each HTTP(S) request: record its scheme, query and thread */
	private final Map<String, Thread> requests = new ConcurrentHashMap<String, Thread>();

	private ProxySelector recordRequests() {
		ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// A later request with the same scheme and query overwrites the entry with its own
				// thread.
				requests.put(uri.getScheme() + " " + uri.getRawQuery(), Thread.currentThread());
				// NO_PROXY lets every recorded request connect directly.
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return system;
	}

	/** the thread of a recorded request whose scheme and query contain part, null if none */
	private Thread request(String part) {
		// Returns the first match; ConcurrentHashMap iteration order is unspecified, so part
		// should match one key.
		for (Map.Entry<String, Thread> e : requests.entrySet()) {
			if (e.getKey().contains(part)) {
				return e.getValue();
			}
		}
		return null;
	}


	private App launch(String id, String q) throws Exception {
		// Signing in before App is built means App starts already signed in.
		Device.signIn(id, q);
		// setup runs create, start and resume, so the chat intent has been started by the time
		// this returns.
		launcher = Robolectric.buildActivity(App.class).setup().get();
		return launcher;
	}

	/** Starts the chat with the intent App asked for; the host answers its bindService with the real service. */
	private chatActivity open() throws Exception {
		// get removes the intent from the queue, so each launch can be opened only once.
		Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
		IBinder binder = Robolectric.buildService(ChatReceiverService.class).create().get()
				.onBind(new Intent(IChatReceiverService.class.getName()));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatReceiverService.class), binder);
		chat = Robolectric.buildActivity(chatActivity.class, intent).setup();
		// The screen is ready when the service interface is set and isAgeCertify has been written.
		waitFor(() -> chat.get().chatReceiverServiceIf != null && prefs().contains("isAgeCertify"));
		return chat.get();
	}

	private static void send(chatActivity a, String text) {
		((EditText) a.findViewById(R.id.chat_edit)).setText(text);
		a.findViewById(R.id.chat_send_btn).performClick();
	}

	/** Taps a button of the chat's latest dialog, which must show message. */
	private static AlertDialog answer(chatActivity a, String message, int button) {
		// adi is the activity's most recent dialog; the caller must wait for it to change first.
		AlertDialog d = a.adi;
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		// Idling runs what the button's handler posted before the caller checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	private void backToApp(Intent request, chatActivity a) {
		shadowOf(launcher).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A 10-second deadline; each round idles the main looper and sleeps 20 ms so background
		// threads progress and their posted results get delivered.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static String message(chatActivity a, int position) {
		// A fresh row view is built each call, so it reflects the adapter's current data.
		View row = a.mLogList.getAdapter().getView(position, null, a.mLogList);
		return ((TextView) row.findViewById(R.id.chat_list_message)).getText().toString();
	}

	private SQLiteDatabase db() {
		if (db == null) {
			// Opens the same chat.db file the app's helper uses.
			db = new chatOpenHelper(app, "chat.db", 1).getWritableDatabase();
		}
		return db;
	}

	/** a message already in the log, sent */
	private void log(String from, String to, String msg) {
		ContentValues cv = new ContentValues();
		cv.put("UserID", from);
		cv.put("TargetUserID", to);
		cv.put("Msg", msg);
		cv.put("Date", "2024/01/01 10:00:00");
		// Status 1 marks the row as already sent.
		cv.put("Status", 1);
		db().insert("chatlog", null, cv);
	}

	/** the column of the stored message, null if there is none */
	private String column(String msg, String column) {
		// The column name is joined into the SQL, so only known column names may be passed; the
		// message is a bound parameter and the first match wins.
		try (Cursor c = db().rawQuery("select " + column + " from chatlog where Msg=?", new String[] { msg })) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** how many stored copies of the message the server has taken */
	private int sent(String msg) {
		// Only rows with Status 1 count, so unsent copies are left out.
		try (Cursor c = db().rawQuery("select count(*) from chatlog where Msg=? and Status=1", new String[] { msg })) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** The partner's own app sends a message over the chat server. */
	private void partnerSends(String id, String q, String to, String text) throws Exception {
		// Connects as the partner, so the message goes through the chat server rather than the
		// database.
		ChatPeer partner = ChatPeer.connect(id, q);
		partner.sendMessage(to, text, 1, 0);
		partner.closeBlocking();
	}

	/** a small PNG at path */
	private static void png(String path) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			// A 60 by 30 ARGB bitmap compressed to PNG at full quality.
			Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** how many files this process holds open at paths starting with one of parts */
	private static int openFiles(String... parts) {
		int n = 0;
		// Each entry under /proc/self/fd is a link to the opened file, so this only works on
		// Linux.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String path = Files.readSymbolicLink(fd.toPath()).toString();
				for (String part : parts)
					n += path.startsWith(part) ? 1 : 0;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return n;
	}
}
