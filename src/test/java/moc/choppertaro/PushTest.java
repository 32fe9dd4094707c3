package moc.choppertaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void pushRegistersReceivesAndUnregisters() throws Exception {
		Application app = Device.boot();
		SharedPreferences tokens = app.getSharedPreferences(App.class.getSimpleName(), Context.MODE_PRIVATE);
		recieverBridge bridge = new recieverBridge(app);
		// the chat service runs (the device lists it)
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ChatReceiverService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		// push on: the token goes to the backend, GCMReg is set and the chat service stops
		bridge.SetPushNotificationSettings("q1001taro", "1001", 2, "sender42", "");
		Intent stopped = null;
		for (long end = System.currentTimeMillis() + 10000; stopped == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			stopped = shadowOf(app).getNextStoppedService();
		}
		assertEquals(ChatReceiverService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(bridge.GetUsedGCMonApp());
		assertTrue(tokens.getString("REG_ID", "").startsWith("sender42:"));

		// a push from 1002 is marked and notified under the sender's name as it is; one from 1003 whose chat is in front is not
		ChatUserIdManager chatUser = new ChatUserIdManager(app);
		chatUser.setUserId(1003);
		chatUser.setStatus(chatUser.FOREGROUND_VALUE);
		push(app, "1002", "Hana$ko", "hello");
		push(app, "1003", "Jiro", "hi");
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals("Hana$koさんからのメッセージ", nm.getNotification(10020).extras.getString(Notification.EXTRA_TITLE));
		assertNull(nm.getNotification(10030));
		assertTrue(bridge.checkExistChatData("1002"));
		assertFalse(bridge.checkExistChatData("1003"));

		// push off: the token is removed from the backend and the cache
		bridge.SetPushNotificationSettings("q1001taro", "1001", 0, "sender42", "");
		assertFalse(bridge.GetUsedGCMonApp());
		assertEquals("", tokens.getString("REG_ID", null));
	}

	/** the push service delivers a RECEIVE broadcast; its receiver starts the intent service */
	private static void push(Application app, String from, String name, String body) {
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "{\"messages\":[{\"messageId\":\"1\",\"sendUserId\":\"" + from + "\",\"sendUserName\":\"" + name
						+ "\",\"messageBody\":\"" + body + "\",\"albumID\":\"0\"}]}");
		app.sendOrderedBroadcast(receive, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().get().onHandleIntent(started);
	}
}
