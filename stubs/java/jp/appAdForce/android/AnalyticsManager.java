/*
 * Stand-in for jp.appAdForce.android.AnalyticsManager (the AppAdForce analytics SDK, not served
 * here). Only the members the app calls: each logs what it is given.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsManager {
	private static final String TAG = "AnalyticsManager";

	public static void sendStartSession(Context context) {
		Log.d(TAG, "sendStartSession");
	}

	public static void sendEvent(Context context, String eventName, String category1, String category2,
			String category3, String category4, String value1, int eventValue, int priority, String extra) {
		Log.d(TAG, "sendEvent: " + eventName + " " + category1 + " " + category2 + " " + category3 + " "
				+ category4 + " " + value1 + " " + eventValue + " " + priority + " " + extra);
	}
}
