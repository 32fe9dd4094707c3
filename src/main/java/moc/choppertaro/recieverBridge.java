/*
 * Bridge object whose @JavascriptInterface methods a WebView page calls into. It holds page state
 * in fields (notification ID, douhouId, page target, URL parameter, start mode and a free-form
 * string map) that script sets and later reads back, so these values last only as long as this
 * instance. Other methods read and write keys in the default SharedPreferences, query the local
 * chat database, start background tasks and register or unregister push notifications.
 * showDialogForReview uses the Activity stored by setActivity, so setActivity must run first.
 */
package moc.choppertaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moc.choppertaro.util.Logger;

import net.arnx.jsonic.JSON;

public class recieverBridge {

	public final String	START_MODE_FOR_NOTIFICATION	= "notification";                                // 通知バーから開いた時
	private Context		context;
	private Activity	activity;
	private int			douhouId;
	/**
	 * Stays -1 until setID is called.
	 */
	private int			IDFromNotifer;                                                                // notication manager
	                                                                                                   // could use this
	                                                                                                   // value
	private String								pageTarget;
	private String								urlParam;

	/**
	 * Key/value store for page script; getStringValue returns null for a key that was never set,
	 * and a second put for the same key replaces the first.
	 */
	private HashMap<String, String>				strings		= new HashMap<String, String>();                     // globaly
	                                                                                                               // var
	                                                                                                               // cash
	private String								startMode;                                                           // アプリの開始方法

	/**
	 * douhouId starts at 0 and startMode at null until their setters run.
	 */
	public recieverBridge(Context MyContext) {
		IDFromNotifer = -1;
		pageTarget = "";
		urlParam = "";
		context = MyContext;
	}

	@JavascriptInterface
	public void setID(int id)
	{
		IDFromNotifer = id;
	}

	@JavascriptInterface
	public int getID()
	{
		return IDFromNotifer;
	}

	@JavascriptInterface
	public void setDouhouId(int douhouId)
	{
		this.douhouId = douhouId;
	}

	@JavascriptInterface
	public int getDouhouId()
	{
		return douhouId;
	}

	@JavascriptInterface
	public void setPageTarget(String pageTarget)
	{
		this.pageTarget = pageTarget;
	}

	@JavascriptInterface
	public String getPageTarget()
	{
		return pageTarget;
	}

	@JavascriptInterface
	public void setUrlParam(String urlParam)
	{
		this.urlParam = urlParam;
	}

	@JavascriptInterface
	public String getUrlParam()
	{
		return urlParam;
	}

	@JavascriptInterface
	public void setStartMode(String startMode)
	{
		this.startMode = startMode;
	}

	@JavascriptInterface
	public String getStartMode()
	{
		return startMode;
	}

	@JavascriptInterface
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	@JavascriptInterface
	public Activity getActivity()
	{
		return activity;
	}

	@JavascriptInterface
	public String getIMEI()
	{
		TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyMgr.getDeviceId();
	}

	@JavascriptInterface
	public String getPackageName()
	{
		return context.getPackageName();
	}

	/**
	 * Builds a comma-separated list of installed package names, e.g. "a.b,c.d". Each name gets a
	 * trailing comma, and the last one is cut off afterwards. If the package manager throws, the
	 * names gathered so far are still returned; an empty list returns the initial empty string.
	 */
	@JavascriptInterface
	public String GetAllAppPackageName()
	{
		String packageList = "";
		StringBuilder tempList = new StringBuilder();
		try
		{
			final List<ApplicationInfo> list = context.getPackageManager().getInstalledApplications(0);
			for (final ApplicationInfo ai : list)
			{
				tempList.append(ai.packageName).append(",");
			}
		}
		catch (RuntimeException e)
		{
			Logger.d("recieverBridge", "getInstalledApp error");
		}
		if (tempList.length() > 0)
		{
			packageList = tempList.substring(0, tempList.length() - 1);
		}

		return packageList;
	}

	@JavascriptInterface
	public void setStringValue(String key, String value)
	{
		strings.put(key, value);

		return;
	}

	@JavascriptInterface
	public String getStringValue(String key)
	{
		return strings.get(key);
	}

	/**
	 * Starts the task and returns at once, without waiting for its result.
	 */
	@JavascriptInterface
	public void setChatSettings(String userID, String userQ)
	{
		getChatSettingsTask t = new getChatSettingsTask(context, userQ, userID, false);
		t.execute();
	}

	@JavascriptInterface
	public int getPreferenceValueForInt(String KEY, int defaultVal)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getInt(KEY, defaultVal);
	}

	@JavascriptInterface
	public String getPreferenceValueForString(String KEY, String defaultVal)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		return sharedPreferences.getString(KEY, defaultVal);
	}

	/**
	 * commit() writes synchronously, so a later read in this process sees the value.
	 */
	@JavascriptInterface
	public void setPreferenceAppState(int AppOperate)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("App_Operate", AppOperate);
		editor.commit();
	}

	@JavascriptInterface
	public void setPreferenceIsGetAdvForNextStart(int isGetAdvForNextStart)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("isGetAdvForNextStart", isGetAdvForNextStart);
		editor.commit();
	}

	@JavascriptInterface
	public int getPreferenceIsGetAdvForNextStart()
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("isGetAdvForNextStart", 0);
	}

	@JavascriptInterface
	public void setPreferenceUserName(String userName)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("myUserName", userName);
		editor.commit();
	}
	@JavascriptInterface
	public void setPreferenceUserSex(int sex)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("myUserSex", sex);
		editor.commit();
	}

	/**
	 * Writes the five keys that getAppSettings reads back.
	 */
	@JavascriptInterface
	public void setAppSettings(int icon, int manner, int vibration, int notifer, int alert_point)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("settings_icon", icon);
		editor.putInt("settings_manner", manner);
		editor.putInt("settings_vibration", vibration);
		editor.putInt("settings_notifer", notifer);
		editor.putInt("settings_alert_point", alert_point);
		editor.commit();
	}

	/**
	 * Each missing key falls back to an integer resource default. The map is returned as a JSON
	 * object string such as {"settings_icon":1,...}.
	 */
	@JavascriptInterface
	public String getAppSettings()
	{
		Map<String, Integer> map = new HashMap<String, Integer>();
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		map.put("settings_icon", sharedPreferences.getInt("settings_icon", context.getResources().getInteger(R.integer.default_value_by_icon_disp)));
		map.put("settings_manner", sharedPreferences.getInt("settings_manner", context.getResources().getInteger(R.integer.default_value_by_sound_config)));
		map.put("settings_vibration",
				sharedPreferences.getInt("settings_vibration", context.getResources().getInteger(R.integer.default_value_by_vib_config)));
		map.put("settings_notifer", sharedPreferences.getInt("settings_notifer", context.getResources().getInteger(R.integer.default_value_by_msg_notice)));
		map.put("settings_alert_point",
				sharedPreferences.getInt("settings_alert_point", context.getResources().getInteger(R.integer.default_value_by_point_exception)));
		return JSON.encode(map);
	}

	/**
	 * When PushType is non-zero and GCMReg is true, the answer is the per-target boolean in the
	 * "GCMReceive" preferences. Otherwise it counts chatlog rows for the target with Del=0.
	 */
	@JavascriptInterface
	public boolean checkExistChatData(String targetId)
	{
		boolean chatExist = false;
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (sharedPreferences.getInt("PushType", 0) != 0 && sharedPreferences.getBoolean("GCMReg", false))
		{

			SharedPreferences GcmPrefs = context.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE);

			chatExist = GcmPrefs.getBoolean(targetId, false);
		}
		else
		{
			chatOpenHelper helper = new chatOpenHelper(context, "chat.db", 1);
			SQLiteDatabase mDB = helper.getReadableDatabase();
			// A COUNT query always returns exactly one row, so moveToLast lands on it and
			// getInt(0) is the count.
			Cursor c = mDB.rawQuery("SELECT Count(DeviceChatID) FROM chatlog WHERE UserID=? AND Del=0", new String[] { targetId });
			c.moveToLast();

			if (c.getInt(0) > 0)
			{
				chatExist = true;
			}

			c.close();
			mDB.close();
		}

		return chatExist;
	}

	@JavascriptInterface
	public void deleteChatHistory(String userID, String Q, String targetId)
	{
		Utility.deleteChatHistory(context, Q, userID, targetId);
	}

	@JavascriptInterface
	public void showDialogForReview(final String userID, final String Q, final String reviewAlertID)
	{
		final Activity activity = this.activity;
		AlertDialog.Builder ad = new AlertDialog.Builder(activity).setPositiveButton(R.string.dialog_review_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				boolean result = Utility.addReviewPoint(activity, Q, userID, reviewAlertID);

				if (result)
				{

					// 前のダイアログを消す
					if (activity instanceof chatActivity)
					{
						((chatActivity) activity).closeDialog();
					}

					// ストアのアプリページへ飛びます
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					if (activity.getResources().getInteger(R.integer.appli_store) == 2)
					{
						uri = Uri.parse("amzn://apps/android?p=" + getPackageName());
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
			}
		}).setNegativeButton(R.string.dialog_review_no, null).setMessage(R.string.dialog_review_offer);
		ad.show();
	}

	/**
	 * A non-empty GCMStopDate clears the stored registration ID. Switching from 2 to 0
	 * unregisters, and switching from 0 to 2 resets GCMReg to false and clears the ID. Any other
	 * change only stores the new PushType. The commit happens before Regist, and Regist is called
	 * whenever PushType is 2, even when it did not change.
	 */
	@JavascriptInterface
	public void SetPushNotificationSettings(String UserQ, String UserID, int PushType, String GCMSenderID, String GCMStopDate)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		int OldPushType = sharedPreferences.getInt("PushType", 0);
		editor.putInt("PushType", PushType);
		Logger.d("GCMSET", PushType + ":" + GCMSenderID + ":" + OldPushType);
		GCMRegister Gcm = new GCMRegister(context, UserQ, UserID);

		if (!GCMStopDate.equals(""))
		{
			Gcm.storeRegistrationId("");
		}

		if (PushType != OldPushType)
		{
			if (PushType == 0 && OldPushType == 2)
			{
				Gcm.UnRegist();
			}
			else if (PushType == 2 && OldPushType == 0)
			{
				editor.putBoolean("GCMReg", false);
				Gcm.storeRegistrationId("");
			}
		}
		editor.commit();

		if (PushType == 2)
		{
			Gcm.Regist(GCMSenderID);
		}
	}

	/**
	 * True only when PushType is 2 and GCMReg is true; missing keys default to 0 and false.
	 */
	@JavascriptInterface
	public boolean GetUsedGCMonApp()
	{
		Boolean ret = false;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences.getInt("PushType", 0) == 2 && sharedPreferences.getBoolean("GCMReg", false))
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * Nothing is sent when the stored referrer is an empty string.
	 */
	@JavascriptInterface
	public void getInstallReferrer(String UserID, String UserQ)
	{

		String Referrer = MyReceiver.getInstallReferrerValue();
		if (!Referrer.equals(""))
		{
			Utility.RegistAdvAffiliate(context, UserQ, UserID, Referrer);
		}
	}
}
