/*
 * Robolectric tests that drive App, a Cordova activity, through its start paths: the permission
 * screen, the index screen and the web app with its JavaScript bridges. Device.boot gives a fresh
 * Application before each test, and Device.signIn stores a signed-in user so App loads the web app
 * instead of a native screen. Some tests also exchange messages through ChatPeer and query
 * BackendServer. Helpers read CordovaActivity's private appView to reach the WebView and its
 * shadow, and insertChat writes chat.db rows directly.
 */
package moc.choppertaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.arnx.jsonic.JSON;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;
import host.Device;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * The page App loads for a signed-in user; tests compare the WebView's last loaded URL with
	 * it.
	 */
	private static final String START_URL = "file:///android_asset/www/index.html";
	/**
	 * The two permissions App asks for at start; the tests grant, deny and compare them by these
	 * strings.
	 */
	private static final String READ_PHONE = "android.permission.READ_PHONE_STATE";
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
	private static final int DENIED = PackageManager.PERMISSION_DENIED;
	/**
	 * Replaced before every test by setUp.
	 */
	private Application application;

	@Before
	public void setUp() {
		// Every test starts from what Device.boot returns; signing in is done inside each test
		// that needs it.
		application = Device.boot();
	}

	@Test
	public void launchShowsPermissionIndexOrWebApp() throws Exception {
		// no permissions: App asks for them and shows layout/permission
		shadowOf(application).denyPermissions(READ_PHONE, STORAGE);
		// launch runs the whole activity setup, so App has already asked for permissions when it
		// returns.
		App app = launch(new Intent(application, App.class));
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		// Request code 1 is the one the permission-result test later passes back by hand.
		assertEquals(1, request.requestCode);
		// Compared sorted so the test does not depend on the order App lists them in.
		assertEquals(Arrays.asList(READ_PHONE, STORAGE), sorted(request.requestedPermissions));
		assertEquals(app.getString(R.string.permission_msg), text(app, 0));
		assertNull(webView(app).getLastLoadedUrl());

		// permissions, no user: layout/index
		shadowOf(application).grantPermissions(READ_PHONE, STORAGE);
		// Each scenario launches a new App; the earlier one is simply left behind.
		app = launch(new Intent(application, App.class));
		// Child 1 of the index screen is the same button the next test clicks.
		assertEquals(app.getString(R.string.index_btn_regist), text(app, 1));
		assertNull(webView(app).getLastLoadedUrl());

		// a signed-in user: the web app with the five bridges
		Device.signIn("1001", "q1001taro");
		ShadowWebView web = webView(launch(new Intent(application, App.class)));
		assertEquals(START_URL, web.getLastLoadedUrl());
		// All five names must be registered on the WebView; the bridge helper below fetches
		// recieverBridge by this same name.
		for (String name : new String[] { "recieverBridge", "StatusIconManager", "SubStartReceiver", "ChatUserIdManager", "App" }) {
			assertNotNull(name, web.getJavascriptInterface(name));
		}
	}

	@Test
	public void registStartSetsRegistModeAndReloadsIntoWebApp() throws Exception {
		// No user is signed in here, so App shows the index screen whose child 1 is clicked below.
		App app = launch(new Intent(application, App.class));
		screen(app).getChildAt(1).performClick();	// the index screen's button
		// The click stores RegistMode 1 in the default preferences, finishes App and starts it
		// again; the restarted App loads the web app even though nobody signed in.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(application).getInt("RegistMode", 0));
		assertTrue(app.isFinishing());
		// getNextStartedActivity takes the restart intent, which is launched as a new App to see
		// what it loads.
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(START_URL, webView(launch(again)).getLastLoadedUrl());
	}

	@Test
	public void permissionResultsReloadOrAskAgainOrFinish() throws Exception {
		// Request code and results are passed in by hand, since the shadow does not deliver a
		// permission result by itself.
		String[] asked = { READ_PHONE, STORAGE };
		// all granted: reload
		shadowOf(application).denyPermissions(asked);
		App app = launch(new Intent(application, App.class));
		// Both granted: App finishes and starts itself again, checked by the class of the next
		// started activity.
		app.onRequestPermissionsResult(1, asked, new int[] { GRANTED, GRANTED });
		assertTrue(app.isFinishing());
		assertEquals(App.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// storage denied, may be asked again: the dialog names it and yes asks again for it alone
		app = launch(new Intent(application, App.class));
		// READ_PHONE is granted and storage may show a rationale, so App sees storage as refused
		// but still askable.
		shadowOf(application).grantPermissions(READ_PHONE);
		shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		app.onRequestPermissionsResult(1, asked, new int[] { GRANTED, DENIED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message opens with the storage permission's name in brackets, so the dialog says
		// which permission was refused.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("「ストレージ」の"));
		// click idles the main looper so the button's handler has run before the next assertion.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// Only the refused permission is asked for again, not both.
		assertArrayEquals(new String[] { STORAGE }, shadowOf(app).getLastRequestedPermission().requestedPermissions);

		// denied for good: yes opens the app's settings, and coming back reloads
		shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		app.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { DENIED });
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		// The settings screen is opened for this app's package through a package: URI.
		assertEquals(Uri.parse("package:moc.choppertaro"), settings.intent.getData());
		// Coming back with RESULT_CANCELED still finishes and restarts App; the result code does
		// not stop the reload.
		shadowOf(app).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(app.isFinishing());
		assertEquals(App.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// no: App finishes
		app = launch(new Intent(application, App.class));
		// Clears earlier started activities so the null check below sees only what the no button
		// does.
		shadowOf(app).clearNextStartedActivities();
		app.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { DENIED });
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.isFinishing());
		// No restart follows the no button.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void notificationAndLinkReachTheBridge() throws Exception {
		Device.signIn("1001", "q1001taro");
		// One launch intent carries notification extras and a deep link; setup runs the activity
		// up to resumed with it.
		Intent intent = new Intent(application, App.class).putExtra("userId", "1002").putExtra("douhouID", "7")
				.setData(Uri.parse("choppertaro://open/apl_profile?id=1002"));
		ActivityController<App> controller = Robolectric.buildActivity(App.class, intent).setup();
		recieverBridge bridge = bridge(controller.get());
		// From that one intent the string IDs become ints 1002 and 7, the page target becomes
		// apl_campaign, and the link is split into openPath apl_profile and openQuery id=1002 with
		// isSelectedOpen as the string true.
		assertEquals("notification", bridge.getStartMode());
		assertEquals(1002, bridge.getID());
		assertEquals(7, bridge.getDouhouId());
		assertEquals("apl_campaign", bridge.getPageTarget());
		assertEquals("true", bridge.getStringValue("isSelectedOpen"));
		assertEquals("apl_profile", bridge.getStringValue("openPath"));
		assertEquals("id=1002", bridge.getStringValue("openQuery"));

		// a support reply
		controller.newIntent(new Intent(application, App.class).putExtra("userId", "1002").putExtra("MailId", "5").putExtra("MailNo", "9"));
		assertEquals("apl_help_in_answer", bridge.getPageTarget());
		assertEquals("MailId=5&MailNo=9", bridge.getUrlParam());

		// a page with its parameters
		controller.newIntent(new Intent(application, App.class).putExtra("pageTarget", "apl_mypage").putExtra("urlParam", "a=1"));
		assertEquals("apl_mypage", bridge.getPageTarget());
		assertEquals("a=1", bridge.getUrlParam());

		// view=reload loads the web app again
		view(controller.get()).loadUrl("about:blank");
		// The shadow is taken once, since the same WebView is kept across newIntent.
		ShadowWebView web = webView(controller.get());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("choppertaro://open/?view=reload")));
		assertEquals(START_URL, web.getLastLoadedUrl());
	}

	@Test
	public void bridgeStateAndSettings() throws Exception {
		Device.signIn("1001", "q1001taro");
		recieverBridge bridge = bridge(launch(new Intent(application, App.class)));
		// the resource defaults (all 1), then what the web side set
		assertEquals("{\"settings_alert_point\":1,\"settings_icon\":1,\"settings_manner\":1,\"settings_notifer\":1,\"settings_vibration\":1}",
				sorted(bridge.getAppSettings()));
		// Each argument lands in one key: 2 in manner, 3 in notifer, 4 in alert_point, and 0 in
		// both icon and vibration.
		bridge.setAppSettings(0, 2, 0, 3, 4);
		assertEquals("{\"settings_alert_point\":4,\"settings_icon\":0,\"settings_manner\":2,\"settings_notifer\":3,\"settings_vibration\":0}",
				sorted(bridge.getAppSettings()));

		// The setters write App_Operate, myUserName and myUserSex, read back here through the
		// generic preference getters with defaults.
		bridge.setPreferenceAppState(1);
		bridge.setPreferenceUserName("Taro");
		bridge.setPreferenceUserSex(2);
		assertEquals(1, bridge.getPreferenceValueForInt("App_Operate", 0));
		assertEquals("Taro", bridge.getPreferenceValueForString("myUserName", ""));
		assertEquals(2, bridge.getPreferenceValueForInt("myUserSex", 0));
		bridge.setStringValue("key", "value");
		assertEquals("value", bridge.getStringValue("key"));
		assertEquals("moc.choppertaro", bridge.getPackageName());
		// A comma-separated list of installed packages; the test only needs its own package among
		// them.
		assertTrue(Arrays.asList(bridge.GetAllAppPackageName().split(",")).contains("moc.choppertaro"));
		// The device ID is set on the telephony shadow, and getIMEI is expected to return it
		// unchanged.
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", bridge.getIMEI());

		// chat data: rows the partner sent and not deleted; with push on, what push received
		assertFalse(bridge.checkExistChatData("1002"));
		// With 1001 signed in, the row from 1002 has Del 0 and counts, while the row from 1003 has
		// Del 1 and does not.
		insertChat(1002, 1001, "", 0);
		insertChat(1003, 1001, "", 1);
		assertTrue(bridge.checkExistChatData("1002"));
		assertFalse(bridge.checkExistChatData("1003"));
		// PushType 2 with GCMReg true makes the check use the GCMReceive preferences keyed by
		// partner ID: 1003 has an entry there and counts, 1002 has none and does not. commit
		// writes at once, before the checks.
		PreferenceManager.getDefaultSharedPreferences(application).edit().putInt("PushType", 2).putBoolean("GCMReg", true).commit();
		application.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE).edit().putBoolean("1003", true).commit();
		assertTrue(bridge.checkExistChatData("1003"));
		assertFalse(bridge.checkExistChatData("1002"));
	}

	@Test
	public void deleteChatHistoryRemovesRowsAndThumbnailsAndTellsTheBackend() throws Exception {
		Device.signIn("1002", "q1002hanako");
		recieverBridge bridge = bridge(launch(new Intent(application, App.class)));
		// Thumbnail folder under external storage from the same string resource ImageCommon uses,
		// so the bridge finds t1.jpg and t2.jpg there.
		File thumbs = new File(Environment.getExternalStorageDirectory(), application.getString(R.string.storage_thumbnail_path));
		thumbs.mkdirs();
		File gone = new File(thumbs, "t1.jpg");
		File kept = new File(thumbs, "t2.jpg");
		gone.createNewFile();
		kept.createNewFile();
		// Signed in as 1002: a row from 1001 with t1.jpg, a row from 1002 to 1001, and a row from
		// 1003 with t2.jpg.
		insertChat(1001, 1002, "t1.jpg", 0);
		insertChat(1002, 1001, "", 0);
		insertChat(1003, 1002, "t2.jpg", 0);

		// a message from 1001 waits on the server for 1002
		ChatPeer taro = ChatPeer.connect("1001", "q1001taro");
		assertTrue(taro.sendMessage("1002", "hi", 1, 0).contains("\"result\":\"OK\""));

		// Deleting the history with 1001 removes its rows and only t1.jpg; the row from 1003 and
		// t2.jpg stay.
		bridge.deleteChatHistory("1002", "q1002hanako", "1001");
		assertFalse(bridge.checkExistChatData("1001"));
		assertTrue(bridge.checkExistChatData("1003"));
		assertFalse(gone.exists());
		assertTrue(kept.exists());
		// the server no longer hands on what 1001 sent
		ChatPeer hanako = ChatPeer.connect("1002", "q1002hanako");
		// A new connection as 1002 asks for waiting messages; an empty list shows the backend
		// dropped the message 1001 sent before the delete.
		hanako.say("process", "getMessage", "toId", "-1");
		assertTrue(hanako.await("getMessageResult").contains("\"messages\":[]"));
		// Both connections are closed before the backend checks that follow.
		taro.close();
		hanako.close();
		// the user's Q goes over TLS only
		assertFalse(BackendServer.sentInClear("/app_gateway.php", "GetChangeChatState"));
		assertFalse(BackendServer.sentInClear("/app_gateway.php", "deletechathistory"));

		// with a Q the backend no longer takes, its answers carry no data: the history is still deleted here
		bridge.deleteChatHistory("1002", "q-stale", "1003");
		assertFalse(bridge.checkExistChatData("1003"));
		assertFalse(kept.exists());
	}

	@Test
	public void setChatSettingsStoresSettingsAndDesignImages() throws Exception {
		Device.signIn("1001", "q1001taro");
		// setChatSettings returns before the settings arrive, so the loop below waits for them.
		bridge(launch(new Intent(application, App.class))).setChatSettings("1001", "q1001taro");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(application);
		// Polls for up to 10 seconds, idling the main looper each round so posted work runs, until
		// isAgeCertify appears; the other keys are expected to be there once it is.
		for (long end = System.currentTimeMillis() + 10000; !pref.contains("isAgeCertify") && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("2024/04/01 10:00:00", pref.getString("SettingLastModify", ""));
		assertEquals("Taro", pref.getString("myUserName", ""));
		assertEquals("#BBDEFB", pref.getString("Color_Background_Header", ""));
		// Values from the settings reply are stored in the default preferences as strings, ints
		// and a boolean.
		assertEquals(640, pref.getInt("UploadImageWidth", 0));
		assertEquals(1, pref.getInt("App_Operate", 0));
		assertTrue(pref.getBoolean("isAgeCertify", false));
		File storage = new File(Environment.getExternalStorageDirectory(), application.getString(R.string.storage_path));
		// Design images are saved as non-empty files named by their key in the storage folder.
		assertTrue(new File(storage, "Background_Header").length() > 0);
		assertTrue(new File(storage, "ThumbnailDefaultImage").length() > 0);
		// the server has no button images: the app draws text buttons
		assertFalse(new File(storage, "Btn_Send").exists());
	}

	@Test
	public void startReceiverFromTheWebSideStartsTheChatService() throws Exception {
		Device.signIn("1001", "q1001taro");
		ShadowWebView web = webView(launch(new Intent(application, App.class)));
		((SubStartReceiver) web.getJavascriptInterface("SubStartReceiver")).startReceiver();
		// Only the start request is checked, by the component of the next started service, not
		// that the service ran.
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(ChatReceiverService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void otherBridgeCalls() throws Exception {
		Device.signIn("1001", "q1001taro");
		App app = launch(new Intent(application, App.class));
		NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// IDs -10 and -20 are posted directly so each cancel call can be seen on its own: the
		// campaign cancel removes -10 only, the support reply cancel removes -20.
		nm.notify(-10, new Notification());
		nm.notify(-20, new Notification());
		app.cancelCampaignNotification();
		assertNull(shadowOf(nm).getNotification(-10));
		assertNotNull(shadowOf(nm).getNotification(-20));
		app.cancelSupportReplyNotification();
		assertNull(shadowOf(nm).getNotification(-20));

		// move hands the URL to an outside activity with ACTION_VIEW rather than loading it in the
		// WebView.
		app.move("http://localhost/p/help.asp");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://localhost/p/help.asp"), view.getData());

		// The getXml methods look resources up by name, and an unknown name gives an empty string,
		// false or 0 instead of throwing.
		assertEquals(app.getString(R.string.app_name), app.getXmlString("app_name"));
		assertEquals("", app.getXmlString("no_such_name"));
		assertTrue(app.getXmlSettingBool("isCheckRootedDevice"));
		assertFalse(app.getXmlSettingBool("no_such_name"));
		assertEquals(30, app.getXmlSettingIntger("notice_receive_chat_content_length"));
		assertEquals(0, app.getXmlSettingIntger("no_such_name"));

		// The cache is cleared on the main thread, hence the idle before checking the WebView.
		app.clearAppCache();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(webView(app).wasClearCacheCalled());

		// the chat screen and back
		app.changeChatActivity("1002", "Hanako", "apl_mypage", "id=1001", App.CHAT_MODE_NORMAL);
		ShadowActivity.IntentForResult chat = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(1, chat.requestCode);
		assertEquals(chatActivity.class.getName(), chat.intent.getComponent().getClassName());
		assertEquals("1002", chat.intent.getStringExtra("targetUserID"));
		assertEquals("Hanako", chat.intent.getStringExtra("targetUserName"));
		assertEquals("apl_mypage", chat.intent.getStringExtra("pageTarget"));
		assertEquals("id=1001", chat.intent.getStringExtra("URLParam"));
		// The result's pageTarget and urlParam are copied into the bridge's page target and URL
		// parameter.
		shadowOf(app).receiveResult(chat.intent, Activity.RESULT_OK,
				new Intent().putExtra("pageTarget", "apl_latestuser").putExtra("urlParam", "[\"id=1001\"]"));
		assertEquals("apl_latestuser", app.recieverBridge.getPageTarget());
		assertEquals("[\"id=1001\"]", app.recieverBridge.getUrlParam());

		// The bulk call passes matching arrays of IDs, names and board messages, position for
		// position, plus the mode.
		app.changeBulkChatActivity(new String[] { "1002", "1003" }, new String[] { "Hanako", "Jiro" }, "apl_board", "p=1",
				new String[] { "hello", "hi" }, App.CHAT_MODE_BULK);
		chat = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(1, chat.requestCode);
		assertArrayEquals(new String[] { "1002", "1003" }, chat.intent.getStringArrayExtra("targetUserID"));
		assertArrayEquals(new String[] { "Hanako", "Jiro" }, chat.intent.getStringArrayExtra("targetUserName"));
		assertArrayEquals(new String[] { "hello", "hi" }, chat.intent.getStringArrayExtra("targetBoardMsg"));
		assertEquals(App.CHAT_MODE_BULK, chat.intent.getIntExtra("mode", 0));
	}

	/**
	 * setup takes the activity through create, start, post-create, resume and visible, then
	 * returns it.
	 */
	private static App launch(Intent intent) {
		return Robolectric.buildActivity(App.class, intent).setup().get();
	}

	private static WebView view(App app) throws Exception {
		// appView is a private field of CordovaActivity, read by reflection; its engine's view is
		// the WebView App loads into.
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		return (WebView) ((CordovaWebView) appView.get(app)).getEngine().getView();
	}

	private static ShadowWebView webView(App app) throws Exception {
		return shadowOf(view(app));
	}

	private static recieverBridge bridge(App app) throws Exception {
		// Fetched by the name App registers it under; the cast fails if something else is
		// registered there.
		return (recieverBridge) webView(app).getJavascriptInterface("recieverBridge");
	}

	/** the native screen App shows */
	private static ViewGroup screen(App app) {
		// The first child of the content frame, which is the layout App set as its screen.
		return (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String text(App app, int index) {
		return ((TextView) screen(app).getChildAt(index)).getText().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		// Clicks, then idles the main looper so the click's handler has run before the caller
		// asserts.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> sorted(String[] names) {
		// Sorts a clone so the caller's array keeps its order.
		String[] copy = names.clone();
		Arrays.sort(copy);
		return Arrays.asList(copy);
	}

	private static String sorted(String json) throws Exception {
		// Decodes the JSON to a map and encodes it again through a TreeMap, so keys come out
		// sorted and the string comparison does not depend on key order.
		return JSON.encode(new TreeMap<String, Object>(JSON.<Map<String, Object>>decode(json)));
	}

	/** a chat.db row, as the service stores it */
	private void insertChat(int from, int to, String thumbnail, int del) {
		// Opens chat.db at version 1 through chatOpenHelper, inserts one chatlog row and closes
		// the database each time.
		SQLiteDatabase db = new chatOpenHelper(application, "chat.db", 1).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("UserID", from);
		row.put("TargetUserID", to);
		row.put("Msg", "hello");
		// Msg and Date are fixed; only sender, receiver, thumbnail name and Del vary between rows.
		row.put("Date", "2026/01/01 10:00:00");
		row.put("ThumbnailFileName", thumbnail);
		row.put("Del", del);
		db.insert("chatlog", null, row);
		db.close();
	}
}
