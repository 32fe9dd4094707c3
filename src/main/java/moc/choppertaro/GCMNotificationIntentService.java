/*
 * Handles GCM intents handed over by a wakeful receiver. Send-error and deleted types are only
 * logged. For the message type, the "message" extra is decoded as JSON into a list of messages.
 * When App_Operate is 1, each sender is flagged in the GCMReceive preferences, and a notification
 * is posted if push settings allow and that sender's chat is not in the foreground.
 */
package moc.choppertaro;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import moc.choppertaro.util.Logger;

import net.arnx.jsonic.JSON;

import receiver.Bean.MessageBean;
import receiver.Bean.MessageReceiveBean;

public class GCMNotificationIntentService extends IntentService {

	private static final String TAG = "GcmIntentService";

	public GCMNotificationIntentService() {
		super("GCMNorificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm =
		    GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
		    /*
		     * Filter messages based on message type; any other message
		     * types are ignored.
		     * */
		    if (GoogleCloudMessaging.
		            MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
		        Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
		    } else if (GoogleCloudMessaging.
		            MESSAGE_TYPE_DELETED.equals(messageType)) {
		    	Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());

		    } else if (GoogleCloudMessaging.
		            MESSAGE_TYPE_MESSAGE.equals(messageType)) {
		    	Log.d(TAG, "messageType: " + messageType + ",body:" + extras.toString());
		    	String message = extras.getString("message");
		    	if(message != null) {
		    		Log.d(TAG, message);
		    		onMessage(message);
		    	}
		    }
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	protected void onMessage(String messageJson) {

		MessageReceiveBean messageReceiveBean = null;
		try {
			Log.d(TAG, messageJson);
			messageReceiveBean = JSON.decode(messageJson, MessageReceiveBean.class);
		} catch (Exception e) {
			// Malformed JSON is dropped with no notification and no preference change.
			return;
		}

		Context  AppContext = getApplicationContext();
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContext);
		// The default of 1 means messages are processed when the key was never written.
		int app_operate = mSharedPreferences.getInt("App_Operate", 1);

		if(app_operate == 1){
			SharedPreferences GcmPrefs = AppContext.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = GcmPrefs.edit();

			for (MessageBean msgBean: messageReceiveBean.getMessages()) {
					// The sender is flagged before the notification checks, so the flag stays set
					// even when notifications are off.
					editor.putBoolean(msgBean.getSendUserId(), true);
					// All three must hold: PushType is 2, GCMReg is true, and settings_notifer is
					// nonzero, defaulting to the resource value.
					if(mSharedPreferences.getInt("PushType",0) == 2
						&& mSharedPreferences.getBoolean("GCMReg", false)
						&& mSharedPreferences.getInt("settings_notifer", getResources().getInteger(R.integer.default_value_by_msg_notice)) != 0){
						Logger.d(TAG, "setnotification");

					ChatUserIdManager chatUserIdManager = new ChatUserIdManager(AppContext);
					// For example, with stored user id 42, sender "42" and status "foreground",
					// the flag is removed and no notification is posted.
					if(chatUserIdManager.getUserId() == Integer.parseInt(msgBean.getSendUserId())
						&& chatUserIdManager.FOREGROUND_VALUE.equals(chatUserIdManager.getStatus())){
						//対象のユーザIDのメッセージのみのみを取り出し、
						//アプリがフォアグランドから起動されているのでこのメッセージは、GCMで通知する必要はない。
						editor.remove(msgBean.getSendUserId());
						continue;
					}
					AppNotification Notificate =  new AppNotification(AppContext);

					// Sound and vibration settings fall back to resource defaults when unset.
					Notificate.notificationMessage(msgBean, mSharedPreferences.getInt("settings_manner", getResources().getInteger(R.integer.default_value_by_sound_config)),
											mSharedPreferences.getInt("settings_vibration", getResources().getInteger(R.integer.default_value_by_vib_config)));
				}
			}
			// Writes all flag changes for the batch at once, asynchronously.
			editor.apply();
		}
	}

}
