/*
 * Loads chat and account settings in the background, stores them in the default SharedPreferences,
 * refreshes the chat skin images on external storage, then reacts on the UI thread. doInBackground
 * runs its steps in a fixed order. First the getAppActivitySettings request fills the preferences
 * and builds the ready-made confirm messages. Then the skin files are downloaded when needed.
 * Last, the init request sets the maintenance, update, stop-user, credit and app-routing flags. A
 * failed request or parse only clears mIsOK, so the later steps still run. onPostExecute reads
 * those flags and preferences to pick one branch of redirect or dialog, and on the chat screen
 * applies the downloaded images to the views passed to the long constructor.
 */
package moc.choppertaro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import moc.choppertaro.util.Callback;
import moc.choppertaro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs once per instance through execute(). The constructor used decides whether onPostExecute
 * touches chat views: the short one leaves mIsChatActivity false and the callback null, so only
 * the progress and error dialogs apply.
 */
public class getChatSettingsTask extends AsyncTask<Void, Integer, Boolean> {
	private String Tag = "getChatSettingsTask";
	private Context mContext;
	private ProgressDialog mDialog = null;
	/**
	 * Set in onPreExecute only when a progress dialog was shown. onPostExecute uses it to dismiss
	 * that dialog and to decide whether a failure alert is shown.
	 */
	private boolean mIsShowDialog = false;
	/**
	 * Starts true and is cleared by any failed request or parse in doInBackground; nothing in this
	 * class sets it back to true.
	 */
	private boolean mIsOK = true;
	/**
	 * True only if the skin download step ran and none of its downloads threw IOException; it
	 * gates the layout step in onPostExecute.
	 */
	private boolean mIsFileDownloaded = false;
	private String DialogTitle;
	private String DialogMsg;
	private String mQ;
	private boolean mIsChatActivity = false;
	private String mUserID;
	private String mTargetUserID;
	private String mTargetUserName;
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;
	private LinearLayout mLinerHeader;
	private LinearLayout mLinerFooter;
	private TextView mChatHeader;
	private Button mBtnReturn;
	private Button mOption;
	private Button mBtnSend;
	private Button mBtnImgSend;
	private Button mBtnMoveLeft;
	private Button mBtnMoveCenter;
	private Button mBtnMoveRight;
	private ListView mScrollView;
	/**
	 * Captured at construction; the layout step builds every skin path from it plus the
	 * storage_path string, the same base that doInBackground writes to.
	 */
	private File mExternalPath = Environment.getExternalStorageDirectory();
	/**
	 * Read from preferences only by the short constructor. onPostExecute just logs it, while
	 * doInBackground reads the preference directly.
	 */
	private boolean mIsCompletedDownloadOfChatImg = false;
	/**
	 * This flag and the ones below are filled from the init response in doInBackground and read in
	 * onPostExecute; all start false, so a failed init call leaves them off.
	 */
	private boolean isNeedUpdate = false;
	private String mDLUrl = "";
	private boolean isStopUser = false;
	private boolean isCreditContinueRedirect = false;
	private boolean isAppOperate = false;
	private boolean isMoveOtherApp = false;
	private boolean isMaintenance = false;
	/**
	 * Non-null only with the long constructor. It also decides whether Sum_Settle_Count is stored
	 * and whether onPostExecute reports the mvoeApp result.
	 */
	private Callback mChatActivityCallback;
	/**
	 * Created in both constructors; doInBackground asks it for the comma-joined list of installed
	 * package names.
	 */
	public recieverBridge recieverBridge;

	// コンストラクタ
	public getChatSettingsTask(Context context, String Q, String UserID,
			Boolean needDialog) {
		// Form used outside the chat screen. No views or callback are set, mIsChatActivity stays
		// false, and the target id and name are empty strings, so targetid is sent empty and each
		// {TargetName} placeholder is replaced by nothing.
		Logger.d(Tag, "init");
		mContext = context;
		mQ = Q;
		mUserID = UserID;

		// プリファレンス取得
		mPreference = PreferenceManager.getDefaultSharedPreferences(context);
		// This one editor is shared by every write in the task, so values put before a commit stay
		// pending until the next commit call.
		mPreferenceEditor = mPreference.edit();
		mIsCompletedDownloadOfChatImg = mPreference.getBoolean("completedDownloadOfChatImg",false);
        mTargetUserID = "";
        mTargetUserName = "";
        //プラグイン起動処理
        recieverBridge = new recieverBridge(context);
	}

	// コンストラクタ
	public getChatSettingsTask(Context context, String Q, String UserID,
			Boolean needDialog, Boolean isChatActivity,
			LinearLayout LinerHeader, TextView ChatHeader,
			LinearLayout LinerFooter, Button BtnReturn, Button BtnOption,
			Button BtnSend, Button BtnImgSend,
			Button BtnLeft, Button BtnCenter, Button BtnRight,
			ListView ScrollView, String targetUserID, String targetUserName,
			Callback callback) {
		// Chat screen form. It keeps the header, footer, buttons and list view so onPostExecute
		// can restyle them, plus the target user whose id is sent as targetid and whose name fills
		// the message templates.
		Logger.d(Tag, "init");
		mContext = context;
		mQ = Q;
		mUserID = UserID;

		// プリファレンス取得
		mPreference = PreferenceManager.getDefaultSharedPreferences(context);
		mPreferenceEditor = mPreference.edit();

		// チャットページ用
		mIsChatActivity = isChatActivity;
		mLinerHeader = LinerHeader;
		mLinerFooter = LinerFooter;
		mChatHeader = ChatHeader;
		mBtnReturn = BtnReturn;
		mOption = BtnOption;
		mBtnSend = BtnSend;
		mBtnImgSend = BtnImgSend;
		mBtnMoveLeft = BtnLeft;
		mBtnMoveCenter = BtnCenter;
		mBtnMoveRight = BtnRight;
		mScrollView = ScrollView;
		mTargetUserID = targetUserID;
		mTargetUserName = targetUserName;
		mChatActivityCallback = callback;
        //プラグイン起動処理
        recieverBridge = new recieverBridge(context);
	}

	/** 進捗ダイアログの表示 **/
	protected void onPreExecute() {
		Logger.d(Tag, "onPreExecute");
		// Both title and message must be set before execute(); otherwise no dialog is shown and
		// mIsShowDialog stays false.
		if ((DialogTitle != null) && (DialogMsg != null)) {
			mIsShowDialog = true;
			Logger.d(Tag, "mIsShowDialog=" + mIsShowDialog);
			mDialog = new ProgressDialog(mContext);
			mDialog.setIndeterminate(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setTitle(DialogTitle);
			mDialog.setMessage(DialogMsg);
			mDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... prms) {
		// Returns true whenever it returns. Success or failure reaches onPostExecute only through
		// mIsOK and the flag fields, and each step continues after an earlier failure.
		Logger.d(Tag, "doInBackground");
		HttpURLConnection con = null;

		// チャット設定読み込み処理(API)
		Uri.Builder uriBuilder = new Uri.Builder();
		// Settings request for mode getAppActivitySettings, built with Uri.Builder so each query
		// value is percent-encoded.
		uriBuilder.scheme("https");
		uriBuilder.authority(mContext.getString(R.string.domain));
		uriBuilder.path("/app_gateway.php");
		uriBuilder.appendQueryParameter("filename", "api_gateway");
		uriBuilder.appendQueryParameter("mode", "getAppActivitySettings");
		uriBuilder.appendQueryParameter("Q", mQ);
		uriBuilder.appendQueryParameter("id", mUserID);
		uriBuilder.appendQueryParameter("targetid", mTargetUserID);
		uriBuilder.appendQueryParameter("design_id",
				mContext.getString(R.integer.design_id));
		uriBuilder.appendQueryParameter("app_id",
				mContext.getString(R.integer.app_id));

		String uri = uriBuilder.toString();
		String json = null;
		try {
			URL url = new URL(uri);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// Five-second connect and read timeouts bound how long the background thread can wait;
			// a timeout throws and is handled like any other failure below.
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.connect();
			int responseCode = con.getResponseCode();
			// Any status other than 200 is turned into an exception, so it takes the same failure
			// path as a network error.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Exception();
			}

			// 結果の取得
			BufferedInputStream bis = new BufferedInputStream(
					con.getInputStream());
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int length = 0;
			// Reads the body in 1024-byte chunks until end of stream. Only the bytes actually read
			// are copied, so a short final chunk of 300 bytes adds exactly 300.
			while ((length = bis.read(buff)) != -1) {
				if (length > 0) {
					bao.write(buff, 0, length);
				}
			}
			// Decoded with the platform default charset, which is UTF-8 on Android.
			json = new String(bao.toByteArray());

		} catch (Exception e) {
			// json stays null here, so the parse below fails and lands in one of its catch blocks;
			// the finally block still disconnects.
			mIsOK = false;

		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		// Assumed changed until the server's LastModify matches the stored SettingLastModify; this
		// feeds the decision to download the skin images again.
		boolean isUpdated = true;
		try {

			// JSON文字列をJSONObjectに変換
			JSONObject rootObject = new JSONObject(json);

			// dataオブジェクト取得
			JSONObject bodyObject = rootObject.getJSONObject("data");

			// 利用データをpreferenceへ登録する
			mPreferenceEditor.putInt("KakinMode",
					bodyObject.getInt("KakinMode"));
			mPreferenceEditor.putString("KakinTime",
					bodyObject.getString("KakinTime"));
			mPreferenceEditor.putInt("KakinType",
					bodyObject.getInt("KakinType"));
			mPreferenceEditor.putInt("KakinPoint",
					bodyObject.getInt("KakinPoint"));
			mPreferenceEditor.putInt("KakinRandomPoint",
					bodyObject.getInt("KakinRandomPoint"));
			mPreferenceEditor.putInt("KakinStringPoint",
					bodyObject.getInt("KakinStringPoint"));
			mPreferenceEditor.putInt("KakinSendChatImagePoint",
					bodyObject.getInt("KakinSendChatImagePoint"));
			mPreferenceEditor.putInt("KakinViewChatImagePoint",
					bodyObject.getInt("KakinViewChatImagePoint"));

			mPreferenceEditor.putString("myUserName",
					bodyObject.getString("myUserName"));

			mPreferenceEditor.putString("RegExp_Kakin",
					bodyObject.getString("RegExp_Kakin"));

			// カラーの登録
			mPreferenceEditor.putString("Color_Background_Header",
					bodyObject.getString("Color_Background_Header"));
			mPreferenceEditor.putString("Color_Font_Header",
					bodyObject.getString("Color_Font_Header"));
			mPreferenceEditor.putString("Color_Background_Body",
					bodyObject.getString("Color_Background_Body"));
			mPreferenceEditor.putString("Color_Background_Footer",
					bodyObject.getString("Color_Background_Footer"));
			mPreferenceEditor.putString("Color_Chat_UserName",
					bodyObject.getString("Color_Chat_UserName"));
			mPreferenceEditor.putString("Color_Chat_Msg",
					bodyObject.getString("Color_Chat_Msg"));
			mPreferenceEditor.putString("Color_Chat_Date",
					bodyObject.getString("Color_Chat_Date"));

			// フォントサイズの登録
			mPreferenceEditor.putInt("Size_Chat_UserName",
					bodyObject.getInt("Size_Chat_UserName"));
			mPreferenceEditor.putInt("Size_Chat_Body",
					bodyObject.getInt("Size_Chat_Body"));
			mPreferenceEditor.putInt("Size_Chat_Date",
					bodyObject.getInt("Size_Chat_Date"));
			mPreferenceEditor.putInt("ImgSize_Chat_Height",
					bodyObject.getInt("ImgSize_Chat_Height"));
			mPreferenceEditor.putInt("ImgSize_Chat_Width",
					bodyObject.getInt("ImgSize_Chat_Width"));

			// 相手のフレンド・ブロック
			mPreferenceEditor.putInt("TargetUser_Friend",
					bodyObject.getInt("TargetUser_Friend"));
			mPreferenceEditor.putInt("TargetUser_Block",
					bodyObject.getInt("TargetUser_Block"));
			mPreferenceEditor.putString("TargetUser_Comment",
					bodyObject.getString("TargetUser_Comment"));
			mPreferenceEditor.putString("TargetUser_ProfileData",
					bodyObject.getString("TargetUser_ProfileData"));

			// 消すかどうか
			mPreferenceEditor.putInt("Chat_Delete_Mode",
					bodyObject.getInt("Chat_Delete_Mode"));

			// サムネイルイメージサイズ
			mPreferenceEditor.putInt("ThumbnailImageMaxWidth",
					bodyObject.getInt("ThumbnailImageMaxWidth"));
			mPreferenceEditor.putInt("ThumbnailImageMaxHeight",
					bodyObject.getInt("ThumbnailImageMaxHeight"));
			mPreferenceEditor.putInt("UploadImageWidth",
					bodyObject.getInt("UploadImageWidth"));

			mPreferenceEditor.putInt("PriorTiming",
					bodyObject.getInt("PriorTiming"));
			mPreferenceEditor.putInt("ChatMaxLength",
					bodyObject.getInt("ChatMaxLength"));
			mPreferenceEditor.putBoolean("isSettleContinue",
					bodyObject.getBoolean("isSettleContinue"));

			mPreferenceEditor.putInt("UseSameSexControl",
					bodyObject.getInt("UseSameSexControl"));

			mPreferenceEditor.putString("ChatMovePage_Left",
					bodyObject.getString("ChatMovePage_Left"));
			mPreferenceEditor.putString("ChatMovePage_Center",
					bodyObject.getString("ChatMovePage_Center"));
			mPreferenceEditor.putString("ChatMovePage_Right",
					bodyObject.getString("ChatMovePage_Right"));
			mPreferenceEditor.putString("ChatOption_View",
					bodyObject.getString("ChatOption_View"));

			// Sum_Settle_Count is read and stored only when a callback was given, so without one a
			// response lacking this field does not fail the parse.
			if (mChatActivityCallback != null) {
				mPreferenceEditor.putInt("Sum_Settle_Count",
						bodyObject.getInt("Sum_Settle_Count"));
			}

			Logger.d(Tag,
					"Last Mod   "
							+ mPreference.getString("SettingLastModify", "")
							+ "/" + bodyObject.getString("LastModify"));
			// Equal strings on both sides mean the settings did not change since the last full
			// parse, which lets the image download be skipped when the files are also complete.
			if (mPreference.getString("SettingLastModify", "").equals(
					bodyObject.getString("LastModify"))) {
				isUpdated = false;
			}
			// This commit has to come before the message step. The templates below read KakinMode,
			// the point values and KakinTime back through mPreference, which shows only committed
			// values.
			mPreferenceEditor.commit();

			// メッセージ表示文字列の調整
			if ((mPreference.getInt("KakinMode", 2) == 1)
					|| (mPreference.getInt("KakinMode", 2) == 3)) {
				// KakinMode 1 or 3 selects the time template; a missing value defaults to 2 and
				// selects the other branch. With KakinPoint 50, every {Point} becomes 50 and
				// {Time} becomes the stored KakinTime text.
				mPreferenceEditor
						.putString(
								"KakinMsg",
								mContext.getString(R.string.chat_confirm_kakin_mode_Time)
										.replaceAll(
												"\\{Time\\}",
												mPreference
														.getString(
																"KakinTime",
																""))
										.replaceAll(
												"\\{Point\\}",
												new Integer(
														mPreference
																.getInt(
																		"KakinPoint",
																		0)).toString()));
			} else {
				// Other modes store two messages: this one with {Point} and {TargetName}, and the
				// random one below. quoteReplacement keeps any $ or backslash in the target name
				// literal instead of being read as a group reference.
				mPreferenceEditor
						.putString(
								"KakinMsg",
								mContext.getString(R.string.chat_confirm_kakin_mode_Msg)
										.replaceAll(
												"\\{Point\\}",
												new Integer(
														mPreference
																.getInt(
																		"KakinPoint",
																		0)).toString())
										.replaceAll("\\{TargetName\\}",
												Matcher.quoteReplacement(mTargetUserName)));
				mPreferenceEditor
						.putString(
								"RandomKakinMsg",
								mContext.getString(R.string.chat_confirm_kakin_mode_random_Msg)
										.replaceAll(
												"\\{Point\\}",
												new Integer(
														mPreference
																.getInt(
																		"KakinRandomPoint",
																		0))
														.toString()));
			}
			// KakinStringMsg is written only when KakinType is 1; otherwise a value stored by an
			// earlier run stays unchanged.
			if (mPreference.getInt("KakinType", 0) == 1) {
				mPreferenceEditor
						.putString(
								"KakinStringMsg",
								mContext.getString(R.string.chat_confirm_kakin_string)
										.replaceAll(
												"\\{Point\\}",
												new Integer(
														mPreference
																.getInt(
																		"KakinStringPoint",
																		0))
														.toString()));
			}
			// The image send and view messages are rebuilt on every parse that gets this far,
			// whatever the mode.
			mPreferenceEditor
					.putString(
							"KakinSendImageMsg",
							mContext.getString(R.string.chat_confirm_send_image)
									.replaceAll(
											"\\{Point\\}",
											new Integer(
													mPreference
															.getInt(
																	"KakinSendChatImagePoint",
																	0))
													.toString())
									.replaceAll("\\{TargetName\\}",
											Matcher.quoteReplacement(mTargetUserName)));
			mPreferenceEditor
					.putString(
							"KakinViewImageMsg",
							mContext.getString(R.string.chat_confirm_view_image)
									.replaceAll(
											"\\{Point\\}",
											new Integer(
													mPreference
															.getInt(
																	"KakinViewChatImagePoint",
																	0))
													.toString()));

			// A limit of 0 or less writes no message, so, as with KakinStringMsg, a value stored
			// by an earlier run is kept.
			if (bodyObject.getInt("ChatLimitLength") > 0) {
				mPreferenceEditor
						.putString(
								"ChatLimitLengthMsg",
								mContext.getString(R.string.chat_confirm_713)
										.replaceAll(
												"\\{Length\\}",
												String.valueOf(bodyObject
														.getInt("ChatLimitLength"))));
			}
			if (bodyObject.getInt("ChatLimitCount") > 0) {
				mPreferenceEditor
						.putString(
								"ChatLimitCountMsg",
								mContext.getString(R.string.chat_confirm_714)
										.replaceAll(
												"\\{Count\\}",
												String.valueOf(bodyObject
														.getInt("ChatLimitCount"))));
			}
			if (bodyObject.getInt("RandomChatLimitCount") > 0) {
				mPreferenceEditor
						.putString(
								"RandomChatLimitCountMsg",
								mContext.getString(R.string.chat_confirm_716)
										.replaceAll(
												"\\{Count\\}",
												String.valueOf(bodyObject
														.getInt("RandomChatLimitCount"))));
			}

			// 最終更新日付保存
			mPreferenceEditor.putString("SettingLastModify",
					bodyObject.getString("LastModify"));
			// SettingLastModify is saved only after every field and message above succeeded. If
			// the parse fails partway, the old value stays, so a server change that failed to
			// apply is still detected as new on the next run.
			mPreferenceEditor.commit();

		} catch (NullPointerException e) {
			// Either catch only clears mIsOK and logs; values already committed above stay in the
			// preferences.
			mIsOK = false;
			Logger.d(Tag, "settngs NullPointerException:" + e.getMessage());

		} catch (JSONException e) {
			mIsOK = false;
			Logger.d(Tag, "settngs JSONException:" + e.getMessage());
		}

		// 必要な画像があるかのチェック
		String Path = "";
		// Skin files live at the external storage root plus storage_path, with no extension;
		// onPostExecute uses the same base when applying them.
		File externalPath = Environment.getExternalStorageDirectory();
		Path = externalPath.getAbsolutePath() + mContext.getString(R.string.storage_path);

		boolean isExistFile = true;
		try {
			// Opening and closing the default thumbnail is the only presence check made for the
			// image set.
			new FileInputStream(new File(Path + "ThumbnailDefaultImage")).close();

		} catch (FileNotFoundException e) {
			// A missing thumbnail forces a download; an IOException from close leaves isExistFile
			// true.
			isExistFile = false;
		} catch (IOException e) {
		}

		// 画像のDL処理
		if ((mPreference.getBoolean("completedDownloadOfChatImg", false) == false)
				|| (isUpdated == true) || (isExistFile == false)) {
			// Download happens when the last run did not finish the set, when settings changed, or
			// when the thumbnail is missing. An unchanged LastModify with a completed set and the
			// thumbnail present skips it.
			Logger.d(Tag, "DL Files");

			// Maps each remote PNG URL to its local path; HashMap iteration order is unspecified,
			// so the files are fetched in no fixed order.
			HashMap<String, String> fileList = new HashMap<String, String>();
			String sDesignID = String.valueOf(mContext.getResources()
					.getInteger(R.integer.design_id));

			// 画像ダウンロード処理
			String sImageDLuri = "http://"
					+ mContext.getString(R.string.domain)
					+ "/site_img/appli_chat/" + sDesignID + "/android";
			fileList.put(sImageDLuri + "/Background_Header.png", Path
					+ "Background_Header");
			fileList.put(sImageDLuri + "/Background_Footer.png", Path
					+ "Background_Footer");
			fileList.put(sImageDLuri + "/Background_Body.png", Path
					+ "Background_Body");
			fileList.put(sImageDLuri + "/Btn_Back.png", Path + "Btn_Back");
			fileList.put(sImageDLuri + "/Btn_Option.png", Path
					+ "Btn_Option");
			fileList.put(sImageDLuri + "/Btn_Send.png", Path + "Btn_Send");
			fileList.put(sImageDLuri + "/Btn_SelectImage.png", Path
					+ "Btn_SelectImage");
			fileList.put(sImageDLuri + "/Btn_Back_Viewer.png", Path
					+ "Btn_Back_Viewer");
			fileList.put(sImageDLuri + "/Btn_Report.png", Path
					+ "Btn_Report");
			fileList.put(sImageDLuri + "/ThumbnailDefaultImage.png", Path
					+ "ThumbnailDefaultImage");

			fileList.put(sImageDLuri + "/Btn_Move_Left.png", Path
					+ "Btn_Move_Left");
			fileList.put(sImageDLuri + "/Btn_Move_Center.png", Path
					+ "Btn_Move_Center");
			fileList.put(sImageDLuri + "/Btn_Move_Right.png", Path
					+ "Btn_Move_Right");

			fileList.put(sImageDLuri + "/Btn_Send_Randomchat.png", Path
					+ "Btn_Send_Randomchat");
			fileList.put(sImageDLuri + "/Background_Body_Randomchat.png",
					Path + "Background_Body_Randomchat");

			// Assumed successful until a download throws IOException.
			mIsFileDownloaded = true;
			Boolean tempIsFileLoaded = true;
			for (Map.Entry<String, String> e : fileList.entrySet()) {
				try {
					// The third argument is true for every file. A false return deletes whatever
					// exists at the target path, so no file from that attempt remains there.
					tempIsFileLoaded = Utility.FileDownload(e.getKey(),
							e.getValue(), true);
					if (!tempIsFileLoaded) {
						File deleteFile = new File(e.getValue());
						if (deleteFile.exists()) {
							deleteFile.delete();
						}
					}
				} catch (IOException e1) {
					// Only this path marks the set incomplete, because a download that returns
					// false leaves mIsFileDownloaded true. The loop goes on with the remaining
					// files either way.
					mIsFileDownloaded = false;
				}
			}
			// Storing the flag makes the next run fetch the whole set again when this one hit an
			// IOException.
			mPreferenceEditor.putBoolean("completedDownloadOfChatImg", mIsFileDownloaded);
			mPreferenceEditor.commit();
		}

        //初期化処理(API)
        Uri.Builder initUriBuilder = new Uri.Builder();
        // Second request, sent even after earlier failures. It reuses the con variable and adds
        // os, package and, when available, appver.
        initUriBuilder.scheme("https");
        initUriBuilder.authority(mContext.getString(R.string.domain));
        initUriBuilder.path("/app_gateway.php");
        initUriBuilder.appendQueryParameter("filename","api_alt_gateway");
        initUriBuilder.appendQueryParameter("mode","init");
        initUriBuilder.appendQueryParameter("Q", mQ);
        initUriBuilder.appendQueryParameter("id", mUserID);
        initUriBuilder.appendQueryParameter("os", "1");
        initUriBuilder.appendQueryParameter("package", mContext.getPackageName());
        initUriBuilder.appendQueryParameter("design_id", mContext.getString(R.integer.design_id));
        initUriBuilder.appendQueryParameter("app_id", mContext.getString(R.integer.app_id));

        try {
            // If the package info lookup fails, appver is left out of the query.
            initUriBuilder.appendQueryParameter("appver",mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String initUri = initUriBuilder.toString();

        String initJson = null;
        try {
        	// Same timeouts, status check and chunked read as the settings request; a failure
        	// leaves initJson null and clears mIsOK.
        	URL initUrl = new URL(initUri);
        	con = (HttpURLConnection) initUrl.openConnection();
        	con.setRequestMethod("GET");
        	con.setConnectTimeout(5000);
        	con.setReadTimeout(5000);
        	con.connect();
        	int responseCode = con.getResponseCode();
        	if(responseCode != HttpURLConnection.HTTP_OK){
        		throw new Exception();
        	}

        	//結果の取得
        	BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
        	ByteArrayOutputStream bao = new ByteArrayOutputStream();
        	byte[] buff = new byte[1024];
        	int length = 0;
        	while ((length = bis.read(buff)) != -1) {
        		if (length > 0) {
        			bao.write(buff, 0, length);
        		}
        	}
        	initJson = new String(bao.toByteArray());
        } catch (Exception e) {
        	mIsOK = false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        try{
            //JSON文字列をJSONObjectに変換
            JSONObject rootObject = new JSONObject(initJson);
            //dataオブジェクト取得
            JSONObject bodyObject = rootObject.getJSONObject("data");
            // CheckApp is read first, so a response lacking it fails before any flag below is set.
            JSONArray checkApp = bodyObject.getJSONArray("CheckApp");
            //自アプリ稼働チェック
            Logger.d(Tag,"AppOperating::"+bodyObject.getBoolean("AppOperating"));
            if(bodyObject.getBoolean("AppOperating")){
            	isAppOperate = true;
            }
            //インストール済みアプリのパッケージ名取得
            String tempAllPackageName = recieverBridge.GetAllAppPackageName();
            if(!"".equals(tempAllPackageName)){
            	// 端末にインストールされているアプリのパッケージ名を,で連結された状態で返す
        		String[] allPackageName = tempAllPackageName.split(",");
                //他アプリ起動チェック
        		if(checkApp.length()>0){
            		// The outer loop walks the CheckApp entries in order and the inner loop
            		// compares each installed package; the first entry whose Package is installed
            		// wins. For entries A and B with only B installed, PriorID becomes B's
            		// AppUniqueID.
            		int n = checkApp.length();
                    for(int i=0; i <n; i++) {
                    	JSONObject tempAppData = checkApp.getJSONObject(i);
                    	int m = allPackageName.length;
                    	for(int j = 0;j < m; j++){
                    		if(allPackageName[j].equals(tempAppData.getString("Package")) ){

                    			isMoveOtherApp = true;
    			        		// PriorID is only put here; one of the commits after the routing
    			        		// decision stores it.
    			        		mPreferenceEditor.putString("PriorID", tempAppData.getString("AppUniqueID"));
    			        		// This break leaves only the inner loop; the isMoveOtherApp check
    			        		// below then ends the outer one.
    			        		break;
                    		}
                    	}
                    	if(isMoveOtherApp){
                    		break;
                    	}
                    }
            	}
            }
            //アプリ起動処理
            mPreferenceEditor.putInt("MoveApp",0);
            // App_Operate is 1 only when the server reports the app as operating and no CheckApp
            // package is installed. Otherwise it is 0, and MoveApp becomes 1 when PriorTiming is
            // 0; with PriorTiming 1, the redirect in onPostExecute handles the move instead.
            if(!isMoveOtherApp && isAppOperate){
    	        mPreferenceEditor.putInt("App_Operate",1);
    	        mPreferenceEditor.commit();
            }else{
    	        mPreferenceEditor.putInt("App_Operate",0);
        		if(mPreference.getInt("PriorTiming", 0)==0){
        			mPreferenceEditor.putInt("MoveApp",1);
        		}
    	        mPreferenceEditor.commit();
            }
            //メンテナンス有無
            if(bodyObject.getBoolean("IsMaintenance") ){
            	//メンテナンス中
            	isMaintenance = true;
            }
            //アップデート確認
            if(bodyObject.getBoolean("needUpDate") ){
            	//アップデートが必要
            	isNeedUpdate = true;
            	// DLUrl is read only when an update is needed; otherwise mDLUrl stays empty and
            	// the update dialog uses the fixed download page.
            	mDLUrl = bodyObject.getString("DLUrl");
            }
            //年齢認証状況
            if(bodyObject.getInt("certify_age") != 0){
            	// Any nonzero certify_age counts as certified. The value is committed at once
            	// because onPostExecute reads it back from preferences.
            	mPreferenceEditor.putBoolean("isAgeCertify",true);
            	mPreferenceEditor.commit();
            }else{
            	mPreferenceEditor.putBoolean("isAgeCertify",false);
            	mPreferenceEditor.commit();
            }
            //クレジットエラーからの復帰チェック
            if(bodyObject.getBoolean("CreditContinueRedirect")){
            	//クレジットエラーから復旧
            	isCreditContinueRedirect = true;
            }
            // Only the exact usertype value stop sets isStopUser.
            if ("stop".equals(bodyObject.getString("usertype"))) {
                // 停止ユーザー
            	isStopUser = true;
            }
        }catch (NullPointerException e){
            // A failed init request or a missing field stops the flag checks at that point; flags
            // set before the failure keep their values.
            mIsOK = false;
			Logger.d(Tag, "settngs NullPointerException:" + e.getMessage());

        } catch (JSONException e) {
            mIsOK = false;
			Logger.d(Tag, "settngs JSONException:" + e.getMessage());
        }

        // The returned value carries no outcome; onPostExecute relies on the fields instead.
        return true;
	}

	/** 表示中のダイアログを非表示にする **/
	protected void onPostExecute(Boolean result) {

		try {
			// The callback runs before any redirect below. It gets mvoeApp as a string under the
			// same test as the PriorTiming redirect, but without requiring mIsChatActivity.
			if (mChatActivityCallback != null) {
				HashMap<String, Object> resultMap = new HashMap<String, Object>();
				if((isMoveOtherApp || !isAppOperate) && (mPreference.getInt(
						"PriorTiming", 0) == 1)){
					resultMap.put("mvoeApp", "true");
				} else{
					resultMap.put("mvoeApp", "false");
				}
				// Any exception from the callback is caught and printed, so the redirect and
				// dialog handling still runs.
				mChatActivityCallback.callbackTask(0, 0, resultMap);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Logger.d(Tag, "onPostExecute");
		Logger.d(Tag, "isDialog=" + mIsShowDialog);
		Logger.d(Tag, "isMaintenance" +  isMaintenance);
		Logger.d(Tag, "isNeedUpdate=" + isNeedUpdate);
		Logger.d(Tag, "isStopUser=" + isStopUser);
		Logger.d(Tag, "isAppOperate=" + isAppOperate);
		Logger.d(Tag, "isMoveOtherApp=" + isMoveOtherApp);

		// 最初にメンテナンスの場合
		if (mIsChatActivity && isMaintenance) {
			// Maintenance has the highest priority. Each later branch runs only if every earlier
			// one did not match, so a stopped user during maintenance gets only the maintenance
			// page.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Intent intent = new Intent();
			// Each redirect starts the package's App activity by class name, with a pageTarget
			// extra in some branches.
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
			intent.putExtra("pageTarget", "apl_maintenance");
			mContext.startActivity(intent);
		} else if(mIsChatActivity && (mPreference.getInt("PriorTiming",0) == 1) && (isMoveOtherApp ||
				 !isAppOperate)){
			// Same test as mvoeApp: PriorTiming 1, and either a listed app is installed or the app
			// is not operating. This redirect carries no pageTarget.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
			mContext.startActivity(intent);
		// アプリアップデート確認
		} else if (mIsChatActivity && isNeedUpdate) {

			// Only a positive button is set. It opens mDLUrl when the server supplied one, and the
			// fixed download page on the domain otherwise.
			new AlertDialog.Builder(mContext).setPositiveButton(
					mContext.getString(R.string.dialog_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Logger.d(Tag, "move download page");
							Uri uri = Uri.parse("http://"
									+ mContext.getString(R.string.domain) + "/p/download.asp");
							if (!"".equals(mDLUrl)) {
								uri = Uri.parse(mDLUrl);
							}
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							mContext.startActivity(i);
						}
					}).setMessage(mContext.getString(R.string.dialog_update))
					.show();
			// Returning here skips the layout step, so under an update prompt the chat views keep
			// their current look.
			return;

			// 年齢認証されていない場合
		} else if (mIsChatActivity
				&& (!mPreference.getBoolean("isAgeCertify", false))) {
			// Age status is the stored preference, so if init failed before reaching certify_age,
			// the value from an earlier run applies, or false if none was ever stored.
			if (mDialog != null) {
				mDialog.dismiss();
			}
			new AlertDialog.Builder(mContext).setPositiveButton(
					mContext.getString(R.string.dialog_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent();
							intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
							mContext.startActivity(intent);
						}
					}).setMessage(mContext.getString(R.string.msg_not_age_certify)).show();

		// クレジットエラーからの復帰
		} else if (mIsChatActivity && isCreditContinueRedirect) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// The credit recovery and stop-user redirects differ only in the pageTarget value.
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
			intent.putExtra("pageTarget", "apl_settle_continue");
			mContext.startActivity(intent);

			// STOPユーザーだった場合
		} else if (mIsChatActivity && isStopUser) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
			intent.putExtra("pageTarget", "apl_settle_menu");
			mContext.startActivity(intent);

		} else if (mIsShowDialog || mIsChatActivity) {

			// Reached by chat screens that matched none of the redirects, and by any task that
			// showed a progress dialog.
			if (mIsChatActivity) {
				// 既読設定
				HashMap<String, String> param = new HashMap<String, String>();
				// param is captured by the thread below and must stay unassigned after this point;
				// the API result is only logged.
				param.put("filename", "api_gateway");
				param.put("mode", "readchat");
				param.put("Q", mQ);
				param.put("id", mUserID);
				param.put("targetid", mTargetUserID);
				// 通信はUIスレッドの外で
				new Thread(new Runnable() {
					public void run() {
						JSONObject json = Utility.getAPIResult(mContext, param);
						Logger.d(Tag, "update read chat:" + json);
					}
				}).start();
			}

			if (mIsShowDialog) {
				if (mDialog != null) {
					mDialog.dismiss();
				}

				// A failure alert appears only if a progress dialog was shown, so a chat screen
				// without one gets no error message here. Its button starts the App activity.
				if (!mIsOK) {
					Logger.d(Tag, "mIsOK" + mIsOK);
					new AlertDialog.Builder(mContext).setPositiveButton(
							mContext.getString(R.string.dialog_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent();
									intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
									mContext.startActivity(intent);
								}
							}).setMessage(mContext.getString(R.string.msg_error)).show();
				}
			}

		}

		// Created on the UI thread in onPostExecute, so posted work runs back on the UI thread,
		// where the views may be touched.
		Handler mUpdateHandler = new Handler();
		Logger.d(Tag, "" + mIsCompletedDownloadOfChatImg);

		// チャットページ用レイアウト処理
		if (mIsChatActivity && mIsFileDownloaded) {
			// The thread only posts to the handler, so all the decoding below still runs on the UI
			// thread, after onPostExecute returns.
			Thread t = new Thread(new Runnable() {
				public void run() {
					mUpdateHandler.post(new Runnable() {
						public void run() {
							// Each view is styled in its own try block, so a missing or bad file
							// for one part leaves the others unaffected.
							try {

								// A missing file makes new FileInputStream throw
								// FileNotFoundException before chatAdater.decodeAndClose is
								// called, which selects the color fallback. Other errors are only
								// logged and leave the background as it was.
								Bitmap imgLinerHeader = chatAdater
										.decodeAndClose(new FileInputStream(
												new File(
														mExternalPath
																.getAbsolutePath()
														+ mContext
																.getString(R.string.storage_path)
														+ "Background_Header")));

								BitmapDrawable bitmapDrawable = new BitmapDrawable(
										imgLinerHeader);
								// REPEAT in both directions tiles the image across the header.
								bitmapDrawable
										.setTileModeXY(Shader.TileMode.REPEAT,
												Shader.TileMode.REPEAT);
								mLinerHeader
										.setBackgroundDrawable(bitmapDrawable);
							} catch (FileNotFoundException e) {
								Logger.d(Tag, "LinerHeader BGIMG fail");
								mLinerHeader.setBackgroundDrawable(null);
								try {
									// Color.parseColor throws IllegalArgumentException on a
									// malformed stored value, which is swallowed and leaves no
									// background; an unset preference gives #FFFFFF.
									mLinerHeader
											.setBackgroundColor(Color
													.parseColor(mPreference
															.getString(
																	"Color_Background_Header",
																	"#FFFFFF")));
								} catch (Throwable e1) {
								}
							} catch (Throwable e) {
								Logger.d(Tag, "LinerHeader Throwable");
							}

							try {
								// The label is cleared before decoding and restored only on
								// FileNotFoundException, so other failures leave the button with
								// no text.
								mBtnReturn.setText("");
								Bitmap btn_return_img = chatAdater
										.decodeAndClose(new FileInputStream(
												new File(
														mExternalPath
																.getAbsolutePath()
														+ mContext
																.getString(R.string.storage_path)
														+ "Btn_Back")));
								// The button takes the bitmap's own pixel size: a 96x48 image
								// gives a 96 by 48 button.
								mBtnReturn.setHeight(btn_return_img
										.getHeight());
								mBtnReturn.setWidth(btn_return_img
										.getWidth());
								mBtnReturn.setBackgroundDrawable(new BitmapDrawable(
										btn_return_img));
							} catch (FileNotFoundException e) {
								Logger.d(Tag, "btn_return's BGIMG fail");
								mBtnReturn.setBackgroundDrawable(null);
								try {
									mBtnReturn.setText(mContext
											.getString(R.string.chat_btn_return));
								} catch (Throwable e1) {
								}
							} catch (Throwable e) {
								Logger.d(Tag, "btn_return's Throwable");
							}

							try {
								// ヘッダーテキストの色
								mChatHeader.setTextColor(Color
										.parseColor(mPreference.getString(
												"Color_Font_Header",
												"#000000")));
							} catch (Throwable e) {
								// A malformed Color_Font_Header is logged and the text keeps its
								// current color; an unset value gives #000000.
								Logger.d(Tag, "mChatHeader Throwable");
							}

							try {
								mOption.setText("");
								Bitmap btn_option_img = chatAdater
										.decodeAndClose(new FileInputStream(
												new File(
														mExternalPath
																.getAbsolutePath()
														+ mContext
																.getString(R.string.storage_path)
														+ "Btn_Option")));
								mOption.setHeight(btn_option_img
										.getHeight());
								mOption.setWidth(btn_option_img.getWidth());
								mOption.setBackgroundDrawable(new BitmapDrawable(
										btn_option_img));
							} catch (FileNotFoundException e) {
								Logger.d(Tag, "btn_Option's BGIMG fail");
								mOption.setBackgroundDrawable(null);
								try {
									mOption.setText(mContext
											.getString(R.string.chat_btn_option));
								} catch (Throwable e1) {
								}
							} catch (Throwable e) {
								Logger.d(Tag, "btn_Option's Throwable");
							}

							try {

								// レイアウト処理
								Bitmap imgLinerFotter = chatAdater
										.decodeAndClose(new FileInputStream(
												new File(
														mExternalPath
																.getAbsolutePath()
														+ mContext
																.getString(R.string.storage_path)
														+ "Background_Footer")));
								BitmapDrawable bitmapDrawable = new BitmapDrawable(
										imgLinerFotter);
								bitmapDrawable
										.setTileModeXY(Shader.TileMode.REPEAT,
												Shader.TileMode.REPEAT);
								// The footer follows the header pattern: a tiled image, with the
								// Color_Background_Footer fallback when the file is missing.
								mLinerFooter
										.setBackgroundDrawable(bitmapDrawable);
							} catch (FileNotFoundException e) {
								Logger.d(Tag, "LinerFooter's BGIMG fail");
								mLinerFooter.setBackgroundDrawable(null);
								try {
									mLinerFooter
											.setBackgroundColor(Color
													.parseColor(mPreference
															.getString(
																	"Color_Background_Footer",
																	"#FFFFFF")));
								} catch (Throwable e1) {
								}
							} catch (Throwable e) {
								Logger.d(Tag, "LinerFooter's Throwable");
							}

							try {
								mBtnSend.setText("");
								Bitmap imgBtnSend = chatAdater
										.decodeAndClose(new FileInputStream(
												new File(
														mExternalPath
																.getAbsolutePath()
														+ mContext
																.getString(R.string.storage_path)
														+ "Btn_Send")));
								// For the two send buttons only the width follows the image; their
								// height stays as laid out.
								mBtnSend.setWidth(imgBtnSend.getWidth());
								mBtnSend.setBackgroundDrawable(new BitmapDrawable(
										imgBtnSend));
							} catch (FileNotFoundException e) {
								Logger.d(Tag, "btn_send BGIMG fail");
								mBtnSend.setBackgroundDrawable(null);
								try {
									mBtnSend.setText(mContext
											.getString(R.string.chat_btn_send));
								} catch (Throwable e1) {
								}
							} catch (Throwable e) {
								Logger.d(Tag, "btn_send Throwable");
							}

							try {
								mBtnImgSend.setText("");
								Bitmap imgBtnImgSend = chatAdater
										.decodeAndClose(new FileInputStream(
												new File(
														mExternalPath
																.getAbsolutePath()
														+ mContext
																.getString(R.string.storage_path)
														+ "Btn_SelectImage")));
								mBtnImgSend.setWidth(imgBtnImgSend
										.getWidth());
								mBtnImgSend
										.setBackgroundDrawable(new BitmapDrawable(
												imgBtnImgSend));
							} catch (FileNotFoundException e) {
								Logger.d(Tag, "btn_img_send BGIMG fail");
								mBtnImgSend.setBackgroundDrawable(null);
								try {
									mBtnImgSend.setText(mContext
											.getString(R.string.chat_btn_send_image));
								} catch (Throwable e1) {
								}
							} catch (Throwable e) {
								Logger.d(Tag, "btn_img_send Throwable");
							}

							// Width is a third of the screen width, so 1080 pixels gives 360, and
							// each move image is scaled to that width with its aspect ratio kept.
							try {
								// 動的にサイズを変更する処理
								// とりあえず画面サイズ的に「横幅」は一緒でいいでしょう
								int btnImgWidth = mContext.getResources()
										.getDisplayMetrics().widthPixels / 3; // 画面サイズxピクセル決め

								// All three move buttons share one try block, and all three files
								// are decoded before any button changes, so one missing file
								// leaves all three untouched with their text kept.
								Bitmap imgBtnMove_Left = chatAdater
										.decodeAndClose(new FileInputStream(
												new File(mExternalPath
														.getAbsolutePath()
														+ mContext
																.getString(R.string.storage_path)
														+ "Btn_Move_Left")));
								Bitmap imgBtnMove_Center = chatAdater
										.decodeAndClose(new FileInputStream(
												new File(mExternalPath
														.getAbsolutePath()
														+ mContext
																.getString(R.string.storage_path)
														+ "Btn_Move_Center")));
								Bitmap imgBtnMove_Right = chatAdater
										.decodeAndClose(new FileInputStream(
												new File(mExternalPath
														.getAbsolutePath()
														+ mContext
																.getString(R.string.storage_path)
														+ "Btn_Move_Right")));

								/**
								 * リサイズ処理
								 **/
								imgBtnMove_Left = Bitmap.createScaledBitmap(
										imgBtnMove_Left,
										btnImgWidth,
										(imgBtnMove_Left.getHeight() * btnImgWidth)
												/ imgBtnMove_Left
														.getWidth(), true);
								// Height is the image height times the target width divided by the
								// image width, using integer division: 300x100 scaled to 360 wide
								// gives 100*360/300 = 120.
								imgBtnMove_Center = Bitmap
										.createScaledBitmap(
												imgBtnMove_Center,
												btnImgWidth,
												(imgBtnMove_Center.getHeight() * btnImgWidth)
														/ imgBtnMove_Center
																.getWidth(),
												true);
								imgBtnMove_Right = Bitmap
										.createScaledBitmap(
												imgBtnMove_Right,
												btnImgWidth,
												(imgBtnMove_Right.getHeight() * btnImgWidth)
														/ imgBtnMove_Right
																.getWidth(),
												true);

								mBtnMoveLeft.setWidth(imgBtnMove_Left
										.getWidth());
								mBtnMoveLeft
										.setBackgroundDrawable(new BitmapDrawable(
												mContext.getResources(),
												imgBtnMove_Left));
								mBtnMoveLeft.setText("");
								mBtnMoveCenter.setWidth(imgBtnMove_Center
										.getWidth());
								mBtnMoveCenter
										.setBackgroundDrawable(new BitmapDrawable(
												mContext.getResources(),
												imgBtnMove_Center));
								mBtnMoveCenter.setText("");
								mBtnMoveRight.setWidth(imgBtnMove_Right
										.getWidth());
								mBtnMoveRight
										.setBackgroundDrawable(new BitmapDrawable(
												mContext.getResources(),
												imgBtnMove_Right));
								mBtnMoveRight.setText("");

							} catch (Exception e) {
								Logger.d(Tag, "btn_move BGIMG fail");
							}

							try {
								// The body background is not tiled; any failure, whether a missing
								// file or not, switches to the Color_Background_Body color,
								// default #FFFFFF.
								mScrollView
										.setBackgroundDrawable(new BitmapDrawable(
												chatAdater
														.decodeAndClose(new FileInputStream(
																new File(
																		mExternalPath
																				.getAbsolutePath()
																		+ mContext
																				.getString(R.string.storage_path)
																		+ "Background_Body")))));
							} catch (Throwable e) {
								Logger.d(Tag, "mScrollView Throwable");
								try {
									mScrollView
											.setBackgroundDrawable(null);
									mScrollView
											.setBackgroundColor(Color
													.parseColor(mPreference
															.getString(
																	"Color_Background_Body",
																	"#FFFFFF")));
								} catch (Throwable e1) {
								}

							}
						}

					});

				}
			});
			// The layout step runs only on chat screens, and only when the download step ran in
			// this task without an IOException; otherwise the views keep their existing styling.
			t.start();
		}
	}
}
