/*
 * Stand-in for jp.appAdForce.android.AdManager (the AppAdForce ad SDK, not served here). Only the
 * members the app calls. sendConversion() logs the url and requests it once with a plain HTTP GET in
 * a background thread, so the backend stand-in records the thanks page.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class AdManager {
	private static final String TAG = "AdManager";

	public AdManager(Context context) {
	}

	public void sendConversion(final String url) {
		Log.d(TAG, "sendConversion: " + url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					Log.d(TAG, "sendConversion: " + con.getResponseCode() + " " + url);
					con.disconnect();
				} catch (Exception e) {
					Log.d(TAG, "sendConversion failed: " + e);
				}
			}
		}).start();
	}

	/** jp.co.galterix.android.b.a が呼ぶだけ（このスタンドインでは何も持たない） */
	public jp.co.galterix.android.c a() {
		return null;
	}
}
