/*
 * Stand-in for jp.appAdForce.android.LtvManager (the AppAdForce ad SDK, not served here). Only the
 * members the app calls: it logs the conversion id and the params it is given.
 */
package jp.appAdForce.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {
	private static final String TAG = "LtvManager";

	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public LtvManager(AdManager adManager) {
	}

	public void addParam(String name, int value) {
		mParams.put(name, String.valueOf(value));
	}

	public void sendLtvConversion(int cvId) {
		Log.d(TAG, "sendLtvConversion: " + cvId + " " + mParams);
	}
}
