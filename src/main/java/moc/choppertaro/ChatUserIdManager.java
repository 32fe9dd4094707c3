/*
 * Stores a user id and a status string in the private preferences file ichatPreference, apart from
 * the default preferences. Unset values read back as 99999999 and "none". Every write commits
 * synchronously. The two reset methods carry @JavascriptInterface, so they can be called from a
 * WebView's script.
 */
package moc.choppertaro;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * ユーザーIDを管理するクラス。
 *
 */
public class ChatUserIdManager {

	/** chatライブラリ保存先 */
	public static final String ICHAT_PREF_NAME = "ichatPreference";
	/** デフォルトユーザーＩＤ */
	public static final int DEF_ID_VALUE = 99999999;
	/** statusの値 */
	public final String NONE_VALUE = "none";
	/**
	 * Status values are instance fields, so callers need a manager object to read them.
	 */
	public final String FOREGROUND_VALUE = "foreground";
	public final String BACKGROUND_VALUE = "background";
	/** statusのKey */
	private static final String KEY_STATUS = "status";
	/** ユーザーIdのKey */
	private static final String KEY_USER_ID = "userId";

	private SharedPreferences pref;

	public ChatUserIdManager(Context context) {
		// The file is kept apart from the default preferences.
		pref = context.getSharedPreferences(ICHAT_PREF_NAME, Context.MODE_PRIVATE);
	}

	public void setUserId(int value) {
		SharedPreferences.Editor e = pref.edit();
		e.putInt(KEY_USER_ID, value);
		e.commit();
	}

	public int getUserId() {
		// An unset id and one reset by setDefaultUserId both read as DEF_ID_VALUE, so callers
		// cannot tell the two apart.
		return pref.getInt(KEY_USER_ID, DEF_ID_VALUE);
	}

	/**
	 * The annotation lets JavaScript call this when the object is added to a WebView with
	 * addJavascriptInterface.
	 */
	@JavascriptInterface
	public void setDefaultUserId() {
		SharedPreferences.Editor e = pref.edit();
		e.putInt(KEY_USER_ID, DEF_ID_VALUE);
		e.commit();
	}

	public void setStatus(String value) {
		SharedPreferences.Editor e = pref.edit();
		e.putString(KEY_STATUS, value);
		e.commit();
	}

	public String getStatus() {
		return pref.getString(KEY_STATUS, NONE_VALUE);
	}

	@JavascriptInterface
	public void resetStatus() {
		SharedPreferences.Editor e = pref.edit();
		e.putString(KEY_STATUS, NONE_VALUE);
		e.commit();
	}

}
