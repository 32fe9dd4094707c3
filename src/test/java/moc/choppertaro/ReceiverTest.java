/*
 * Robolectric tests for two receiver-side paths, each on an application from Device.boot(). First,
 * INSTALL_REFERRER broadcasts are checked against the default SharedPreferences and
 * MyReceiver.getInstallReferrerValue(). The referrer is then passed on through recieverBridge and
 * Utility.RegistAdvAffiliate. Second, StatusIconManager's ongoing notification is put up and taken
 * down, directly and after an airplane-mode broadcast. Every broadcast goes through the broadcast
 * helper, so receivers have run before the assertions look at their effects.
 */
package moc.choppertaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	@Test
	public void installReferrerIsKeptAndSentDecoded() {
		Application app = Device.boot();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		// an empty referrer is not stored
		broadcast(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
		assertFalse(prefs.contains("install_referrer"));

		// The raw extra is stored as received, still percent-encoded, while the getter returns the
		// decoded form: %3D becomes '=' and %26 becomes '&', so "a%3D1%26b%3D2" reads "a=1&b=2".
		broadcast(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "a%3D1%26b%3D2"));
		assertEquals("a%3D1%26b%3D2", prefs.getString("install_referrer", null));
		assertEquals("a=1&b=2", MyReceiver.getInstallReferrerValue());
		// the web side hands it to the backend (regist_affiliate with a=1, b=2)
		new recieverBridge(app).getInstallReferrer("1001", "q1001taro");

		// a parameter without a value is sent empty
		broadcast(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "a%3D1%26b%3D"));
		new recieverBridge(app).getInstallReferrer("1001", "q1001taro");
		// Traced: "a%3D1%26b%3D" decodes to "a=1&b=", so b has no value, and registering that
		// string must still return true.
		assertTrue(Utility.RegistAdvAffiliate(app, "q1001taro", "1001", MyReceiver.getInstallReferrerValue()));
	}

	@Test
	public void statusNoticeIsShownAndRemoved() {
		Application app = Device.boot();
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		StatusIconManager notice = new StatusIconManager(app);

		notice.putNotice();
		Notification shown = nm.getNotification(StatusIconManager.NOTIFICATION_ID);
		assertNotNull(shown);
		// The FLAG_ONGOING_EVENT bit marks a notification the user cannot clear, so only
		// removeNotice or the receiver may take it away.
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		notice.removeNotice();
		assertNull(nm.getNotification(StatusIconManager.NOTIFICATION_ID));

		// airplane mode switched: the notice goes
		notice.putNotice();
		broadcast(app, new Intent("android.intent.action.AIRPLANE_MODE").putExtra("state", true));
		assertNull(nm.getNotification(StatusIconManager.NOTIFICATION_ID));
	}

	private static void broadcast(Application app, Intent intent) {
		// setPackage limits delivery to this app's receivers, and idling the main looper runs the
		// queued onReceive calls; without idle() the assertions would run before any receiver had
		// seen the intent.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
