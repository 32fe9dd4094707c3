/*
 * Hosts the Cordova WebView that runs the bundled HTML pages, and exposes itself and several
 * helper objects to JavaScript as named bridges. onCreate runs device checks, a permission check
 * and a storage check, then either loads index.html or shows a native layout. Launch intents and
 * results from other activities become page-target and URL-parameter values on recieverBridge,
 * where the page can read them. JavaScript calls open chat screens, the camera or gallery, and
 * billing through mSettleWallet. requestPurchace stores the pending log id, product id and money
 * on mSettleWallet, and onActivityResult reads them back. Lifecycle callbacks are forwarded to
 * mSdkManager, and image uploads run in uploadImageTask off the UI thread.
 */
package moc.choppertaro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import moc.choppertaro.sdk.SDKManager;
import moc.choppertaro.util.ImageCommon;
import moc.choppertaro.util.Logger;
import moc.choppertaro.util.Purchase;
import moc.choppertaro.util.Root;
import moc.choppertaro.util.SettleWallet;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings({"rawtypes", "unused"})
public class App extends CordovaActivity implements ActivityCompat.OnRequestPermissionsResultCallback,PermissionRequest.PermissionCallbacks{

	/*アクティビティ呼び出し用変数*/
	static final int ACTIVITY_REQUEST_CODE_CHAT = 1;
	// Request codes given to startActivityForResult and routed by onActivityResult. Camera and
	// gallery each have a profile code and a certify code, so the upload mode survives the round
	// trip without extra state.
	static final int ACTIVITY_REQUEST_CODE_GOOGLE_WALLET = 10;
	static final int ACTIVITY_REQUEST_CODE_CAMERA_FOR_PROFILE = 20;
	static final int ACTIVITY_REQUEST_CODE_CAMERA_FOR_SERTIFY = 21;
	static final int ACTIVITY_REQUEST_CODE_GALLERY_FOR_PROFILE = 30;
	static final int ACTIVITY_REQUEST_CODE_GALLERY_FOR_SERTIFY = 31;
	// A result arriving under this code makes onActivityResult call reload(), which restarts the
	// activity so onCreate repeats its permission check.
	public static final int ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST = 40;

	// Holds the "userId" extra of the latest intent. onStart parses it with Integer.parseInt, so a
	// non-numeric value there throws a NumberFormatException.
	private String notifyValue = new String();

	public static final int CHAT_MODE_NORMAL = 0;
	public static final int CHAT_MODE_RANDOM = 1;
	public static final int CHAT_MODE_BULK = 2;
	// Shared channel between native code and the page. onNewIntent, onActivityResult and the
	// upload task write pageTarget and urlParam values into it, and the page reads them through
	// the "recieverBridge" JavaScript name.
	public recieverBridge recieverBridge;
	private SettleWallet mSettleWallet;
	private SDKManager mSdkManager;
	// Shared by the purchase and restore flows. It is created only when both title and message are
	// non-null, and every failure path dismisses it and sets it back to null.
	private ProgressDialog mProgressDialog = null;
	private ImageCommon mImageCommon;
	private String mProgressDialogTitle;
	private String mProgressDialogMessage;
	// Filled in onCreate from the "id,Q" text in Q.txt, and overwritten by requestPurchace just
	// before the purchase screen opens. The billing branch of onActivityResult then reports both
	// in its result parameters.
	private String mUserQ;
	private String mUserId;
	private WebView webView;
	private PermissionRequest mPermission;

	// Created during construction on the main thread, so runnables posted to it run on the UI
	// thread; the upload task uses it to show its result toast.
	Handler mHandler = new Handler();

	private ChatUserIdManager ChatUserIdManager;
	private ServiceConnection serviceConnection;
	// Filled by restorePurchases from queryMapPurchases and iterated there, one restore call per
	// entry.
	HashMap<String, Purchase> purchases;
	private NotificationManager NotificationManager;

	public Object WebSocketFactory;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Permits all thread operations, so disk and network calls on the main thread raise no
		// StrictMode penalty.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

        // ChangeTargetSDK alters targetSdkVersion only when the webview_quirks_mode resource is
        // true. The value is raised to 23 around creating PermissionRequest and set back to 18
        // only on the granted branch.
        ChangeTargetSDK(18);

		super.onCreate(savedInstanceState);
		super.init();

		// recieverBridge must exist before onNewIntent runs on the launch intent, because every
		// extra handled there is written into it.
		recieverBridge = new recieverBridge(this.getApplicationContext());
		recieverBridge.setActivity(this);
		onNewIntent(getIntent());
		NotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		mSettleWallet = new SettleWallet(this);
		mSdkManager = new SDKManager(this);
		mImageCommon = new ImageCommon(this.getApplicationContext());
		ChatUserIdManager = new ChatUserIdManager(this.getApplicationContext());

		//Root端末判定処理
		Root Root = new Root();
		// Any exception from the checks is swallowed and startup continues. On a positive check
		// the activity finishes, shows a toast, and returns before the WebView is wired up.
		try{

			if(getResources().getBoolean(R.bool.isCheckRootedDevice) && Root.isDeviceRooted()){
				finish();
				Toast.makeText(App.this, "Root化された端末ではご使用できません", Toast.LENGTH_LONG).show();
				return;
			}else if(getResources().getBoolean(R.bool.isCheckNoxAppPlayer) && Root.checkNox(this)){
				finish();
				Toast.makeText(App.this, "現在利用できません", Toast.LENGTH_LONG).show();
				return;
			}

		}catch(Exception e){}

		// appView is only available after super.init(), so this line cannot move above it.
		webView = (WebView) appView.getEngine().getView();
		ViewGroup rootView = (ViewGroup) webView.getRootView();
		ChangeTargetSDK(23);
		mPermission = new PermissionRequest(this, this);

		// Without the permissions, the page is not loaded and the permission layout is shown
		// instead. PermissionCallback later either finishes the activity or reloads it.
		if(!mPermission.requestCheckPermission()){

			mSdkManager.launchApp(this.webView);
			setContentView(R.layout.permission);

		}else{

			ChangeTargetSDK(18);

			// Q.txt is read from the storage_path location below, so startup stops here unless
			// external storage reports MEDIA_MOUNTED.
			if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){

				finish();
				Toast.makeText(App.this, "SDカードが入っていることを確認してください", Toast.LENGTH_LONG).show();

			}else{

				// For a deep-link URI, the path is stored without its leading slash. For example,
				// the path "/mypage?x=1" stores openPath "mypage" and openQuery "x=1".
				if(getIntent().getData() !=  null){

					Uri uri = getIntent().getData();
					if(uri.getPath() != null && !uri.getPath().equals("")){

						recieverBridge.setStringValue("isSelectedOpen", "true");
						recieverBridge.setStringValue("openPath", uri.getPath().substring(1,uri.getPath().length()));
						recieverBridge.setStringValue("openQuery", uri.getQuery());

					}else{

						recieverBridge.setStringValue("isSelectedOpen", "false");

					}

				}

				// Makes the hardware volume keys adjust the notification stream while this
				// activity is in front.
				setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

				// Each second argument becomes a global object name in the page's JavaScript.
				// Renaming one here breaks every script call that uses the old name.
				webView.addJavascriptInterface(recieverBridge, "recieverBridge");
				webView.addJavascriptInterface(new StatusIconManager(this.getApplicationContext()), "StatusIconManager");
				webView.addJavascriptInterface(new SubStartReceiver(this.getApplicationContext()), "SubStartReceiver");
				webView.addJavascriptInterface(ChatUserIdManager, "ChatUserIdManager");

				webView.addJavascriptInterface(this, "App");

				/* ロードアプリ */
				mSdkManager.launchApp(this.webView);

				//ユーザーIDの取得
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

				// QとIDがファイルで取得できているかを確認する
				mUserQ = Utility.getProperty(getString(R.string.storage_path)+"Q.txt");

				// Q.txt holds "id,Q". For "123,abc", mUserId becomes "123" and mUserQ becomes
				// "abc". For an empty value, mUserId becomes "" and the second split is skipped.
				if(!mUserQ.equals(Utility.CODE_ERROR)){
					mUserId = mUserQ.split(",")[0];
					if(!mUserQ.equals("")){
						mUserQ = mUserQ.split(",")[1];
					}
				}


				// The native index layout appears only when auto transition is off, no id was read
				// and RegistMode is not 1. An empty id is not null, so in that case the HTML page
				// is loaded.
				if(!getResources().getBoolean(R.bool.auto_transition_regist_form) && mUserId == null && pref.getInt("RegistMode",0) != 1) {

					setContentView(R.layout.index);

				}else{

					super.loadUrl("file:///android_asset/www/index.html");
				}
			}

		}

	}

	// Restarts the activity with its current intent and no transition animation. Calling
	// overridePendingTransition on both sides of finish/startActivity suppresses both the exit and
	// the enter animation.
	public void reload() {

       Intent intent = getIntent();

       overridePendingTransition(0, 0);

       intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

       finish();

       overridePendingTransition(0, 0);

       startActivity(intent);

	}

	// The View parameter lets the method serve as a layout click handler. Storing RegistMode 1
	// before reload() makes the next onCreate skip the native index layout and load the page.
	public void RegistStart(View view){

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("RegistMode", 1);
		editor.commit();

		reload();

	}

	@Override
	public void onStart() {

		super.onStart();

        // The launch intent's id is applied again on every start. Skipping this would lose the
        // notification target after the activity returns from the background.
        if(!(notifyValue == null) && !notifyValue.equals("")){

			recieverBridge.setID(Integer.parseInt(notifyValue));
	    }

        mSdkManager.onStart();

    }

	@Override
	public void onRestart() {
		super.onRestart();
	}
    @Override
    public void onPause(){

    	super.onPause();

		// Leaving the foreground resets the chat user id and status before the SDK pause hook
		// runs.
		ChatUserIdManager.setDefaultUserId();
		ChatUserIdManager.resetStatus();
		mSdkManager.onPause("App");

    }

    @Override
	public void onStop() {

	    super.onStop();
	    mSdkManager.onStop();

	}

    @Override
	public void onResume() {

	    super.onResume();
	    mSdkManager.onResume("App");

	}

    @Override
    public void onUserLeaveHint(){

		super.onUserLeaveHint();
		ChatUserIdManager.setDefaultUserId();
		ChatUserIdManager.resetStatus();

	}

    // Starts ChatReceiverService as a started service; the connection object built here is not
    // passed to any bind call.
    public void startReceiver(){

        serviceConnection = new ChatServiceConnection();
        Intent intent = new Intent(this,moc.choppertaro.ChatReceiverService.class);
        startService(intent);

    }

	@Override
	public void onDestroy() {

		// The billing service is unbound before the SDK destroy hook and super.onDestroy.
		mSettleWallet.UnbindBillingService();
		mSdkManager.onDestroy("App");
		super.onDestroy();

	}

	@Override
	public void onNewIntent(Intent intent) {

		// onCreate also calls this method with the launch intent, so new and first intents share
		// the same parsing.
		String userId = intent.getStringExtra("userId");

		if(userId != null){

			recieverBridge.setStartMode("notification");
			recieverBridge.setID(new Integer(userId));

		}

		String douhouID = intent.getStringExtra("douhouID");

		if(douhouID != null){

			recieverBridge.setStartMode("notification");
			recieverBridge.setDouhouId(new Integer(douhouID));

		}

		String supportMailID = intent.getStringExtra("MailId");
		if(supportMailID != null){

			recieverBridge.setStartMode("notification");
			// If MailNo is absent, the concatenation inserts the text "null", e.g.
			// "MailId=5&MailNo=null".
			recieverBridge.setUrlParam("MailId=" + supportMailID + "&MailNo=" + intent.getStringExtra("MailNo"));

		}

		String pageTarget = intent.getStringExtra("pageTarget");
		String urlParam = intent.getStringExtra("urlParam");

		// Extra combinations override any pageTarget extra. userId plus douhouID gives
		// "apl_campaign", and userId plus MailId gives "apl_help_in_answer"; douhouID is checked
		// first when all three are present.
		if(userId != null && douhouID != null){

			pageTarget = "apl_campaign";

		}else if(userId != null && supportMailID != null){

			pageTarget = "apl_help_in_answer";

		}

		Logger.d(TAG,"userId:" + userId + "/douhouID:" + douhouID + "/supportMailID:" + supportMailID + "/pageTarget:" + pageTarget);

		if(pageTarget != null){
			recieverBridge.setPageTarget(pageTarget);

			// urlParam is applied only together with a page target, so a urlParam extra without
			// one is ignored.
			if(urlParam != null) {

				recieverBridge.setUrlParam(urlParam);

			}
		}
		notifyValue = intent.getStringExtra("userId");


		Uri uri = intent.getData();
		// A URI whose view parameter equals "reload" makes the existing activity load index.html
		// again.
		if(uri != null && uri.getQueryParameter("view") !=null && uri.getQueryParameter("view").equals("reload")) {

			super.loadUrl("file:///android_asset/www/index.html");

		}
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void move(String page) {

		// Hands any URL from the page to the system ACTION_VIEW intent, so another app handles it.
		Uri uri = Uri.parse(page);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);

	 }

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void changeChatActivity(
			String targetId,
			String targetName,
			String nowPage,
			String urlParam,
			int mode) {

		// Billing is unbound before leaving for the chat screen. The chat result returns under
		// ACTIVITY_REQUEST_CODE_CHAT and can set the next page target.
		mSettleWallet.UnbindBillingService();
		Intent intent = new Intent(App.this, chatActivity.class);

		intent.putExtra("targetUserID", targetId);
		intent.putExtra("targetUserName",targetName);
		intent.putExtra("pageTarget", nowPage);
		intent.putExtra("URLParam",urlParam);
		intent.putExtra("mode",mode);
		Logger.d("DEBUG","start chat Activity");
		startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CHAT);

	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void changeBulkChatActivity(
			String[] targetId,
			String[] targetName,
			String nowPage,
			String urlParam,
			String[] targetBoardMsg,
			int mode) {

		mSettleWallet.UnbindBillingService();
		Intent intent = new Intent(App.this, chatActivity.class);

		// The targets and board messages are passed as String[] extras, so chatActivity must read
		// them as arrays.
		intent.putExtra("targetUserID", targetId);
		intent.putExtra("targetUserName",targetName);
		intent.putExtra("pageTarget", nowPage);
		intent.putExtra("URLParam",urlParam);
		intent.putExtra("targetBoardMsg",targetBoardMsg);
		intent.putExtra("mode",mode);
		Logger.d("DEBUG","start chat Activity");
		startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CHAT);

	}

	/**
	 * カメラ起動
	 *
	 *@param uploadMode アップロード画像種類（0：プロフ画像、1：年齢認証画像）
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void startCamera(int uploadMode) {
		//ガベージコレクション実行
		System.gc();
		// mImageCommon builds the capture intent. An uploadMode of 1 selects the certify code and
		// any other value the profile code; that code later picks "age_certify" or "" as the
		// upload mode.
		Intent intent = mImageCommon.launchCamera();
		if(uploadMode == 1) {
			startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CAMERA_FOR_SERTIFY);
		} else {
			startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CAMERA_FOR_PROFILE);
		}
	}

	/**
	 * ギャラリーの起動
	 *
	 *@param uploadMode アップロード画像種類（0：プロフ画像、1：年齢認証画像）
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void startGallery(int uploadMode) {
		//ガベージコレクション実行
		System.gc();
		// An ACTION_GET_CONTENT request for any image type, routed by uploadMode the same way as
		// startCamera.
		Intent intentGallery = new Intent();
		intentGallery.setType("image/*");
		intentGallery.setAction(Intent.ACTION_GET_CONTENT);
		if(uploadMode == 1) {
			startActivityForResult(intentGallery, ACTIVITY_REQUEST_CODE_GALLERY_FOR_SERTIFY);
		} else {
			startActivityForResult(intentGallery, ACTIVITY_REQUEST_CODE_GALLERY_FOR_PROFILE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode){

		    case ACTIVITY_REQUEST_CODE_CHAT:

		        // Only an OK result copies the page target and URL parameter back to the bridge; a
		        // cancelled chat leaves the bridge unchanged.
		        if(resultCode == RESULT_OK){

		        	String pageTarget = intent.getStringExtra("pageTarget");

		        	if(pageTarget != null){
			 			recieverBridge.setPageTarget(pageTarget);
		        	}

		        	String urlParam = intent.getStringExtra("urlParam");

		        	if(urlParam != null){
		        		recieverBridge.setUrlParam(urlParam);
		        	}

		        }

			break;

			case ACTIVITY_REQUEST_CODE_GOOGLE_WALLET:

				mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "-billing onResult resultCode:" + resultCode);

				if(intent != null){

					// RESPONSE_CODE defaults to 1 when absent. A value of 1 only unbinds the
					// service. Any other value checks the purchase and clears the pending state,
					// and only 0 also reports the settlement and routes the page.
					int res = intent.getIntExtra("RESPONSE_CODE", 1);
					mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "-billing onResult res:" + res);

					if(res != 1){

						mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "--billing update SettleLog");

						// checkResponsePurchase returning 0 yields "Result=OK"; any other value
						// yields "Result=NG".
						int nCheckResult = mSettleWallet.checkResponsePurchase(intent, mUserQ, mUserId);
						String nProductId = mSettleWallet.getSettleProductId();

						// 決済中の情報をリセット
						mSettleWallet.setSettleLogId(0);
						mSettleWallet.setSettleProductId("");

						if(res == 0){

							// The money is read and zeroed before execSettle, so a later result
							// cannot report the same amount again.
							int nMoney = mSettleWallet.getSettleMoney();
							mSettleWallet.setSettleMoney(0);
							this.execSettle(nMoney, nProductId);

							String paramResult;
							if(nCheckResult == 0){
								paramResult = "Result=OK";
							}else{
								paramResult = "Result=NG";
							}

							// The page receives a JSON array string such as
							// ["Result=OK","Q=abc","id=123"] together with the confirm page
							// target.
							JSONArray parmaArray = new JSONArray();
							parmaArray.put(paramResult);
							parmaArray.put("Q=" + mUserQ);
							parmaArray.put("id=" + mUserId);

							recieverBridge.setUrlParam(parmaArray.toString());

							recieverBridge.setPageTarget("apl_settle_googlewallet_confirm");

						}

					}else{

						mSettleWallet.UnbindBillingService();

					}

				}

			break;

			case ACTIVITY_REQUEST_CODE_CAMERA_FOR_PROFILE:
			case ACTIVITY_REQUEST_CODE_CAMERA_FOR_SERTIFY:
				Logger.d("App","return from Camera");
				if (resultCode == RESULT_OK) {
					uploadImageTask taskSendImage;
					try {
						// An empty path from saving the capture skips the upload. Any exception is
						// only printed.
						String takeImagePath = mImageCommon.saveImageFromCameraIntent();
						if(!"".equals(takeImagePath)) {
							taskSendImage = new uploadImageTask(takeImagePath,requestCode == ACTIVITY_REQUEST_CODE_CAMERA_FOR_SERTIFY ? "age_certify" : "", this);
							taskSendImage.execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				break;
			case ACTIVITY_REQUEST_CODE_GALLERY_FOR_PROFILE:
			case ACTIVITY_REQUEST_CODE_GALLERY_FOR_SERTIFY:
				Logger.d("App","return from Gallary");
				if (resultCode == RESULT_OK) {

					try {
						uploadImageTask taskSendImage;
						String[] result = mImageCommon.getImagePathFromGalleryIntent(intent);
						// result[0] is a status code. 0 means result[1] holds the file path, and
						// 1001 to 1004 map to toast messages. Any other code leaves nErrNum at 0
						// and does nothing.
						int myResultCode = Integer.parseInt(result[0]);

						if(myResultCode == 0) {
							String selectImagePath = result[1];
							if(!"".equals(selectImagePath)) {
								taskSendImage = new uploadImageTask(selectImagePath,requestCode == ACTIVITY_REQUEST_CODE_GALLERY_FOR_SERTIFY ? "age_certify" : "", this);
								taskSendImage.execute();

							}

						} else {

							int nErrNum = 0;

							switch(myResultCode) {

								case 1001:

									nErrNum = R.string.msg_open_image_error_no_uri;
									break;

								case 1002:

									nErrNum = R.string.msg_open_image_error_no_data;
									break;

								case 1003:

									nErrNum = R.string.msg_open_image_error_exception;
									break;

								case 1004:

									nErrNum = R.string.msg_open_image_error_no_file;
									break;

								default:

									break;

							}

						if(nErrNum != 0) {

								Toast.makeText(getApplicationContext(), nErrNum, Toast.LENGTH_LONG).show();
								// Returning here ends onActivityResult after the toast; nothing
								// follows in this case anyway.
								return;

							}

						}

					} catch (Exception e) {

						e.printStackTrace();

					}

				}

				break;

			case ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST:

				reload();

				break;

		}
	}

	/**
	 * 決済処理画面を起動する
	 * @param productId
	 * @param logId
	 * @param payload
	 * @param UserQ
	 * @param UserId
	 * @param key
	 * @param money
	 * @param producttype
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void requestPurchace(
			final String productId,
			final int logId,
			final String payload,
			final String UserQ,
			final String UserId,
			final String key,
			final int money,
			final int producttype
			){

		mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "-billing requestPurchace start:" + productId);

		// An empty productId skips the whole purchase and only the two log lines run. A null
		// productId does not match "" and proceeds.
		if(!"".equals(productId)){

			// The encoded key must be set on mSettleWallet before binding, since the bind callback
			// uses the same instance.
			if(key == null || key.equals("")){

				Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
				return;

			}else{

				mSettleWallet.setBase64EncodedKey(key);

			}

			if(mProgressDialogTitle != null && mProgressDialogMessage != null){

				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setTitle(mProgressDialogTitle);
				mProgressDialog.setMessage(mProgressDialogMessage);
				mProgressDialog.show();

			}


			mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "-billing Starting setup.");
			mSettleWallet.BindBillingService(new SettleWallet.OnBindServiceFinishedListener() {
				@Override
				public void onBindServiceFinished(Boolean result) {

					mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "-billingbind complete");
					if (!result) {

						mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "-billingbind error");
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();

					} else {
						// ここで決済前に今までの決済を見て未消費のものがあれば消費処理
						// 消費処理完了後に新たな決済の開始

						List<Purchase> getPurchases = null;
						try {

							// producttype 1 queries "subs" and any other value queries "inapp".
							// Only producttype 0 consumes earlier unconsumed purchases before the
							// new buy intent is requested.
							if(producttype == 1){

								getPurchases = mSettleWallet.queryPurchases("subs");

							}else{

								getPurchases = mSettleWallet.queryPurchases("inapp");

							}

						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if(producttype == 0 && getPurchases != null){

							mSettleWallet.updateUnConsume(getPurchases, UserQ, UserId);

						}

						final PendingIntent pendingIntent = mSettleWallet.getBuyIntent(
								productId,
								payload,
								producttype);

						mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "-biling get pendingIntent:" + pendingIntent);

						if (pendingIntent != null) {

							try {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}

								// Stored before the purchase screen opens, so the
								// ACTIVITY_REQUEST_CODE_GOOGLE_WALLET branch of onActivityResult
								// can read the log id, product and money.
								mSettleWallet.setSettleLogId(logId);
								mSettleWallet.setSettleProductId(productId);
								mSettleWallet.setSettleMoney(money);
								mUserQ = UserQ;
								mUserId = UserId;

								// The result returns to onActivityResult under
								// ACTIVITY_REQUEST_CODE_GOOGLE_WALLET; the zeros mean no flags and
								// no extra flags.
								startIntentSenderForResult(pendingIntent.getIntentSender(),
										ACTIVITY_REQUEST_CODE_GOOGLE_WALLET, new Intent(),
										0,
										0,
										0);

							} catch (IntentSender.SendIntentException e) {

								mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "-billing intent start error");
								e.printStackTrace();

								if (mProgressDialog != null) {

									mProgressDialog.dismiss();
									mProgressDialog = null;

								}

								Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();

							}

						} else {

							if (mProgressDialog != null) {

								mProgressDialog.dismiss();
								mProgressDialog = null;

							}

							Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}, producttype);
		}

		mSettleWallet.outputDebugLog(mSettleWallet.mOutputLogFlg, TAG, "-billing requestPurchace end");

	}

	/**
	 * Restoreの処理
	 * 購入情報を取得しPAL側に送信する
	 * @param key
	 * @param producttype
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void restorePurchases(
			final String key,
			final int producttype,
			final String UserId,
			final String UserQ
			){

		// A missing key stops the restore with an error toast before any dialog is shown or the
		// service is bound.
		if(key == null || key.equals("")){

			Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
			return;

		}else{

			mSettleWallet.setBase64EncodedKey(key);

		}

		if(mProgressDialogTitle != null && mProgressDialogMessage != null){

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setTitle(mProgressDialogTitle);
			mProgressDialog.setMessage(mProgressDialogMessage);
			mProgressDialog.show();

		}

		mSettleWallet.BindBillingService(new SettleWallet.OnBindServiceFinishedListener() {
			@Override
			public void onBindServiceFinished(Boolean result) {
				if(!result){

					if(mProgressDialog != null){

						mProgressDialog.dismiss();
						mProgressDialog = null;

					}

					Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();

				}else{

					try {

						// Each stored purchase is sent on with the given user id and Q. The
						// continue toast appears even when the map is empty.
						purchases = mSettleWallet.queryMapPurchases();

						if (purchases != null && purchases.size() > 0) {

							Iterator<Map.Entry<String,Purchase>> it = purchases.entrySet().iterator();

							while(it.hasNext()){

								Map.Entry<String,Purchase> entry = it.next();
								Purchase val = entry.getValue();

								// ここで、PALにレスポンスを投げる
								mSettleWallet.restorePurchasesPAL(val, UserId, UserQ);

							}

						}

						Toast.makeText(getBaseContext(), getString(R.string.msg_settle_wallet_continue_restore), Toast.LENGTH_SHORT).show();

					} catch (RemoteException e) {

						e.printStackTrace();
						Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();

					} catch (JSONException e) {

						e.printStackTrace();
						Toast.makeText(getBaseContext(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();

					}


					// The dialog is dismissed and billing unbound on both the success and
					// exception paths of a successful bind.
					if(mProgressDialog != null){

						mProgressDialog.dismiss();
						mProgressDialog = null;

					}

					mSettleWallet.UnbindBillingService();

				}


			}
		}, producttype);

	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void completeTmpRegistUser() {
		mSdkManager.completeTmpRegistUser();
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void completeRegistUser() {
		mSdkManager.completeRegistUser();
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void completeQuitUser() {
		mSdkManager.completeQuitUser();
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void execSettle(int price, String productID) {
		mSdkManager.execSettle(price, productID);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showPage(String PageName) {
		mSdkManager.showPage(PageName);
	}

	@SuppressWarnings({"unused"})
	@JavascriptInterface
	public void execSdkEventByUserOnJS(final String SdkName) {

		// JavascriptInterface methods are called on a WebView background thread, so the SDK event
		// is moved to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mSdkManager.execEventByUserOnJS(SdkName);

			}

		});

	}

	// Not annotated with JavascriptInterface, so page scripts cannot call it even though App is
	// exposed to them.
	@SuppressWarnings({"unused"})
	public boolean isExistLaunchBrowserSDK() {
		return mSdkManager.mIsExistLaunchBrowserSDK;
	}

	/**
	 * キャンペーン通知をステータスバーから消す
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void cancelCampaignNotification(){
		// Removes the status-bar notification posted with id -10; the value must match the id used
		// when that notification was posted.
		NotificationManager.cancel(-10);
	}

	/**
	 * サポート返信通知をステータスバーから消す
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void cancelSupportReplyNotification(){
		NotificationManager.cancel(-20);
	}

	/**
	 * 未消費の決済を消費処理し、サブスクの確認を行う
	 * @param UserId 	ユーザID
	 * @param UserQ		ユーザQ
	 * @param LicenseKey ライセンスキー
	 */
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void checkSettleConsumeInapp(
			final String UserId,
			final String UserQ,
			final String LicenseKey
			){

		// With no license key, the check returns silently and nothing is bound or consumed.
		if(LicenseKey == null || LicenseKey.equals("")){

			return;

		}else{

			mSettleWallet.setBase64EncodedKey(LicenseKey);

		}

		// Binds with product type 0, consumes every unconsumed "inapp" purchase that was found,
		// and then checks subscriptions for the same user.
		mSettleWallet.BindBillingService(new SettleWallet.OnBindServiceFinishedListener() {
			@Override
			public void onBindServiceFinished(Boolean result) {

				if(result){

					List<Purchase> getPurchases = null;

					try {

						getPurchases = mSettleWallet.queryPurchases("inapp");

					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if(getPurchases != null){

						mSettleWallet.updateUnConsume(getPurchases, UserQ, UserId);

					}

					mSettleWallet.CheckSubscription(UserId,UserQ);

				}

			}
		}, 0);

	}

	@JavascriptInterface
	public String getXmlString(String resourceName){

		String resourceValue = "";

		try{

			// getIdentifier returns 0 for an unknown name, and getString(0) then throws. The catch
			// turns that into the "" default.
			int resourceID = getResources().getIdentifier(resourceName, "string", getPackageName());
			resourceValue = getString(resourceID);

		}catch(Exception e){

			e.printStackTrace();

		}

		return resourceValue;

	}

	@JavascriptInterface
	public boolean getXmlSettingBool(String resourceName){

		Boolean resourceValue = false;

		try{

			// Any exception while reading the bool resource leaves the default false.
			// Boolean.valueOf is true only for the text "true", ignoring case.
			int resourceID = getResources().getIdentifier(resourceName, "bool", getPackageName());
			String StrResultValue = getString(resourceID);
			resourceValue = Boolean.valueOf(StrResultValue);

		}catch(Exception e){

			e.printStackTrace();

		}

		return resourceValue;

	}

	@JavascriptInterface
	public int getXmlSettingIntger(String resourceName){

		int resourceValue = 0;

		try{

			int resourceID = getResources().getIdentifier(resourceName, "integer", getPackageName());
			String strResourceValue = getString(resourceID);
			// Any lookup or number-format failure returns 0.
			resourceValue = Integer.valueOf(strResourceValue);

		}catch(Exception e){

			e.printStackTrace();

		}

		return resourceValue;

	}

	@JavascriptInterface
    public void clearAppCache(){

		// clearCache is posted to the WebView's thread because this bridge method is called off
		// the UI thread.
		webView.post(new Runnable() {

			@Override
			public void run() {

				appView.clearCache();

			}

		});

    }

	/**
	 *
	 * 画像アップロード用 非同期処理クラス
	 *
	 *
	 */
	private class uploadImageTask extends AsyncTask<Void,Integer,Integer> {

		/**
		 * mUserID stays "" when Q.txt is unreadable. doInBackground then skips the upload and
		 * returns -1, which shows the generic error message.
		 */
		private String mSendFilePath = "";
		private String mUploadMode = "";
		private ProgressDialog mDialog = null;
		private String mUserID = "";
		private String mUserQ = "";
		private Context mContext;
		private final String TASK_TAG = "uploadImageTask";

		public uploadImageTask(String filePath,String uploadMode,Context context) {
			mSendFilePath = filePath;
			mUploadMode = uploadMode;
			mContext = context;

			// Reads the same "id,Q" text as onCreate. Here the second split always runs when the
			// read succeeds, so a value without a comma throws ArrayIndexOutOfBoundsException
			// inside the constructor.
			mUserQ = Utility.getProperty(getString(R.string.storage_path)+"Q.txt");
			if(!mUserQ.equals(Utility.CODE_ERROR)){
				mUserID = mUserQ.split(",")[0];
				mUserQ = mUserQ.split(",")[1];
			} else {
				mUserQ = "";
			}
		}

		@Override
		protected void onPreExecute() {
			Logger.d(TASK_TAG,"onPreExecute");
			// アップロード中のダイアログを表示
			mDialog = new ProgressDialog(mContext);
			// The dialog shows a spinner and picks its message from the upload mode: "age_certify"
			// or profile.
			mDialog.setIndeterminate(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if("age_certify".equals(mUploadMode)) {
				mDialog.setMessage(getString(R.string.msg_uploading_certify_image));
			} else {
				mDialog.setMessage(getString(R.string.msg_uploading_prof_image));
			}
			mDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Logger.d(TASK_TAG,"mSendFilePath:" + mSendFilePath);
			// -1 is the default result when the path or user id is empty or the upload throws.
			int uploadResult  = -1;

			if(!"".equals(mSendFilePath) && !"".equals(mUserID)) {
				try {
					//画像アップロード
					Logger.d(TASK_TAG,"start uplaod image");
					String postUrl = "https://" + getResources().getString(R.string.domain) + "/p/api_upload.asp";
					// The width comes from the UploadImageWidth preference, defaulting to 0. The
					// returned code drives the message chosen in onPostExecute.
					uploadResult = mImageCommon.uploadImageFile(mSendFilePath, postUrl, recieverBridge.getPreferenceValueForInt("UploadImageWidth", 0), mUserID, mUserQ, mUploadMode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return uploadResult;
		}

		@Override
		protected void onPostExecute(final Integer result) {

			mDialog.dismiss();

			String displayResult;

			//結果メッセージ表示
			if(result == 0) {
				// 0 is success, and the message depends on mOpenProfImage. A positive result is
				// put into {Size}; for example, 5 turns "{Size}" into "5". A negative result shows
				// the generic error.
				if(mImageCommon.mOpenProfImage == 1){
					displayResult = getXmlString("msg_upload_success");
				}else{
					displayResult = getXmlString("msg_upload_success_closed");
				}

			} else if (result > 0) {
				displayResult = getXmlString("msg_upload_error_size_over").replace("{Size}",String.valueOf(result));
			} else {
				displayResult = getXmlString("msg_upload_error");
			}

			final String displayResultTemp = displayResult;

			// The toast and follow-up intent are posted through mHandler, so they run on the main
			// thread.
			new Thread(new Runnable() {
					@Override
					public void run() {
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), displayResultTemp, Toast.LENGTH_LONG).show();
									// After a successful profile upload with mOpenProfImage equal
									// to 1, App is started again with pageTarget "CurrentPage".
									// onNewIntent parsing then hands the Q and id parameters to
									// recieverBridge.
									if("".equals(mUploadMode) && result == 0 && mImageCommon.mOpenProfImage == 1) {
											Intent intent = new Intent();
											intent.setClassName(mContext.getPackageName(),mContext.getPackageName()+".App");
											JSONArray paramArray = new JSONArray();
											paramArray.put("Q=" + mUserQ);
											paramArray.put("id=" + mUserID);
											intent.putExtra("urlParam", paramArray.toString());
											intent.putExtra("pageTarget", "CurrentPage");
											mContext.startActivity(intent);
									}
								}
							});
					}
			}).start();

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards the system permission result so PermissionRequest can decide and call
		// PermissionCallback.
		mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void PermissionCallback(int result) {
		// A result of 1 closes the app, and any other value reloads it to repeat the checks in
		// onCreate.
		if(result == 1){
			finish();
		}else{
			reload();
		}
	}

	/**
	 * targetSDKバージョンを変更する
	 */
	private void ChangeTargetSDK(int SDKVersion){
		// Changes the shared ApplicationInfo object in place, so the new targetSdkVersion holds
		// for later checks until the next call.
		if(getResources().getBoolean(R.bool.webview_quirks_mode)){
			this.getApplicationInfo().targetSdkVersion = SDKVersion;
		}
	}

}
