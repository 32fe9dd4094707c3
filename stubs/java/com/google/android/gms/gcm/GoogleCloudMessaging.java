/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (the Google push service, not served
 * here). Only the members the app calls. No network: register() makes a registration id from the
 * sender id and an id kept for this instance; pushes are RECEIVE broadcasts sent on this device.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance;

	private final String mDeviceId = UUID.randomUUID().toString();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	/** 送信者IDとこの端末のIDから登録IDを作る */
	public String register(String... senderIds) throws IOException {
		return senderIds[0] + ":" + mDeviceId;
	}

	/** プッシュのIntentの種類（message_type が無ければ通常のメッセージ） */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
