/*
 * Gives the app's screens and web layer one set of hooks for lifecycle and business events, and
 * forwards some of them to ForceOperationX, which holds the tracking logic. The constructor
 * creates the ForceOperationX and probes for the browser SDK, so it must run before any hook is
 * used. launchApp, completeRegistUser, execSettle and onResume reach ForceOperationX; the other
 * hooks have empty bodies. The CV_POINT_ID constants are the keys ForceOperationX uses to look up
 * conversion IDs.
 */
package moc.choppertaro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 *
 * SDKの簡易ラッパー, SDKの使い方のサンプルコードとして参照してください
 *
 *
 */
public class SDKManager {

	/**
	 * Only USER_REGISTERD and SETTLE get conversion IDs in ForceOperationX, so points 0 and 3 are
	 * never sent.
	 */
	public static final int CV_POINT_ID_FOR_APP_START = 0; // 起動した場合
	public static final int CV_POINT_ID_FOR_USER_REGISTERD = 1; // ユーザー登録
	public static final int CV_POINT_ID_FOR_SETTLE = 2; // 決済完了
	public static final int CV_POINT_ID_FOR_USER_QUIT = 3; // 退会完了

	// FORCE
	protected ForceOperationX mFOX;

	//初期化時に利用
	protected Activity 	mActivity;
	protected Context 	mContext;

	/**
	 * Set once in the constructor; isExistLaunchBrowserSDK always returns true.
	 */
	public boolean mIsExistLaunchBrowserSDK;

	//コンストラクタ
	public SDKManager(Activity activity){
		mActivity = activity;
		mContext = activity.getApplicationContext();
		mFOX = new ForceOperationX(activity);

		//ExistLaunchBrowserSDKの存在確認
		mIsExistLaunchBrowserSDK = this.isExistLaunchBrowserSDK();
	}

	/**
	 * 初回起動時にSDKに伝達する
	 * @param cordovaWindow
	 */
	public void launchApp(WebView cordovaWindow){
		// The WebView argument is not used; the launch report needs only the activity.
		mFOX.launchApp();
	}

	/**
	 * 仮登録完了時に呼ばれる
	 */
	public void completeTmpRegistUser(){
	}

	/**
	 * 登録完了時に呼ばれる
	 */
	public void completeRegistUser(){
		// Passing price 0 means no price parameter is attached to the registration conversion.
		mFOX.sendCVPoint(CV_POINT_ID_FOR_USER_REGISTERD, 0);
	}

	/**
	 * 退会処理完了時に呼ばれる
	 */
	public void completeQuitUser(){
	}

	/**
	 * 決済完了時に呼ばれる
	 * @param price
	 * @param productID
	 */
	public void execSettle(int price, String productID){
		// A settlement is reported twice: first as a conversion with the price, then as an
		// analytics event with the same price; productID is not used.
		mFOX.sendCVPoint(CV_POINT_ID_FOR_SETTLE, price);
		mFOX.sendEvent(price);
	}

	/**
	 * チャット設定取得時に呼ばれる
	 */
	public void completeGetChatSettingsTask() {
	}

	/**
	 * ページ表示時に呼ばれる
	 * @param PageName
	 */
	public void showPage(String PageName) {
	}

	/**
	 * JS上のイベント時に呼ばれる
	 *
	 * @param SdkName
	 */
	public void execEventByUserOnJS(String SdkName) {
	}

	/**
	 * 各画面でonResume呼び出し時の処理
	 *
	 * @param TAG
	 */
	public void onResume(String TAG) {
		// Counts a session on every resume, whatever TAG is passed.
		mFOX.sendStartSession();

		// TAG must be non-null, since equals is called on it.
		if (TAG.equals("App")) {

		}
	}

	public void onStart(){
	}

	public void onStop(){
	}
	public void onPause(String TAG) {

		if (TAG.equals("App")) {

		}
	}
	/**
	 * AppのonDestroyで呼び出し
	 *
	 * @param TAG
	 */
	public void onDestroy(String TAG){

		if (TAG.equals("App")){

		}
	}

	/**
	 * インストールリファラ受信時に呼び出すメソッド
	 *
	 */
	public static void onReceiveByInstallReferrer(final Context context, final Intent intent) {
	}

	/**
	 * 外部ブラウザのSDKは存在するか
	 * @return
	 */
	private boolean isExistLaunchBrowserSDK(){
		return true;
	}

	/**
	 * cordovaWindow周りを外部から操作できるようにする
	 * @param cordovaWindow
	 */
	private LinearLayout injectInterfaceLayout(WebView cordovaWindow) {
		// Created before the try, so a layout is returned even if reparenting fails partway.
		LinearLayout linearLayout = new LinearLayout(mActivity);
		try {
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			ViewGroup cordovaWindowParent = (ViewGroup) cordovaWindow.getParent();
			// A view can have only one parent, so the WebView is detached before it is added to
			// the new layout.
			cordovaWindowParent.removeView(cordovaWindow);

			linearLayout.addView(cordovaWindow);

			// linearLayoutをcordovaWindowの親に追加する
			cordovaWindowParent.addView(linearLayout);

			// MATCH_PARENT with weight 1.0 lets the WebView fill the vertical layout.
			ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			cordovaWindow.setLayoutParams(layoutParams);

		} catch (Exception e) {
		}
		return linearLayout;
	}

}
