package moc.choppertaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.roderick.weberknecht.WebSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import moc.choppertaro.util.ImageCommon;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import host.Device;

@RunWith(RobolectricTestRunner.class)
public class ChatOptionsTest {
	private Application mApp;
	private SharedPreferences mPref;
	private ActivityController<chatActivity> mController;
	private chatActivity mChat;
	private ServiceController<ChatReceiverService> mService;

	@After
	public void goOffline() {
		// as the app goes offline: the service closes its connection and does not reconnect after the test
		if (mService != null) {
			mPref.edit().putInt("App_Operate", 0).commit();
			mService.startCommand(0, 2);
		}
	}

	/** Chat options: each option, in the three menu forms, reaches the backend and what is shown follows its answer */
	@Test
	public void optionsReachTheBackendAndTheScreenFollowsTheAnswers() throws Exception {
		open("1001", "q1001taro", "1002", "Hanako");
		// friend and block: the stored flag, the toast and the next label follow the answer
		option("default", R.string.dialog_list_msg_add_friend);
		assertEquals(1, mPref.getInt("TargetUser_Friend", 0));
		assertEquals(mChat.getString(R.string.msg_added_friend), ShadowToast.getTextOfLatestToast());
		option("slide", R.string.dialog_list_msg_remove_friend);
		assertEquals(0, mPref.getInt("TargetUser_Friend", 1));
		assertEquals(mChat.getString(R.string.msg_removed_friend), ShadowToast.getTextOfLatestToast());
		option("slide", R.string.dialog_list_msg_add_block);
		assertEquals(1, mPref.getInt("TargetUser_Block", 0));
		assertEquals(mChat.getString(R.string.msg_blocked), ShadowToast.getTextOfLatestToast());
		option("simple", R.string.dialog_list_msg_remove_block);
		assertEquals(0, mPref.getInt("TargetUser_Block", 1));
		assertEquals(mChat.getString(R.string.msg_unblocked), ShadowToast.getTextOfLatestToast());

		// profile: the partner's comment and profile rows as the backend sent them
		Dialog profile = option("simple", R.string.dialog_list_msg_profile);
		ListAdapter rows = ((ListView) profile.findViewById(R.id.profileList)).getAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			shown.append(((TextView) row.findViewById(R.id.profile_dialog_row_title)).getText()).append(':')
					.append(((TextView) row.findViewById(R.id.profile_dialog_row_content)).getText()).append(' ');
		}
		assertEquals("コメント:Hanako here. 性別:女性 年齢:23歳 ", shown.toString());
		// a row with its content left empty is listed empty
		mPref.edit().putString("TargetUser_ProfileData", "性別,女性\t年齢,").commit();
		rows = ((ListView) option("default", R.string.dialog_list_msg_profile).findViewById(R.id.profileList)).getAdapter();
		assertEquals("", ((TextView) rows.getView(2, null, null).findViewById(R.id.profile_dialog_row_content)).getText().toString());

		// report, once confirmed
		click(option("default", R.string.dialog_list_msg_report), DialogInterface.BUTTON_POSITIVE);
		assertEquals(mChat.getString(R.string.msg_success_report_danger_user), ShadowToast.getTextOfLatestToast());

		// refresh: a message the server never got comes back as unsent and is marked so
		SQLiteDatabase db = new chatOpenHelper(mApp, "chat.db", 1).getWritableDatabase();
		ContentValues unsent = new ContentValues();
		unsent.put("UserID", "1001");
		unsent.put("TargetUserID", "1002");
		unsent.put("Msg", "written offline");
		unsent.put("Date", "2024/04/01 10:00:00");
		db.insert("chatlog", null, unsent);
		int before = mChat.mLogList.getCount();
		option("default", R.string.dialog_list_msg_refresh);
		// it is listed last, with the unsent mark
		await(() -> mChat.mLogList.getCount() > before && row(mChat.mLogList.getCount() - 1).findViewById(R.id.chat_list_caution).getVisibility() == View.VISIBLE);

		// delete chat history: the log with the partner is gone and the chat opens again
		option("default", R.string.dialog_list_msg_delete_chat_history);
		assertEquals(0, count(db, "UserID=1002 or TargetUserID=1002"));
		assertTrue(mChat.isFinishing());
		Intent again = shadowOf(mChat).getNextStartedActivity();
		assertEquals(chatActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("1002", again.getStringExtra("targetUserID"));
	}

	/** The review offer that comes with a sent message; yes claims the review points and, granted, opens the store page */
	@Test
	public void reviewOfferGivesPointsAndOpensTheStore() throws Exception {
		open("1003", "q1003jiro", "1001", "Taro");
		String offer = mChat.getString(R.string.dialog_review_offer);
		// a claim the backend fails, or refuses without saying whether to retry, gives nothing and is not sent again
		shadowOf(mChat).clearNextStartedActivities();
		BackendServer.answerNext("addReviewPoint", null, Map.of("result", false), Map.of("result", false));
		for (int i = 0; i < 2; i++) {
			mChat.recieverBridge.showDialogForReview("1003", "q1003jiro", "1");
			click(dialog(offer), DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals(1, BackendServer.dropUnused("addReviewPoint"));
		assertNull(shadowOf(mChat).getNextStartedActivity());
		// the backend offers a review with every fifth message a user sends
		for (int i = 0; i < 5; i++)
			mChat.chatReceiverServiceIf.send("1001", "line " + i, true, -1, 0, 0, chatActivity.CHAT_MODE_NORMAL);
		await(() -> dialog(offer) != null);
		click(dialog(offer), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(mChat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=moc.choppertaro", store.getDataString());
	}

	/** Sending an image: an image from the camera or the gallery goes up and is sent to the partner */
	@Test
	public void chosenImageIsUploadedAndSent() throws Exception {
		open("1001", "q1001taro", "1003", "Jiro");
		for (int source = 0; source < 2; source++) {	// camera, gallery
			mChat.findViewById(R.id.send_image_btn).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
			IntentForResult pick = shadowOf(mChat).getNextStartedActivityForResult();
			Intent answer = null;
			if (source == 0)	// the camera app stores its shot where it was asked to
				photo(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			else
				answer = new Intent().setData(Uri.fromFile(photo("DCIM/picked.jpg")));
			// the picker covers the chat; its answer comes before the chat resumes
			mController.pause();
			shadowOf(mChat).receiveResult(pick.intent, Activity.RESULT_OK, answer);
			mController.resume();
			int sent = source + 1;
			await(() -> count(null, "UserID=1001 and TargetUserID=1003 and AlbumID>0 and Status=1 and ThumbnailFileName!=''") == sent);
		}
		assertFalse(BackendServer.sentInClear("/api_receive_album.php", null));	// the upload carries the user's Q over TLS only
	}

	/** Viewing an image: tapping a partner's image not fetched yet asks the service for it; the shown image opens the viewer, whose report comes back */
	@Test
	public void tappedImageIsFetchedAndItsViewerReports() throws Exception {
		mApp = Device.boot();
		JSONObject sent = partnerSendsImage(photo("DCIM/jiro.jpg"));
		String chatId = sent.getString("messageId");
		// the row the service keeps for it until its thumbnail is fetched
		ContentValues row = new ContentValues();
		row.put("UserID", "1003");
		row.put("TargetUserID", "1001");
		row.put("ServerChatID", chatId);
		row.put("AlbumID", sent.getString("albumID"));
		row.put("Msg", "");
		row.put("Date", "2000/01/01 00:00:00");
		row.put("Status", 1);
		new chatOpenHelper(mApp, "chat.db", 1).getWritableDatabase().insert("chatlog", null, row);
		open("1001", "q1001taro", "1003", "Jiro");
		View thumbnail = row(0).findViewById(R.id.chat_list_thumbnail);
		assertEquals("getThumbnail:" + chatId, thumbnail.getTag());
		thumbnail.performClick();
		// fetched: the row now opens the viewer
		await(() -> ("moveViewer:Target:" + chatId).equals(row(0).findViewById(R.id.chat_list_thumbnail).getTag()));
		row(0).findViewById(R.id.chat_list_thumbnail).performClick();
		IntentForResult view = shadowOf(mChat).getNextStartedActivityForResult();
		ChatImageView viewer = Robolectric.buildActivity(ChatImageView.class, view.intent).setup().get();
		WebView image = viewer.findViewById(R.id.chat_img_view);
		assertEquals("https://localhost/p/apl_chat_view_image.asp?chatID=" + chatId + "&id=1001&Q=q1001taro", shadowOf(image).getLastLoadedUrl());
		viewer.findViewById(R.id.report_chat_btn).performClick();
		assertTrue(viewer.isFinishing());
		shadowOf(mChat).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(mChat.getString(R.string.msg_success_report_danger_user), ShadowToast.getTextOfLatestToast());
	}

	/** Signs in and opens the chat with the intent App builds, binding it to the real service as the host does. */
	private void open(String id, String q, String target, String name) throws Exception {
		mApp = Device.boot();
		mPref = PreferenceManager.getDefaultSharedPreferences(mApp);
		Device.signIn(id, q);
		// one chat connection per process: an earlier test's service must not keep it
		Field socket = WebSocketManager.class.getDeclaredField("websocket");
		socket.setAccessible(true);
		if (socket.get(null) != null) {
			((WebSocket) socket.get(null)).setEventHandler(null);
			WebSocketManager.close();
		}
		// the service chatActivity starts and binds
		mService = Robolectric.buildService(ChatReceiverService.class).create().startCommand(0, 1);
		IBinder binder = mService.get().onBind(new Intent(IChatReceiverService.class.getName()));
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, ChatReceiverService.class), binder);
		// as on a device, unbinding does not report a lost connection
		shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
		App app = Robolectric.buildActivity(App.class).setup().get();
		app.changeChatActivity(target, name, "apl_chat_list", "[]", App.CHAT_MODE_NORMAL);
		mController = Robolectric.buildActivity(chatActivity.class, shadowOf(app).getNextStartedActivityForResult().intent).setup();
		mChat = mController.get();
		// bound, and the chat settings fetched
		await(() -> mChat.chatReceiverServiceIf != null && mPref.contains("ChatOption_View") && mPref.contains("isAgeCertify"));
	}

	/** Taps the option button, with the menu form ChatOption_View names, then the option; the dialog it opened, if any. */
	private Dialog option(String form, int label) {
		mPref.edit().putString("ChatOption_View", form).commit();
		mChat.findViewById(R.id.chat_option_btn).performClick();
		String text = mChat.getString(label);
		if (form.equals("default")) {
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter items = menu.getListView().getAdapter();
			for (int i = 0; i < items.getCount(); i++)
				if (text.equals(items.getItem(i)))
					shadowOf(menu).clickOnItem(i);
		} else if (form.equals("slide")) {
			ViewGroup slide = mChat.findViewById(R.id.slide);
			for (int i = 0; i < slide.getChildCount(); i++)
				if (slide.getChildAt(i) instanceof TextView && text.equals(((TextView) slide.getChildAt(i)).getText().toString()))
					slide.getChildAt(i).performClick();
		} else {
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			for (int i = 0; i < popup.getMenu().size(); i++) {
				MenuItem item = popup.getMenu().getItem(i);
				if (text.equals(item.getTitle()))
					shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
			}
		}
		Dialog shown = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/** the shown dialog with that message */
	private static AlertDialog dialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	private static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the list row at position, as the chat's adapter binds it now */
	private View row(int position) {
		return mChat.mLogList.getAdapter().getView(position, null, mChat.mLogList);
	}

	private int count(SQLiteDatabase db, String where) {
		if (db == null)
			db = new chatOpenHelper(mApp, "chat.db", 1).getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from chatlog where " + where, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** a small JPEG at path (relative to external storage unless absolute) */
	private static File photo(String path) throws Exception {
		File file = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Jiro's own device: uploads the photo and sends it to Taro; the message as the server took it */
	private JSONObject partnerSendsImage(File photo) throws Exception {
		int album = new ImageCommon(mApp).uploadAlbumImageFile(photo.getPath(), "http://localhost/api_receive_album.php?id=1003&Q=q1003jiro&width=640", 640, "1003");
		ChatPeer jiro = ChatPeer.connect("1003", "q1003jiro");
		JSONObject sent = new JSONObject(jiro.sendMessage("1001", "", 1, album)).getJSONArray("messages").getJSONObject(0);
		jiro.close();
		return sent;
	}
}
