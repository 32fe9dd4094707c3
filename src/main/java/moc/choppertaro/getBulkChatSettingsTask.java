/*
 * Runs as an Android AsyncTask that, off the UI thread, fetches bulk-chat settings for a user and
 * a list of target users. It caches those settings and prebuilt charge messages in the default
 * SharedPreferences and downloads the chat skin images to external storage when needed. It then
 * calls an init endpoint to learn the maintenance, update, age, credit, stop-user and app-redirect
 * state. Results pass from doInBackground to onPostExecute through instance fields rather than the
 * returned Boolean. onPostExecute reports the redirect decision to the optional callback, takes at
 * most one action from an ordered chain of redirects and dialogs and, for a chat screen whose
 * images were just downloaded, applies them to the given views.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import moc.choppertaro.util.Callback;
import moc.choppertaro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameter type is Void, no progress is published, and the Boolean result carries no
 * information. Every outcome of the background work reaches onPostExecute through the fields
 * below.
 */
public class getBulkChatSettingsTask extends AsyncTask<Void, Integer, Boolean> {
	private String Tag = "getBulkChatSettingsTask";
	private Context mContext;
	private ProgressDialog mDialog = null;
	private String DialogTitle;
	private String DialogMsg;
	/**
	 * Set in onPreExecute only when a spinner was actually shown. onPostExecute uses it to decide
	 * whether to dismiss that spinner and whether to report mIsOK.
	 */
	private boolean mIsShowDialog = false;
	/**
	 * Starts true and is cleared by any failed request or failed parse in doInBackground. It is
	 * read only where the progress dialog was shown, and there false brings up the error dialog.
	 */
	private boolean mIsOK = true;
	private String mQ;
	private String mUserID;
	private String mTargetUserID;
	private SharedPreferences mPreference;
	/**
	 * Built in both constructors from the context. doInBackground asks it for a string of package
	 * names, which the code splits on commas.
	 */
	public recieverBridge recieverBridge;
	private SharedPreferences.Editor mPreferenceEditor;
	private String mTargetUserName;
	/**
	 * Set from the init response's needUpDate. mDLUrl then holds DLUrl; if the server sends none,
	 * it stays empty and the update dialog falls back to the site's download page.
	 */
	private boolean isNeedUpdate = false;
	private String mDLUrl = "";
	/**
	 * Flags filled only from the init response. Each starts false, so if that response fails to
	 * parse before a flag's key is read, the flag stays false.
	 */
	private boolean isStopUser = false;
	private boolean isCreditContinueRedirect = false;
	private boolean isAppOperate = false;
	private boolean isMoveOtherApp = false;
	private boolean isMaintenance = false;
	/**
	 * Target user IDs sent as the targetid parameter. They are joined by way of Arrays.toString,
	 * so the separator is a comma and a space.
	 */
	private String[] mArrayTargetUserID;
	/**
	 * Becomes true only when the image download step runs, and stays true unless a download throws
	 * IOException. It is stored as completedDownloadOfBulkChatImg and also gates the styling in
	 * onPostExecute.
	 */
	private boolean mIsFileDownloaded = false;
	
	/**
	 * Set only from the long constructor's argument. Every redirect branch, the read-chat call and
	 * the styling in onPostExecute require it.
	 */
	private boolean mIsChatActivity = false;

	/**
	 * Base directory for reading the skin images back during styling. The same storage_path suffix
	 * is appended to it as in doInBackground.
	 */
	private File mExternalPath = Environment.getExternalStorageDirectory();
	private LinearLayout mLinerHeader;
	private LinearLayout mLinerFooter;
	private TextView mChatHeader;
	private Button mBtnReturn;
	private Button mOption;
	private Button mBtnSend;
	private Button mBtnImgSend;
	private boolean mIsCompletedDownloadOfChatImg = false;
	private ListView mScrollView;
	
	// Callback to the chat activity
	private Callback mChatActivityCallback;
	
	/**
	 * Page-move buttons. During styling each one is given an image scaled to a third of the screen
	 * width.
	 */
	private Button mBtnMoveLeft;
	private Button mBtnMoveCenter;
	private Button mBtnMoveRight;

	/**
	 * Minimal form with no views, no callback, an empty target ID and name, and mIsChatActivity
	 * false. mArrayTargetUserID stays null, so Arrays.toString sends the targetid parameter as the
	 * text null.
	 */
	public getBulkChatSettingsTask(Context _c, String _q, String _id, Boolean IsShowDialog) {
		Logger.d(Tag, "init");
		mContext = _c;
		mQ = _q;
		mUserID = _id;
		mPreference = PreferenceManager.getDefaultSharedPreferences(_c);
		// One editor is kept for the task's whole life. Every put in doInBackground goes through
		// it and becomes visible to mPreference reads only after a commit.
		mPreferenceEditor = mPreference.edit();
		mIsCompletedDownloadOfChatImg = mPreference.getBoolean("completedDownloadOfBulkChatImg", false);
		mTargetUserID = "";
		mTargetUserName = "";
		recieverBridge = new recieverBridge(_c);
	}
	
	/**
	 * Full form used by the chat screen. It keeps the views that onPostExecute restyles, and the
	 * target user ID and name used for the read-chat call and the charge messages. It also keeps
	 * the list of target IDs for the settings request and the callback that receives the redirect
	 * decision.
	 */
	public getBulkChatSettingsTask(
			Context _c, 
			String _q, 
			String _id, 
			Boolean IsShowDialog, 
			Boolean isChatActivity,
			LinearLayout LinerHeader, 
			TextView ChatHeader, 
			LinearLayout LinerFooter, 
			Button BtnReturn,
			Button BtnOption, 
			Button BtnSend, 
			Button BtnImgSend, 
			Button BtnLeft,
			Button BtnCenter,
			Button BtnRight,
			ListView ScrollView, 
			String targetUserID,
			String targetUserName, 
			String[] ArrayTargetUserID,
			Callback callback
			) {
		
		Logger.d(Tag, "init");
		
		mContext = _c;
		mQ           = _q;
		mUserID      = _id;
		mPreference        = PreferenceManager.getDefaultSharedPreferences(_c);
		mPreferenceEditor  = mPreference.edit();
		
		mIsChatActivity = isChatActivity;
		
		mLinerHeader 	   = LinerHeader;
		mLinerFooter 	   = LinerFooter;
		mChatHeader 	   = ChatHeader;
		mBtnReturn 	   = BtnReturn;
		mOption 	  		 = BtnOption;
		mBtnSend 	   		 = BtnSend;
		mBtnImgSend 	   = BtnImgSend;
		mBtnMoveLeft = BtnLeft;
		mBtnMoveCenter = BtnCenter;
		mBtnMoveRight = BtnRight;
		mScrollView 	 	 = ScrollView;
		mTargetUserID 	 = targetUserID;
		mTargetUserName    = targetUserName;
		mArrayTargetUserID = ArrayTargetUserID;
		
		
		// Callback to the chat activity
		mChatActivityCallback = callback;
		
		recieverBridge = new recieverBridge(_c);
	}

	/**
	 * Runs on the UI thread before the background work. The spinner appears only when both
	 * DialogTitle and DialogMsg are non-null, and mIsShowDialog records that it was shown.
	 */
	@Override
	protected void onPreExecute() {
		Logger.d(Tag, "onPreExecute");
		if (DialogTitle != null && DialogMsg != null) {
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

	/**
	 * Does three steps in order: the settings request and cache, the conditional image download,
	 * then the init request. Each step catches its own failures, so a failed request or parse
	 * clears mIsOK but still lets the later steps run. The order matters: the image step reads
	 * isUpdated from the settings step, and the init step reads the PriorTiming value the settings
	 * step cached.
	 */
	@Override
	protected Boolean doInBackground(Void... prms) {
		Logger.d(Tag, "doInBackground2");

		Logger.d(Tag,"mArrayTargetUserID::" + Arrays.toString(mArrayTargetUserID));
		
		// get setting from API
		String uri = "";
		// Settings request. For example, IDs {"12", "34"} give [12, 34] from Arrays.toString, and
		// stripping the brackets sends targetid as 12, 34, with the space kept.
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("https");
		uriBuilder.authority(mContext.getString(R.string.domain));
		uriBuilder.path("/app_gateway.php");
		uriBuilder.appendQueryParameter("filename", "api_gateway");
		uriBuilder.appendQueryParameter("mode", "getAppActivitySettings");
		uriBuilder.appendQueryParameter("Q", mQ);
		uriBuilder.appendQueryParameter("id", mUserID);
		uriBuilder.appendQueryParameter("targetid", Arrays.toString(mArrayTargetUserID).replaceAll("\\[|\\]", ""));
		uriBuilder.appendQueryParameter("design_id", mContext.getString(R.integer.design_id));
		uriBuilder.appendQueryParameter("app_id", mContext.getString(R.integer.app_id));
		uriBuilder.appendQueryParameter("SendMode", "BulkChat");
		uri = uriBuilder.toString();

		HttpURLConnection connection = null;
		String json = null;
		try {
			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Five-second connect and read limits. A timeout throws into the catch below, which
			// clears mIsOK and leaves json null.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();

			// request error
			final int status = connection.getResponseCode();
			// Any status other than 200 is turned into an exception, so it takes the same failure
			// path as a network error.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new Exception();
			}
			BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
			ByteArrayOutputStream responseArray = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			// Reads 1024-byte chunks until read returns -1 at end of stream, appending only the
			// bytes actually read in each pass.
			while (true) {
				int len = inputStream.read(buf);
				if (len == -1) {
					break;
				}
				if (len > 0) {
					responseArray.write(buf, 0, len);
				}
			}
			// Bytes are decoded with the platform default charset.
			json = new String(responseArray.toByteArray());
		} catch (Exception e) {
			mIsOK = false;
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}

		// Starts true, so if the settings call fails before LastModify is compared, the image step
		// treats the settings as changed and downloads again.
		boolean isUpdated = true;

		try {
			// If the request failed, json is null and parsing fails into one of the catches below.
			// Puts made before a failure stay pending in the shared editor and are written by
			// whichever commit comes next.
			JSONObject root = new JSONObject(json);
			JSONObject settings = root.getJSONObject("data");
			// store settings
			mPreferenceEditor.putInt("KakinMode", settings.getInt("KakinMode"));
			mPreferenceEditor.putString("KakinTime", settings.getString("KakinTime"));
			mPreferenceEditor.putInt("KakinType", settings.getInt("KakinType"));
			mPreferenceEditor.putInt("KakinPoint", settings.getInt("KakinPoint"));
			mPreferenceEditor.putInt("KakinRandomPoint", settings.getInt("KakinRandomPoint"));
			mPreferenceEditor.putInt("KakinStringPoint", settings.getInt("KakinStringPoint"));
			mPreferenceEditor.putInt("KakinSendChatImagePoint", settings.getInt("KakinSendChatImagePoint"));
			mPreferenceEditor.putInt("KakinViewChatImagePoint", settings.getInt("KakinViewChatImagePoint"));
			mPreferenceEditor.putString("myUserName", settings.getString("myUserName"));
			mPreferenceEditor.putString("RegExp_Kakin", settings.getString("RegExp_Kakin"));
			mPreferenceEditor.putString("Color_BG_BulkChat_Header", settings.getString("Color_BG_BulkChat_Header"));
			mPreferenceEditor.putString("Color_Font_BulkChat_Header", settings.getString("Color_Font_BulkChat_Header"));
			mPreferenceEditor.putString("Color_BG_BulkChat_Body", settings.getString("Color_BG_BulkChat_Body"));
			mPreferenceEditor.putString("Color_BG_BulkChat_Footer", settings.getString("Color_BG_BulkChat_Footer"));
			mPreferenceEditor.putString("Color_BulkChat_UserName", settings.getString("Color_BulkChat_UserName"));
			mPreferenceEditor.putString("Color_BulkChat_Msg", settings.getString("Color_BulkChat_Msg"));
			mPreferenceEditor.putInt("Size_BulkChat_UserName", settings.getInt("Size_BulkChat_UserName"));
			mPreferenceEditor.putInt("Size_BulkChat_Body", settings.getInt("Size_BulkChat_Body"));
			mPreferenceEditor.putInt("ImgSize_BulkChat_Height", settings.getInt("ImgSize_BulkChat_Height"));
			mPreferenceEditor.putInt("ImgSize_BulkChat_Width", settings.getInt("ImgSize_BulkChat_Width"));
			mPreferenceEditor.putInt("TargetUser_Friend", settings.getInt("TargetUser_Friend"));
			mPreferenceEditor.putInt("TargetUser_Block", settings.getInt("TargetUser_Block"));
			mPreferenceEditor.putString("TargetUser_Comment", settings.getString("TargetUser_Comment"));
			mPreferenceEditor.putString("TargetUser_ProfileData", settings.getString("TargetUser_ProfileData"));
			mPreferenceEditor.putInt("Chat_Delete_Mode", settings.getInt("Chat_Delete_Mode"));
			mPreferenceEditor.putInt("ThumbnailImageMaxWidth", settings.getInt("ThumbnailImageMaxWidth"));
			mPreferenceEditor.putInt("ThumbnailImageMaxHeight", settings.getInt("ThumbnailImageMaxHeight"));
			mPreferenceEditor.putInt("UploadImageWidth", settings.getInt("UploadImageWidth"));
			mPreferenceEditor.putInt("PriorTiming", settings.getInt("PriorTiming"));
			mPreferenceEditor.putInt("ChatMaxLength", settings.getInt("ChatMaxLength"));
			mPreferenceEditor.putBoolean("isSettleContinue", settings.getBoolean("isSettleContinue"));
			mPreferenceEditor.putInt("UseSameSexControl", settings.getInt("UseSameSexControl"));
			
			mPreferenceEditor.putString("BulkChat_MovePage_Left", settings.getString("BulkChat_MovePage_Left"));
			mPreferenceEditor.putString("BulkChatMovePage_Center", settings.getString("BulkChatMovePage_Center"));
			mPreferenceEditor.putString("BulkChatMovePage_Right", settings.getString("BulkChatMovePage_Right"));

			// only needed when a callback is set
			if (mChatActivityCallback != null){
				mPreferenceEditor.putInt("Sum_Settle_Count", settings.getInt("Sum_Settle_Count"));
			}

			Logger.d(Tag, "Last Mod   " + mPreference.getString("SettingLastModify", "")
					+ "/" + settings.getString("LastModify"));
			// Compares the stored LastModify with the new one before SettingLastModify is
			// overwritten near the end of the block. Equal values mean the settings are unchanged,
			// which on its own no longer forces an image download.
			if (mPreference.getString("SettingLastModify", "").equals(
					settings.getString("LastModify"))) {
				isUpdated = false;
			}
			// Commits the raw settings first, because the templates below read them back through
			// mPreference, which sees only committed values.
			mPreferenceEditor.commit();

			// point-based charge messages unless KakinMode is 1 or 3
			if (mPreference.getInt("KakinMode", 2) != 1
					&& mPreference.getInt("KakinMode", 2) != 3) {
				Logger.d(Tag,
						"KakinPoint\u3060\u3088:"
								+ new Integer(mPreference.getInt("KakinPoint", 0))
										.toString());
				// A missing KakinMode defaults to 2 and so takes this point-based branch. Each
				// {Point} gets KakinPoint; for example, 30 puts 30 in every {Point}. The target
				// name goes through Matcher.quoteReplacement so that a $ or backslash in it is
				// inserted literally. A null name throws NullPointerException into the catch
				// below, which leaves SettingLastModify unchanged.
				mPreferenceEditor.putString("KakinMsg", mContext
						.getString(R.string.chat_confirm_kakin_mode_Msg).replaceAll(
								"\\{Point\\}",
								new Integer(mPreference.getInt("KakinPoint", 0)).toString())
						.replaceAll("\\{TargetName\\}", Matcher.quoteReplacement(mTargetUserName)));
				// RandomKakinMsg is refreshed only in this branch. In time mode the previously
				// stored value is left as it is.
				mPreferenceEditor.putString(
						"RandomKakinMsg",
						mContext.getString(R.string.chat_confirm_kakin_mode_random_Msg)
								.replaceAll(
										"\\{Point\\}",
										new Integer(mPreference.getInt(
												"KakinRandomPoint", 0)).toString()));
			} else {
				// Time mode, when KakinMode is 1 or 3: the message fills {Time} from KakinTime and
				// {Point} from KakinPoint, and an empty string replaces {Time} if KakinTime is
				// absent.
				mPreferenceEditor.putString(
						"KakinMsg",
						mContext.getString(R.string.chat_confirm_kakin_mode_Time)
								.replaceAll("\\{Time\\}",
										mPreference.getString("KakinTime", ""))
								.replaceAll(
										"\\{Point\\}",
										new Integer(mPreference.getInt("KakinPoint", 0))
												.toString()));
			}
			// The string-charge message is written only for KakinType 1. For any other type, an
			// earlier KakinStringMsg stays in preferences.
			if (mPreference.getInt("KakinType", 0) == 1) {
				mPreferenceEditor.putString("KakinStringMsg", mContext
						.getString(R.string.chat_confirm_kakin_string).replaceAll(
								"\\{Point\\}",
								new Integer(mPreference.getInt("KakinStringPoint", 0))
										.toString()));
			}
			// The image send and image view messages are rebuilt on every successful run. Only the
			// send message names the target user.
			mPreferenceEditor
					.putString("KakinSendImageMsg", mContext
							.getString(R.string.chat_confirm_send_image)
							.replaceAll(
									"\\{Point\\}",
									new Integer(mPreference.getInt(
											"KakinSendChatImagePoint", 0))
											.toString())
							.replaceAll("\\{TargetName\\}", Matcher.quoteReplacement(mTargetUserName)));
			mPreferenceEditor.putString("KakinViewImageMsg", mContext
					.getString(R.string.chat_confirm_view_image).replaceAll(
							"\\{Point\\}",
							new Integer(mPreference.getInt("KakinViewChatImagePoint",
									0)).toString()));

			// Each limit message is written only when its limit is positive; for example,
			// ChatLimitLength 200 replaces {Length} with 200. With 0 or less, any earlier message
			// under that key is kept.
			if (settings.getInt("ChatLimitLength") > 0) {
				mPreferenceEditor.putString("ChatLimitLengthMsg", mContext
						.getString(R.string.chat_confirm_713).replaceAll(
								"\\{Length\\}",
								String.valueOf(settings.getInt("ChatLimitLength"))));
			}
			if (settings.getInt("ChatLimitCount") > 0) {
				mPreferenceEditor.putString("ChatLimitCountMsg", mContext
						.getString(R.string.chat_confirm_714).replaceAll(
								"\\{Count\\}",
								String.valueOf(settings.getInt("ChatLimitCount"))));
			}
			if (settings.getInt("RandomChatLimitCount") > 0) {
				mPreferenceEditor.putString("RandomChatLimitCountMsg", mContext
						.getString(R.string.chat_confirm_716).replaceAll(
								"\\{Count\\}",
								String.valueOf(settings.getInt("RandomChatLimitCount"))));
			}

			// Written last so that it records the new LastModify only once every message above was
			// built. If anything threw, the old value stays and the next run counts the settings
			// as updated.
			mPreferenceEditor
					.putString("SettingLastModify", settings.getString("LastModify"));
			mPreferenceEditor.commit();
		} catch (NullPointerException e) {
			mIsOK = false;
			Logger.d(Tag, "settngs NullPointerException:" + e.getMessage());
		}
		catch (JSONException e) {
			mIsOK = false;
			Logger.d(Tag, "settngs JSONException1:" + e.getMessage());
		}
		
		// image download
		File externalPath = Environment.getExternalStorageDirectory();
		// File names are appended straight to this prefix, so the storage_path resource has to end
		// with a path separator.
		String Path = externalPath.getAbsolutePath() + mContext.getString(R.string.storage_path);
		boolean isExistFile = true;
		try{
			// Existence probe that opens the file and closes it at once. Only
			// FileNotFoundException counts as missing; any other IOException leaves isExistFile
			// true.
			new FileInputStream(new File(Path + "ThumbnailDefaultImage")).close();
		}catch (FileNotFoundException e1){
			isExistFile = false;
		}catch (IOException e1){
		}
		Logger.d(Tag,"completedDownloadOfBulkChatImg::" + mPreference.getBoolean("completedDownloadOfBulkChatImg", false));
		Logger.d(Tag,"isUpdated::" + isUpdated);
		Logger.d(Tag,"isExistFile::" + isExistFile);
		// download again when not completed, settings were updated or the default image is missing
		if (mPreference.getBoolean("completedDownloadOfBulkChatImg", false) == false || isUpdated == true || isExistFile == false){
			
			Logger.d(Tag, "DL Files");
			// Maps each remote image URL to its local path, which has no extension. HashMap
			// iteration order is unspecified, so the files download in no fixed order.
			HashMap<String, String> fileList = new HashMap<String, String>();
			
			String sDesignID = String.valueOf(mContext.getResources().getInteger(R.integer.design_id));
		  // Image base URL over http, built from the domain and the design_id integer resource;
		  // design 5, for example, gives /site_img/appli_chat/5/android.
		  String sImageDLuri = "http://" + mContext.getString(R.string.domain) +"/site_img/appli_chat/" + sDesignID + "/android";
		  
	      //header
		  fileList.put(sImageDLuri + "/Background_Header.png", Path + "Background_Header");
		  // footer
		  fileList.put(sImageDLuri + "/Background_Footer.png", Path + "Background_Footer");
		  // body
		  fileList.put(sImageDLuri + "/Background_Body.png", Path + "Background_Body");
		  // button
		  fileList.put(sImageDLuri + "/Btn_Back.png", Path + "Btn_Back");
		  fileList.put(sImageDLuri + "/Btn_Option.png", Path + "Btn_Option");
		  fileList.put(sImageDLuri + "/Btn_Send.png", Path + "Btn_Send");
		  fileList.put(sImageDLuri + "/Btn_SelectImage.png", Path + "Btn_SelectImage");
		  fileList.put(sImageDLuri + "/Btn_Back_Viewer.png", Path + "Btn_Back_Viewer");
		  fileList.put(sImageDLuri + "/Btn_Report.png", Path + "Btn_Report");
		  fileList.put(sImageDLuri + "/ThumbnailDefaultImage.png", Path + "ThumbnailDefaultImage");
		  
		  fileList.put(sImageDLuri + "/Btn_Move_Left.png", Path + "Btn_Move_Left");
		  fileList.put(sImageDLuri + "/Btn_Move_Center.png", Path + "Btn_Move_Center");
		  fileList.put(sImageDLuri + "/Btn_Move_Right.png", Path + "Btn_Move_Right");
	      
		  fileList.put(sImageDLuri + "/Btn_Send_Randomchat.png", Path + "Btn_Send_Randomchat");
		  fileList.put(sImageDLuri + "/Background_Body_Randomchat.png", Path + "Background_Body_Randomchat");
		  fileList.put(sImageDLuri + "/Header_BulkChat.png",			Path + "Header_BulkChat");
		  fileList.put(sImageDLuri + "/Footer_BulkChat.png",			Path + "Footer_BulkChat");
		  fileList.put(sImageDLuri + "/Background_Body_Bulkchat.png",	Path + "Background_Body_Bulkchat");
		  fileList.put(sImageDLuri + "/Btn_Back_BulkChat.png",			Path + "Btn_Back_BulkChat");
		  fileList.put(sImageDLuri + "/Btn_Send_BulkChat.png",			Path + "Btn_Send_BulkChat");
		  fileList.put(sImageDLuri + "/Btn_SelectImage_BulkChat.png",	Path + "Btn_SelectImage_BulkChat");
		  
		  fileList.put(sImageDLuri + "/Btn_BulkChat_MovePage_Left.png",		Path + "Btn_BulkChat_MovePage_Left");
		  fileList.put(sImageDLuri + "/Btn_BulkChat_MovePage_Center.png",	Path + "Btn_BulkChat_MovePage_Center");
		  fileList.put(sImageDLuri + "/Btn_BulkChat_MovePage_Right.png",	Path + "Btn_BulkChat_MovePage_Right");
		  
		  // Assumed successful before the loop. Only an IOException from a download clears it.
		  mIsFileDownloaded = true;
		  
		  for (Map.Entry<String, String> e : fileList.entrySet()) {
		     try{
		    	 // A false return deletes whatever exists at the target path but leaves
		    	 // mIsFileDownloaded as it is. A later run still downloads again if
		    	 // ThumbnailDefaultImage is missing or the settings changed.
		    	 if (!Utility.FileDownload(e.getKey(), e.getValue(), true)) {
		    		 	File deleteFile = new File(e.getValue());
		    		 	if(deleteFile.exists()){deleteFile.delete();};
		    	 }
			 }catch(IOException e1){
				 Logger.d(Tag, "\u3053\u3053\uff1f1");
				 mIsFileDownloaded = false;
			 }
		  }
		  
			// Because the editor is shared, this commit also writes any puts left pending by a
			// failed settings parse.
			mPreferenceEditor.putBoolean("completedDownloadOfBulkChatImg", mIsFileDownloaded);
			mPreferenceEditor.commit();
		}
		
		
		// get init status from API
		uri = "";
		// Init request. It identifies the platform with os=1, sends the package name and, when it
		// can be read, the installed versionName as appver.
		uriBuilder = new Uri.Builder();
		uriBuilder.scheme("https");
		uriBuilder.authority(mContext.getString(R.string.domain));
		uriBuilder.path("/app_gateway.php");
		uriBuilder.appendQueryParameter("filename", "api_alt_gateway");
		uriBuilder.appendQueryParameter("mode", "init");
		uriBuilder.appendQueryParameter("Q", mQ);
		uriBuilder.appendQueryParameter("id", mUserID);
		uriBuilder.appendQueryParameter("os", "1");// Android
		uriBuilder.appendQueryParameter("package", mContext.getPackageName());
		uriBuilder.appendQueryParameter("design_id", mContext.getString(R.integer.design_id));
		uriBuilder.appendQueryParameter("app_id", mContext.getString(R.integer.app_id));
		try {
			// If the package lookup fails, appver is left off the query and the request still goes
			// out.
			uriBuilder.appendQueryParameter("appver", mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			Logger.d(Tag, "\u3053\u3053\uff1f2");
			e1.printStackTrace();
		}
		uri = uriBuilder.toString();
		// Reset so that a failure here cannot leave the settings response in json to be parsed as
		// init data.
		connection = null;
		json = null;
		try {
			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();

			// request error
			final int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new Exception();
			}
			BufferedInputStream inputStream = new BufferedInputStream(
					connection.getInputStream());
			ByteArrayOutputStream responseArray = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			while (true) {
				int len = inputStream.read(buf);
				if (len == -1) {
					break;
				}
				if (len > 0) {
					responseArray.write(buf, 0, len);
				}
			}
			json = new String(responseArray.toByteArray());
		} catch (Exception e) {
			mIsOK = false;
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}

		try {
			JSONObject root = new JSONObject(json);
			JSONObject init = root.getJSONObject("data");
			// CheckApp is read first, so a response without it aborts before any flag is set.
			// isAppOperate then stays false, and the MoveApp and App_Operate keys are not written
			// in this step.
			JSONArray jsonChkAppe = init.getJSONArray("CheckApp");
			Logger.d(Tag, "AppOperating::" + init.getBoolean("AppOperating"));
			if(init.getBoolean("AppOperating") == true){
				isAppOperate = true;
			}
			// An empty package string skips the matching entirely and leaves isMoveOtherApp false.
			String tempAllPackageName = recieverBridge.GetAllAppPackageName();
			if(!"".equals(tempAllPackageName)){
				String ArrPackageName[] = tempAllPackageName.split(",");
				if(jsonChkAppe.length() > 0){
			        // The first CheckApp entry, in array order, whose Package equals any listed
			        // name wins, and both loops then stop. For example, names a.x,b.y against
			        // entries [{Package a.z}, {Package b.y, AppUniqueID 7}] store PriorID 7.
			        for (int i = 0, n = jsonChkAppe.length();i < n; i++) {
			        	JSONObject JsonObjTmp = jsonChkAppe.getJSONObject(i);
			        	for (int j = 0, m = ArrPackageName.length; j < m; j++) {
			        		if(ArrPackageName[j].equals(JsonObjTmp.getString("Package"))){
			        			// one of the listed apps is installed
								isMoveOtherApp = true;
								// This put is not committed here. Whichever App_Operate branch
								// runs below commits it.
								mPreferenceEditor.putString("PriorID", JsonObjTmp.getString("AppUniqueID"));
								break;			        		
							}
			        	}
						if(isMoveOtherApp == true){
							break;
						}
			        }
				}
			}
			
			// MoveApp: 0 = stay, 1 = move when PriorTiming is 0
			mPreferenceEditor.putInt("MoveApp", 0);
			
			// A matched app, or the app not operating, sets App_Operate to 0. MoveApp becomes 1
			// only when the cached PriorTiming is 0; with PriorTiming 1, onPostExecute redirects
			// instead.
			if(isMoveOtherApp == true || isAppOperate == false){
				mPreferenceEditor.putInt("App_Operate", 0);
				if(mPreference.getInt("PriorTiming", 0) == 0){
					mPreferenceEditor.putInt("MoveApp", 1);
				}
				mPreferenceEditor.commit();
			}else{
				mPreferenceEditor.putInt("App_Operate", 1);
				mPreferenceEditor.commit();
			}			
			
			
			// The remaining keys are read in order. A missing key stops parsing here, leaving
			// later flags false and isAgeCertify at its previously stored value.
			if(init.getBoolean("IsMaintenance") == true){
				isMaintenance = true;
			}
			
			
			if (init.getBoolean("needUpDate") == true) {
				// update
				isNeedUpdate = true;
				mDLUrl = init.getString("DLUrl");
			}
			// Any non-zero certify_age counts as certified. The value is committed, and
			// onPostExecute reads it back from preferences.
			if (init.getInt("certify_age") != 0) {
				mPreferenceEditor.putBoolean("isAgeCertify", true);
				mPreferenceEditor.commit();
			} else {
				mPreferenceEditor.putBoolean("isAgeCertify", false);
				mPreferenceEditor.commit();
			}
			if (init.getBoolean("CreditContinueRedirect") == true) {
				isCreditContinueRedirect = true;
			}
			// Only the exact usertype string stop marks the user as stopped.
			if ("stop".equals(init.getString("usertype"))) {
				isStopUser = true;
			}
		} catch (NullPointerException e) {
			mIsOK = false;
			Logger.d(Tag, "settngs NullPointerException:" + e.getMessage());
		} catch (JSONException e) {
			mIsOK = false;
			Logger.d(Tag, "settngs JSONException2:" + e.getMessage());
		}

		// Always true. onPostExecute ignores this value and relies on the fields.
		return true;
	}

	/**
	 * Runs on the UI thread. After reporting to the callback it takes at most one branch of the
	 * chain below, checked in order: maintenance beats the PriorTiming redirect, which beats the
	 * update prompt, and so on. Every branch but the last requires a chat screen. A failed init
	 * step leaves isAppOperate false, so with PriorTiming 1 a chat screen is sent to the App
	 * activity.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		try{
			if (mChatActivityCallback != null){
				HashMap<String, Object> resultMap = new HashMap<String, Object>();
				// tell the activity whether to move to another app
				if((isMoveOtherApp == false && isAppOperate == true) || mPreference.getInt("PriorTiming", 0) != 1){
					resultMap.put("mvoeApp", "false");
				}else{
					resultMap.put("mvoeApp", "true");
				}
				// Called before any redirect. Exceptions thrown by the callback are printed and
				// swallowed, so the branches below still run.
				mChatActivityCallback.callbackTask(0, 0, resultMap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Logger.d(Tag, "onPostExecute");
		Logger.d(Tag, "isDialog=" + mIsShowDialog);
		Logger.d(Tag, "isMaintenance" + isMaintenance);
		Logger.d(Tag, "isNeedUpdate=" + isNeedUpdate);
		Logger.d(Tag, "isStopUser=" + isStopUser);
		Logger.d(Tag, "isAppOperate=" + isAppOperate);
		Logger.d(Tag, "isMoveOtherApp=" + isMoveOtherApp);

		
		if (mIsChatActivity == true && isMaintenance == true) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// APP
			Intent intent = new Intent();
			// Each redirect targets the package's App activity by class name, and some pass the
			// page to open as pageTarget.
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
			intent.putExtra("pageTarget", "apl_maintenance");
			mContext.startActivity(intent);
		}else if (mIsChatActivity == true && mPreference.getInt("PriorTiming", 0) == 1 && (isMoveOtherApp == true || isAppOperate == false) ) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// APP
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
			mContext.startActivity(intent);
		} else if (mIsChatActivity == true && isNeedUpdate == true) {
			// This branch returns right after showing the prompt, so the styling further down is
			// skipped. Choosing yes opens DLUrl when the server sent one, otherwise the download
			// page on the site domain.
			new AlertDialog.Builder(mContext).setPositiveButton(
					mContext.getString(R.string.dialog_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Logger.d(Tag, "move download page");
							Uri uri = Uri.parse("http://" + mContext.getString(R.string.domain)
									+ "/p/download.asp");
							if (!"".equals(mDLUrl)) {
								uri = Uri.parse(mDLUrl);
							}
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							mContext.startActivity(i);
						}
					}).setMessage(mContext.getString(R.string.dialog_update)).show();
			return;
		} else if (mIsChatActivity == true && mPreference.getBoolean("isAgeCertify", false) == false) {
			// is age certify processing!
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// Reads the committed isAgeCertify. If it was never stored, the default false brings
			// up this dialog.
			new AlertDialog.Builder(mContext).setPositiveButton(
					mContext.getString(R.string.dialog_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent();
							intent.setClassName(mContext.getPackageName(),
									mContext.getPackageName() + ".App");
							mContext.startActivity(intent);
						}
					}).setMessage(mContext.getString(R.string.msg_not_age_certify)).show();
		} else if (mIsChatActivity == true && isCreditContinueRedirect == true) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
			intent.putExtra("pageTarget", "apl_settle_continue");
			mContext.startActivity(intent);
		} else if (mIsChatActivity == true && isStopUser == true) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Intent intent = new Intent();
			intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + ".App");
			intent.putExtra("pageTarget", "apl_settle_menu");
			mContext.startActivity(intent);
		} else if (mIsShowDialog == true || mIsChatActivity == true) {
			if (mIsChatActivity == true) {
				HashMap<String, String> param = new HashMap<String, String>();
				// chat read
				param.put("filename", "api_gateway");
				param.put("mode", "readchat");
				param.put("Q", mQ);
				param.put("id", mUserID);
				param.put("targetid", mTargetUserID);
				// network off the UI thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The response is only logged and does not affect the screen.
						JSONObject json = Utility.getAPIResult(mContext, param);
						Logger.d(Tag, "update read chat:" + json);
					}
				}).start();
			}
			if (mIsShowDialog == true) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				if (mIsOK == false) {
					Logger.d(Tag, "mIsOK" + mIsOK);
					new AlertDialog.Builder(mContext).setPositiveButton(
							mContext.getString(R.string.dialog_yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent = new Intent();
									intent.setClassName(mContext.getPackageName(),
											mContext.getPackageName() + ".App");
									mContext.startActivity(intent);
								}
							}).setMessage(mContext.getString(R.string.msg_error)).show();
				}
			}
		}
		
		

		// style
		final Handler mUpdateHandler = new Handler();
		Logger.d(Tag, "" + mIsCompletedDownloadOfChatImg);
		// The Handler above is created here on the UI thread, so the worker thread only posts to
		// it and every view change runs on the UI thread. Styling happens only when doInBackground
		// ran the download step and no download threw IOException; otherwise the views keep their
		// current look.
		if (mIsChatActivity == true && mIsFileDownloaded == true) {
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					mUpdateHandler.post(new Runnable() {

						@Override
						public void run() {

							Bitmap _temp_img = null;

							// ---- header ---- //
							try {
								// Header background image tiled in both directions. A missing file
								// clears the background and falls back to
								// Color_BG_BulkChat_Header, white if unset, and an unparsable
								// color is ignored. Any other error is only logged.
								BitmapDrawable bitmapDrawable = new BitmapDrawable(
										chatAdater.decodeAndClose(new FileInputStream(new File(
											mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Header_BulkChat"))));
								bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
								mLinerHeader.setBackgroundDrawable(bitmapDrawable);
							} catch (java.io.FileNotFoundException e) {
								Logger.d(Tag, "LinerHeader BGIMG fail");
								mLinerHeader.setBackgroundDrawable(null);
								try {
									mLinerHeader.setBackgroundColor(Color.parseColor(mPreference
											.getString("Color_BG_BulkChat_Header", "#FFFFFF")));
								} catch (Throwable e2) {
								}
							} catch (Throwable e) {
								Logger.d(Tag, "LinerHeader Throwable");
							}

							//btn_return
							try{
								// The text is cleared first and the button takes the image's exact
								// size. If the file is missing, the background is removed and the
								// return label is restored.
								mBtnReturn.setText("");
								_temp_img = chatAdater.decodeAndClose(new FileInputStream(new File(
										mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_Back_BulkChat")));
								mBtnReturn.setHeight(_temp_img.getHeight());
								mBtnReturn.setWidth(_temp_img.getWidth());
								mBtnReturn.setBackgroundDrawable(new BitmapDrawable(_temp_img));
							}catch(java.io.FileNotFoundException e){
								Logger.d(Tag, "btn_return's BGIMG fail");
								mBtnReturn.setBackgroundDrawable(null);
								try{
									mBtnReturn.setText(mContext.getString(R.string.chat_btn_return));
								}catch(Throwable e3){}
							}catch (Throwable e){
								Logger.d(Tag, "btn_return's Throwable");
							}

							// mChatHeader text color
							try {
								// Falls back to black when no header font color is cached. An
								// unparsable value leaves the current color in place.
								mChatHeader.setTextColor(Color.parseColor(mPreference.getString("Color_Font_BulkChat_Header", "#000000")));
							} catch (Throwable e) {
								Logger.d(Tag, "mChatHeader Throwable");
							}
							try {
								// mOption
								mOption.setText("");
								// Same pattern as the return button, using the shared Btn_Option
								// image rather than a bulk-chat one.
								_temp_img = chatAdater.decodeAndClose(new FileInputStream(
									new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_Option")));
								mOption.setHeight(_temp_img.getHeight());
								mOption.setWidth(_temp_img.getWidth());
								mOption.setBackgroundDrawable(new BitmapDrawable(_temp_img));
							} catch (java.io.FileNotFoundException e) {
								Logger.d(Tag, "btn_Option's BGIMG fail");
								mOption.setBackgroundDrawable(null);
							try {
								mOption.setText(mContext.getString(R.string.chat_btn_option));
								} catch (Throwable e2) {
								}
							} catch (Throwable e) {
								Logger.d(Tag, "btn_Option's Throwable");
							}

							// ---- footer ---- //
							try {
								// Footer follows the header pattern, with the
								// Color_BG_BulkChat_Footer fallback.
								BitmapDrawable bitmapDrawable = new BitmapDrawable(
										chatAdater.decodeAndClose(new FileInputStream(new File(
											mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Footer_BulkChat"))));
								bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
								mLinerFooter.setBackgroundDrawable(bitmapDrawable);
							} catch (java.io.FileNotFoundException e) {
								Logger.d(Tag, "LinerFooter's BGIMG fail");
								mLinerFooter.setBackgroundDrawable(null);
								try {
									mLinerFooter.setBackgroundColor(Color
											.parseColor(mPreference.getString(
													"Color_BG_BulkChat_Footer", "#FFFFFF")));
								} catch (Throwable e2) {}
							} catch (Throwable e) {
								Logger.d(Tag, "LinerFooter's Throwable");
							}
							// mBtnSend
							try {
								mBtnSend.setText("");
								// Send buttons take only the image width; their height stays as
								// laid out.
								Bitmap imgBtnSend = chatAdater.decodeAndClose(new FileInputStream(
									new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_Send_BulkChat")));
								mBtnSend.setWidth(imgBtnSend.getWidth());
								mBtnSend.setBackgroundDrawable(new BitmapDrawable(imgBtnSend));
							} catch (java.io.FileNotFoundException e) {
								Logger.d(Tag, "btn_send BGIMG fail");
								mBtnSend.setBackgroundDrawable(null);
							try {
								mBtnSend.setText(mContext.getString(R.string.chat_btn_send));
							} catch (Throwable e2) {
							}
							} catch (Throwable e) {
								Logger.d(Tag, "btn_send Throwable");
							}
							// mBtnImgSend
							try {
								mBtnImgSend.setText("");
								Bitmap imgBtnImgSend = chatAdater.decodeAndClose(new FileInputStream(
									new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_SelectImage_BulkChat")));
								mBtnImgSend.setWidth(imgBtnImgSend.getWidth());
								mBtnImgSend.setBackgroundDrawable(new BitmapDrawable(imgBtnImgSend));
							} catch (java.io.FileNotFoundException e) {
								Logger.d(Tag, "btn_img_send BGIMG fail");
								mBtnImgSend.setBackgroundDrawable(null);
							try {
								mBtnImgSend.setText(mContext.getString(R.string.chat_btn_send_image));
								} catch (Throwable e2) {
								}
							} catch (Throwable e) {
								Logger.d(Tag, "btn_img_send Throwable");
							}

							
							
							
							
							
							// move page buttons, each a third of the screen width
							try {
								// Example: a 1080-pixel-wide screen gives 360, and a 200x100 image
								// then scales to 360 by 100*360/200 = 180, keeping its aspect
								// ratio. Multiplying before the integer division keeps precision.
								// All three buttons share one try, and all decoding happens before
								// any button is touched, so one missing file leaves all three as
								// they were.
								int btnImgWidth = mContext.getResources().getDisplayMetrics().widthPixels / 3;
								
								Bitmap imgBtnMove_Left = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_BulkChat_MovePage_Left")));
								Bitmap imgBtnMove_Center = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_BulkChat_MovePage_Center")));
								Bitmap imgBtnMove_Right = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Btn_BulkChat_MovePage_Right")));

								imgBtnMove_Left = Bitmap.createScaledBitmap(imgBtnMove_Left, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth / imgBtnMove_Left.getWidth()), true);
								imgBtnMove_Center = Bitmap.createScaledBitmap(imgBtnMove_Center, btnImgWidth, (imgBtnMove_Center.getHeight() * btnImgWidth / imgBtnMove_Center.getWidth()), true);
								imgBtnMove_Right = Bitmap.createScaledBitmap(imgBtnMove_Right, btnImgWidth, (imgBtnMove_Right.getHeight() * btnImgWidth / imgBtnMove_Right.getWidth()), true);

								mBtnMoveLeft.setWidth(imgBtnMove_Left.getWidth());
								mBtnMoveLeft.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), imgBtnMove_Left));
								mBtnMoveLeft.setText("");
								
								mBtnMoveCenter.setWidth(imgBtnMove_Center.getWidth());
								mBtnMoveCenter.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), imgBtnMove_Center));
								mBtnMoveCenter.setText("");
								
								mBtnMoveRight.setWidth(imgBtnMove_Right.getWidth());
								mBtnMoveRight.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), imgBtnMove_Right));
								mBtnMoveRight.setText("");
								
							} catch (Exception e) {
								Logger.d(Tag, "btn_move BGIMG fail");
							}
							
							
							
							
							// mScrollView
							try {
								// Unlike the blocks above, any failure here, not only a missing
								// file, falls back to Color_BG_BulkChat_Body, white if unset.
								mScrollView.setBackgroundDrawable(new BitmapDrawable(chatAdater.decodeAndClose(new FileInputStream(new File(
									mExternalPath.getAbsolutePath() + mContext.getString(R.string.storage_path) + "Background_Body_Bulkchat")))));
							} catch (Throwable e) {
								Logger.d(Tag, "mScrollView Throwable");
							try {
								mScrollView.setBackgroundDrawable(null);
									mScrollView.setBackgroundColor(Color
										.parseColor(mPreference.getString("Color_BG_BulkChat_Body", "#FFFFFF")));
								} catch (Throwable e2) {}
							}
						}
					});
				}
			});
			// The thread only posts the styling runnable and ends right after posting it.
			thread.start();
		}
	}
}
