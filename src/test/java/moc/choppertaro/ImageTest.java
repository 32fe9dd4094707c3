package moc.choppertaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Images: profile / age-certify uploads and the error branches of sending a chat image. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {

	private Application app;
	private ServiceController<ChatReceiverService> service;
	// callbacks of ChatReceiverService, as "name arg arg ..."
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() {
		app = Device.boot();
		if (WebSocketManager.isOpend()) {
			WebSocketManager.close();	// left open by another test class
		}
	}

	@After
	public void tearDown() {
		if (service != null) {
			// offline as the app goes offline, so the static WebSocketManager is closed and stays closed
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("App_Operate", 0).commit();
			service.startCommand(0, 99);
		}
	}

	/** A gallery image goes up as the profile image, a camera shot as the age-certify image */
	@Test
	public void uploadsProfileImageFromGalleryAndCertifyImageFromCamera() throws Exception {
		Device.signIn("1001", "q1001taro");
		App activity = Robolectric.buildActivity(App.class).setup().get();

		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(jpeg(new File(app.getCacheDir(), "pick.jpg"))));
		pick(activity, new Intent().setData(uri));
		assertEquals(app.getString(R.string.msg_upload_success), toast());
		assertEquals(200, status("/prof/1001.jpg"));

		ShadowToast.reset();
		activity.startCamera(1);
		IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// the camera writes its picture where the app asked
		jpeg(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.msg_upload_success), toast());
		// both carried the user's Q, over TLS only
		assertFalse(BackendServer.sentInClear("/p/api_upload.asp", ""));
		assertFalse(BackendServer.sentInClear("/p/api_upload.asp", "age_certify"));
	}

	/** Upload error branches: a gallery result without data, an upload the server refuses, an image over its size limit */
	@Test
	public void showsUploadErrors() throws Exception {
		Device.signIn("1001", "q1001taro");
		App activity = Robolectric.buildActivity(App.class).setup().get();

		pick(activity, null);
		assertEquals(app.getString(R.string.msg_open_image_error_no_data), toast());

		ShadowToast.reset();
		Device.signIn("1001", "wrong");
		pick(activity, new Intent().setData(Uri.fromFile(jpeg(new File(app.getCacheDir(), "pick.jpg")))));
		assertEquals(app.getString(R.string.msg_upload_error), toast());

		ShadowToast.reset();
		Device.signIn("1001", "q1001taro");
		pick(activity, new Intent().setData(Uri.fromFile(noise("big.bmp", 2600))));
		assertEquals(app.getString(R.string.msg_upload_error_size_over).replace("{Size}", "5120"), toast());
	}

	/** Chat image error branches: an image file that is gone, and an upload the server refuses (the row goes away) */
	@Test
	public void reportsChatImageErrors() throws Exception {
		Device.signIn("1001", "wrong");
		IChatReceiverService binder = bind();

		binder.sendImage("1003", new File(app.getCacheDir(), "gone.jpg").getPath(), false, -1, 0, 0, true, 0);
		assertEquals("sendImageError false true", next());

		binder.sendImage("1003", jpeg(new File(app.getCacheDir(), "photo.jpg")).getPath(), false, -1, 0, 0, true, 0);
		assertEquals("update -1 0", next());
		String deleted = next();
		assertTrue(deleted, String.valueOf(deleted).startsWith("deleteView "));
		SQLiteDatabase db = new chatOpenHelper(app, "chat.db", 1).getReadableDatabase();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "chatlog", "DeviceChatID=" + deleted.substring(11)));
		db.close();
		assertEquals("sendImageError false false", next());
	}

	/** the profile image picker started by the page, and what the user picks */
	private static void pick(App activity, Intent data) {
		activity.startGallery(0);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
	}

	/** the service started and bound as the chat screen binds it, with a recorder of its callbacks */
	private IChatReceiverService bind() throws Exception {
		service = Robolectric.buildService(ChatReceiverService.class).create();
		IChatReceiverService binder = IChatReceiverService.Stub.asInterface(
				service.get().onBind(new Intent("moc.choppertaro.IChatReceiverService")));
		binder.registerCallback(new IChatReceiverServiceCallback.Stub() {
			public void update(int d, int s) { events.add("update " + d + " " + s); }
			public void updateViewImage(int d, int s, String f) { events.add("updateViewImage " + d); }
			public void sendImageError(boolean s, boolean f) { events.add("sendImageError " + s + " " + f); }
			public void deleteView(int d) { events.add("deleteView " + d); }
			public void viewChatImageError(boolean s) { events.add("viewChatImageError " + s); }
			public void sendError() { events.add("sendError"); }
			public void needConfirmMsg(String e, String u, String d, String s, String m) { events.add("needConfirmMsg " + e); }
			public void needConfirmMsgForSendImage(String e, String d, String s, int a) { events.add("needConfirmMsgForSendImage " + e); }
			public void needConfirmMsgForViewImage(String e, String d, String s) { events.add("needConfirmMsgForViewImage " + e); }
			public void unsend(int d) { }
			public void showReviewAlert(String r) { }
			public void sendRandomChat() { }
			public void sendBulkChat() { }
		});
		return binder;
	}

	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	/** the latest toast, once the upload task has shown it (up to 10 s) */
	private static String toast() throws InterruptedException {
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** a small real JPEG */
	private static File jpeg(File file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** an uncompressed 24-bit BMP of random pixels (size a multiple of 4): still large once the app makes it a JPEG */
	private File noise(String name, int size) throws IOException {
		byte[] pixels = new byte[size * size * 3];
		new Random(1).nextBytes(pixels);
		ByteBuffer bmp = ByteBuffer.allocate(54 + pixels.length).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54)
				.putInt(40).putInt(size).putInt(size).putShort((short) 1).putShort((short) 24)
				.putInt(0).putInt(pixels.length).putInt(2835).putInt(2835).putInt(0).putInt(0).put(pixels);
		File file = new File(app.getCacheDir(), name);
		Files.write(file.toPath(), bmp.array());
		return file;
	}

	/** the HTTP status the backend answers for a path */
	private static int status(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
