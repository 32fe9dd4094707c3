/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, not served
 * here), part of the push-service stand-in. Only the member the app calls: the stand-in push
 * service is always there, so the check answers 0 (success).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
