/*
 * Start command (the host's part): starts the backend stand-in and launches App under Robolectric as
 * a device would, then prints what the first screen shows.
 *   mvn -q test -Dtest=Launcher [-Duser=<id>,<Q>]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;

import moc.choppertaro.App;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private static final String[] BRIDGES = { "recieverBridge", "StatusIconManager", "SubStartReceiver", "ChatUserIdManager", "App" };

	@Test
	public void launch() throws Exception {
		Device.boot();
		String user = System.getProperty("user", "");
		if (!user.isEmpty()) {
			Device.signIn(user.split(",")[0], user.split(",")[1]);
		}
		App app = Robolectric.buildActivity(App.class).setup().get();
		Field appView = CordovaActivity.class.getDeclaredField("appView");
		appView.setAccessible(true);
		ShadowWebView shadow = shadowOf((WebView) ((CordovaWebView) appView.get(app)).getEngine().getView());
		// Robolectric's ShadowWebView records the last URL passed to loadUrl, so null here means
		// the WebView was never asked to load anything.
		if (shadow.getLastLoadedUrl() == null) {
			// a native screen (layout/index or layout/permission)
			System.out.println("first screen:" + texts(app.findViewById(android.R.id.content)));
			return;
		}
		System.out.println("first screen: WebView loaded " + shadow.getLastLoadedUrl());
		for (String name : BRIDGES) {
			System.out.println("  JavaScript interface " + name + ": " + (shadow.getJavascriptInterface(name) != null ? "added" : "missing"));
		}
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return " [" + ((TextView) view).getText() + "]";
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
