/*
 * Robolectric tests of the App activity's start-up checks and its SDK calls. The calls are
 * observed through ShadowLog lines tagged AdManager, LtvManager or AnalyticsManager. One test
 * launches App and waits for the thanks-page conversion. It then checks the exact order of the
 * logs for registration, two settlements and a resume. It also checks that an SDKManager with
 * mFOX.mUseSDK off logs nothing. The other test checks that a launch finishes at once, with a
 * toast, on a build tagged test-keys or a model named Nox.
 */
package moc.choppertaro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import moc.choppertaro.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class AdEventTest {

	@Test
	public void adEventsAreSentOnlyWithTheSdkOn() throws Exception {
		Device.boot();
		ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
		App app = controller.get();
		// launch: the thanks page is requested from the backend (200)
		String thanks = "sendConversion: 200 http://localhost/p/apl_thankspage.asp?os=1&appid=1";
		// Polls every 50 ms for up to 10000 ms, idling the main looper each time, because the
		// thanks-page line may not be logged yet when setup() returns; the assertion below then
		// fails if it never came.
		for (long end = System.currentTimeMillis() + 10000; !logs().contains("AdManager " + thanks) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(logs().contains("AdManager " + thanks));
		assertTrue(logs().contains("AnalyticsManager sendStartSession"));

		// Cleared so the ordered comparison below sees only the calls made after launch.
		ShadowLog.reset();
		app.completeRegistUser();
		app.execSettle(500, "item1");
		app.execSettle(0, "item2");
		controller.pause().resume();
		// Traced: completeRegistUser logs conversion 1 with no extras. execSettle(500) logs
		// conversion 2 with _price=500 and a settle event carrying 500. execSettle(0) logs
		// conversion 2 with no _price and a settle event with 0. The pause/resume adds the final
		// sendStartSession.
		assertEquals("[LtvManager sendLtvConversion: 1 {}, LtvManager sendLtvConversion: 2 {_price=500},"
				+ " AnalyticsManager sendEvent: settle null null null null null 500 1 null, LtvManager sendLtvConversion: 2 {},"
				+ " AnalyticsManager sendEvent: settle null null null null null 0 1 null, AnalyticsManager sendStartSession]", logs().toString());

		// use_fox_sdk off: nothing is sent
		ShadowLog.reset();
		SDKManager off = new SDKManager(app);
		// Only this new instance has the flag off, so launchApp, completeRegistUser, execSettle
		// and onResume on it must each log nothing.
		off.mFOX.mUseSDK = false;
		off.launchApp(null);
		off.completeRegistUser();
		off.execSettle(500, "item1");
		off.onResume("App");
		assertEquals("[]", logs().toString());
	}

	@Test
	public void appStartRefusesRootedDeviceAndNox() {
		Device.boot();
		ShadowBuild.setTags("test-keys");
		assertTrue(Robolectric.buildActivity(App.class).setup().get().isFinishing());
		assertEquals("Root化された端末ではご使用できません", ShadowToast.getTextOfLatestToast());

		// Tags go back to release-keys so that only the model check can make the second launch
		// finish.
		ShadowBuild.setTags("release-keys");
		ShadowBuild.setModel("Nox");
		assertTrue(Robolectric.buildActivity(App.class).setup().get().isFinishing());
		assertEquals("現在利用できません", ShadowToast.getTextOfLatestToast());
	}

	/** what the ad SDK stand-ins logged, as "tag message" */
	private static List<String> logs() {
		// Keeps just the three SDK tags as "tag message", so other log output cannot change the
		// equality checks.
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("AdManager") || item.tag.equals("LtvManager") || item.tag.equals("AnalyticsManager")) {
				out.add(item.tag + " " + item.msg);
			}
		}
		return out;
	}
}
