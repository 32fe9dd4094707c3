package moc.choppertaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import classes.chat.chatScrollView;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import moc.choppertaro.sdk.SDKManager;
import moc.choppertaro.util.Callback;
import moc.choppertaro.util.ImageCommon;
import moc.choppertaro.util.Logger;

//------------------------------------
// クラス定義
//------------------------------------
/** チャット画面 */
public class chatActivity extends Activity implements Callback, ActivityCompat.OnRequestPermissionsResultCallback,
		PermissionRequest.PermissionCallbacks {

	//------------------------------------
	// フィールド定義
	//------------------------------------
	/** デバッグ用のTag */
	private String Tag = "chatAcitivity";
	/** プリファレンス */
	protected SharedPreferences mPreference;

	//------------------------------------------------------------
	// 1to1チャット・1to複数チャット切り替え用モード
	//	0:1to1チャット
	//	2:1to複数チャット
	private int mMode = 0;
	//-----------------------------------------------------------
	// 削除モード（0：論理削除 それ以外：物理削除）
	private Integer mDeleteMode;
	// 自分のユーザID
	protected String mUserID;
	// 目的の会員のユーザID
	protected String mTargetUserID;
	//-----------------------------------------
	// 目的の会員のユーザID
	protected String[] aTargetUserID;

	// 自分のQ
	protected String mQ;
	// 自分のユーザ名
	protected String mUserName;
	// 目的の会員のユーザ名
	protected String mTargetUserName;
	//-----------------------------------------
	// 目的の会員のユーザ名
	protected String[] aTargetUserName;
	//-----------------------------------------
	//　遷移時に渡された流し文
	protected String[] aTargetBoardMsg;

	// 相手の性別
	private int targetSex = 0;
	// ログリスト
	public chatScrollView mLogList;
	// DB
	private SQLiteDatabase mDB;
	// カーソル
	private Cursor mCursor;

	// アダプター
	public chatAdater chatListAdapter;
	// アダプター
	public bulkchatAdater bulkchatListAdapter;

	// スクロール位置の保持用（先頭行の上端オフセット）
	private int mScrolledPositionY = -1;
	// スクロールトップ位置の保持用（トップからのカウント）
	private int mScrollTopPositionY = -1;

	// アラート表示フラグ
	static boolean mDispAlertFlg = true;

	// チャットID
	private int mChatID = 0;


	// コンテキスト
	protected Context mContext;

	// HTMLページ
	private String mPageForHTML;

	// 未送信メッセージのチェック用タイマー
	private Timer m_CheckUnsendTimer;
	// 未送信メッセージ一覧
	private ArrayList<Integer> m_UnSendID = new ArrayList<Integer>();
	//-----------------------------------
	// SDKManager
	private SDKManager mSDKManager;
	// 設定データ取得完了数
	private int sumSettleCountBefore;
	private int sumSettleCountAfter;
	//-----------------------------------
	// インテントでchatserviceと連携する為のIF
	public IChatReceiverService chatReceiverServiceIf;

	//-----------------------------------
	// ステータスバーへのお知らせアイコンの管理
	private NotificationManager NotificationManager;
	// ハンドラ
	Handler mUpdateHandler = new Handler();

	private ImageCommon mImageCommon;

	private ChatUserIdManager mChatUserIdManager;

	@Override
	public void onStart() {
		Logger.d(Tag, "onStart");
		super.onStart();
	}

	@Override
	public void onPause() {
		Logger.d(Tag, "onPause");
		
		if (mMode == 0) {// 1対1チャット
			// 表示位置を保存
			mScrollTopPositionY = mLogList.getFirstVisiblePosition();
			// 先頭行の上端位置
			if (mLogList.getChildCount() > 0) {
				// The top edge of the first visible row is saved together with its position so
				// that onResume can restore the exact pixel offset. When the list has no rows, -1
				// marks that there is nothing to restore, and onResume then jumps to the last row
				// instead.
				mScrolledPositionY = mLogList.getChildAt(0).getTop();
			} else {
				mScrolledPositionY = -1;
			}

			// アダプタを外す。
			mLogList.setAdapter(null);
			// The adapter is detached from the list before it is cleared and stopped. onResume
			// always builds a fresh adapter, so this one is never reused.
			chatListAdapter.clear();
			chatListAdapter.stop();
		}

		// statusをbackgroundに設定
		mChatUserIdManager.setStatus("background");

		// インテントの連携解除
		if (chatReceiverServiceIf != null) {
			// callBack用の登録解除
			try {
				// Unregistering goes through the bound interface, so it has to happen before
				// unbindService. After unbinding, the callback could no longer be removed.
				chatReceiverServiceIf.unregisterCallback(callback);
			} catch (NullPointerException e) {
				Logger.d(Tag, "NullPointerException unregisterCallback");
			} catch (RemoteException e) {
				Logger.d(Tag, "RemoteException unregisterCallback");
			}
			Logger.d(Tag, "unbindService");
			unbindService(chatServiceConn);
			// Clearing the reference makes a second onPause skip the unbind. onResume binds again
			// and sets it anew.
			chatReceiverServiceIf = null;
		}
		// サービス停止
		if (mPreference.getInt("PushType", 0) == 2 && mPreference.getBoolean("GCMReg", false)) {
			if (WebSocketManager.isOpend()) {
				WebSocketManager.close();
			}
			if (Utility.isServiceRunning(getApplicationContext(), ChatReceiverService.class)) {
				stopService(new Intent(getApplicationContext(), ChatReceiverService.class));
			}
		}

		// 未送信メッセージの自動送信タイマーを停止する
		try {
			// Cancel drops any scheduled check, and purge removes the cancelled tasks from the
			// queue. A timer that was never created throws NullPointerException, which is ignored
			// below.
			m_CheckUnsendTimer.cancel();
			m_CheckUnsendTimer.purge();
		} catch (NullPointerException e) {
			// タイマー未生成時は何もしない
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.d(Tag, "onResume");

		if (mMode == 0) {// 1対1チャット
			// アダプターをセット
			// 表示していたListViewを一度削除
			mLogList.removeAllViewsInLayout();
			// A new adapter is built over the same mCursor on every resume, because onPause
			// detached and stopped the previous one.
			chatListAdapter = new chatAdater(mContext, mCursor, true);
			chatListAdapter.setChatInfo(mUserID, mQ, mUserName, mTargetUserID, mTargetUserName, mLogList, mPreference.getInt("ThumbnailImageMaxWidth", 100));
			mLogList.setAdapter(chatListAdapter);

			// The saved offset is used only when both values were recorded. Otherwise the list
			// jumps to the last row, e.g. a cursor with 30 rows selects position 29.
			if (mScrolledPositionY != -1 && mScrollTopPositionY != -1) {
				mLogList.setSelectionFromTop(mScrollTopPositionY, mScrolledPositionY);
			} else {
				mLogList.setSelection(mCursor.getCount() - 1);
			}
		} else if (mMode == 2) {// 1対複数チャット
			// アダプターをセット
			// チャット画面は、一度破棄して再作成する仕様にする
			mLogList.removeAllViewsInLayout();
			bulkchatListAdapter = new bulkchatAdater(mContext);
			bulkchatListAdapter.setChatInfo(mUserID, mQ, mUserName, aTargetUserID, aTargetUserName,aTargetBoardMsg, mLogList, mPreference.getInt("ThumbnailImageMaxWidth", 100),mContext);
			mLogList.setAdapter(bulkchatListAdapter);
		}

		// statusをforegroundに設定
		mChatUserIdManager.setStatus("foreground");

		// 1対複数チャットなら通知対象件数分 for(..)で nm.cancel
		if (mMode == 2) {
			int n = aTargetUserID.length;
			for (int i = 0; i < n; i++) {
				// Notification IDs are the numeric user ID times 10, e.g. user "12" gives 120. The
				// IDs must parse as integers, or new Integer throws NumberFormatException.
				NotificationManager.cancel((new Integer(aTargetUserID[i]).intValue() * 10));
			}
		} else {
			// ステータスバーに表示されている未読メッセージがある場合にクリア
			NotificationManager.cancel((new Integer(mTargetUserID).intValue() * 10));
		}

		// サービス起動
		if (!Utility.isServiceRunning(getApplicationContext(), ChatReceiverService.class)) {
			Logger.d(Tag, "startService");
			startService(new Intent(getApplicationContext(), ChatReceiverService.class));
		}
		// インテントの連携開始
		Logger.d(Tag, "bindService");
		// The binding intent uses the interface class name as its action. setPackage limits it to
		// this app, since recent Android versions reject implicit intents for bindService.
		Intent tmpIntent = new Intent(IChatReceiverService.class.getName());

		// Intent実行先のアプリケーションパッケージ名を設定する
		tmpIntent.setPackage(this.getPackageName());
		bindService(tmpIntent, chatServiceConn, Context.BIND_AUTO_CREATE);
		Logger.d(Tag, "end onCreate");
		
		//----------------------------------------------------------------
		// 画面を表示している相手のuserIdの流し文をsharedPreferenceから削除する
		//----------------------------------------------------------------
		// preferenceを開く
		SharedPreferences GcmPrefs = mContext.getSharedPreferences("GCMReceive", 0);
		// Editor取得
		SharedPreferences.Editor editor = GcmPrefs.edit();
		// 1対複数チャットなら通知対象件数分
		if (mMode == 2) {
			int n = aTargetUserID.length;
			for (int i = 0; i < n; i++) {
				// targetUserIDをkeyとして保存されたデータを削除
				editor.remove(aTargetUserID[i]);
			}
		} else {
			// targetUserIDをkeyとして保存されたデータを削除
			editor.remove(this.mTargetUserID);
		}
		// 書き込みを適用
		editor.apply();
		// SDKManager Activityステータス設定処理
		// ※resume時には引数にClassNameを付けて呼び出す。
		mSDKManager.onResume("chatActivity");

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The SDK manager is told about the stop only after the framework's onStop has run.
		mSDKManager.onStop();
	}

	@Override
	public void onDestroy() {
		// チャット中のユーザIDと状態をリセット
		mChatUserIdManager.setDefaultUserId();
		mChatUserIdManager.resetStatus();

		Logger.d(Tag, "onDestroy");
		super.onDestroy();
		mDB.close();
	}

	@Override
	public void callbackTask(int responseCode, int requestCode, Map<String, Object> resultMap) {
		// 獲得完了している件数を確認。
		sumSettleCountAfter = mPreference.getInt("Sum_Settle_Count", 0);
		// 対象が存在すれば、件数分noifyを飛ばす。
		if (sumSettleCountBefore >= 0) {
			// One completeGetChatSettingsTask is sent for each increase in Sum_Settle_Count since
			// the last callback. For example, before=2 and after=5 gives three calls and leaves
			// before at 5. A negative before disables the loop entirely.
			while (sumSettleCountBefore < sumSettleCountAfter) {
				// データ獲得終了を通知
				mSDKManager.completeGetChatSettingsTask();
				++sumSettleCountBefore;
			}
		}
		// The key is read exactly as spelled here. When its value prints as "true", the chat
		// screen closes.
		if ("true".equals(resultMap.get("mvoeApp").toString())) {
			finish();
		}
	}

	/**
	 * ログリストclick
	 */
	private void onItemClickForChatList(AdapterView<?> parent, View view, int type, long id) {
		int ViewID;

		Logger.d(Tag, "click view.getId()=" + view.getId());
		ViewID = view.getId();

		// For a bubble, the view tag holds the DeviceChatID as a string. An empty or missing tag
		// means there is nothing to act on.
		if (ViewID == R.id.chat_list_block_linear) {// 吹き出し
			// クリックしたViewからDeviceChatIDが渡される
			final String clickDeviceID = (String) view.getTag();

			if (clickDeviceID == null || "".equals(clickDeviceID)) {
				return;
			}

			// The type argument is used as a sent flag: 1 means already sent, and any other value
			// is treated as unsent.
			if (type == 1) {// 送信済みの文
				// 選択肢は、削除のみ　リスト表示
				final String[] strLongClickItems = getResources().getStringArray(R.array.dialog_chat_selector);
				new AlertDialog.Builder(mContext)
						.setTitle(getResources().getString(R.string.dialog_chat_title))
						.setItems(strLongClickItems, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:// 削除

									new AlertDialog.Builder(mContext)
											.setTitle(getResources().getString(R.string.dialog_confirm_delete))
											.setPositiveButton("はい", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// With mode 0, the row is kept and marked Del=1, and
													// the service is told so. Any other mode deletes the
													// row and its thumbnail file.
													if (mDeleteMode == 0) {// 論理削除
														// 削除対象のDeviceChatIDのDelカラムを１に
														ContentValues values = new ContentValues();
														values.put("Del", 1);
														// Delカラムのみ更新
														mDB.update("chatlog", values, "DeviceChatId=?", new String[]{ clickDeviceID });
														// サービスへ削除を通知
														try {
															chatReceiverServiceIf.deleteSend();
														} catch (RemoteException e) {
															e.printStackTrace();
														}
													} else {// 物理削除
														// 該当のDeviceChatIDのレコードを削除する
														String ThumbnailFileName = "";
														// サムネイルファイル名取得
														Cursor c = mDB.query("chatlog", new String[] {"ThumbnailFileName"}, "(DeviceChatID=?)", new String[] {clickDeviceID}, null, null, "");
														// If several rows match, the last row's file name
														// wins. If none match, the name stays "".
														for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()) {
															ThumbnailFileName = c.getString(0);
														}
														c.close();
														// DBデータ削除
														mDB.delete("chatlog", "DeviceChatID=?", new String[] {clickDeviceID});
														// サムネイル画像削除
														mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(ThumbnailFileName));
													}
													// 未送信IDリストから削除
													chatAdater.removeUnsendIDs(Integer.parseInt(clickDeviceID));
													// 表示を更新
													new Thread(new Runnable() {
														@Override
														public void run() {
															mUpdateHandler.post(new Runnable() {// 表示更新タイミングを調整
																@Override
																public void run() {
																	mCursor.requery();
																}
															});
														}
													}).start();
													Toast.makeText(mContext,getResources().getString(R.string.dialog_complete_delete),Toast.LENGTH_SHORT).show();
												}
											})
											.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();
									break;
								}
							}
						}).show();
			} else {// 未送信の文
				final String[] strUnsendItems = getResources().getStringArray(R.array.dialog_unsend_selector);
				new AlertDialog.Builder(mContext)
						.setTitle(getResources().getString(R.string.dialog_unsend_title))
						.setItems(strUnsendItems, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String Msg = "";
								int isShowThumbnail = 0;
								String LocalFilePath = "";
								String ThumbnailFileName = "";
								// メッセージ取得
								Cursor c = mDB.query("chatlog",
												new String[] {"Msg", "IsShowThumbnail", "LocalFilePath", "ThumbnailFileName"}, "(DeviceChatID=?)",
												new String[] {clickDeviceID}, null, null, "");
								// Values come from the last matching row. With no match, Msg and
								// the paths stay "" and isShowThumbnail stays 0.
								for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()) {
									Msg = c.getString(0);
									isShowThumbnail = c.getInt(1);
									LocalFilePath = c.getString(2);
									ThumbnailFileName = c.getString(3);
								}
								c.close();
								switch (which) {
									case 0://送信 送信UIと異なる所でデータを取得する必要があるため、このメソッド内に送信処理を入れる
									// Only the path that does not use MoveApp deletes the local
									// row and its thumbnail after handing the message to the
									// service. The MoveApp path leaves both in place.
									if (mPreference.getInt("MoveApp", 0)==1) {
										// 送信は他アプリで行います。
										MovePriorApp();

									} else {
										// ユーザー送信
												if (isShowThumbnail == 1) {// 画像送信

													// スレッドから参照するためにコピーしておく
													final String TempFilePath = LocalFilePath;
													// Result 1 shows the charge confirmation dialog.
													// Result 2 and any other value send the image by the
													// same code path.
													int SendCondition = checkSendImageCondition();
													if (SendCondition == 1) {// 課金確認ダイアログ表示
														showDialogForSendImage(mPreference.getString("KakinSendImageMsg", ""),
																"isShowKakinDialog",
																-1,
																mChatID, true, 0, LocalFilePath);
													} else if (SendCondition == 2) {// 画像送信
														new Thread(new Runnable() {
															@Override
															public void run() {
																try {
																	if( mMode == 2 ){//1->n のメッセージ送信
																		int n = aTargetUserID.length;
																		for(int i=0;i<n;i++){
																			// Serviceに通知
																			chatReceiverServiceIf.sendImage(aTargetUserID[i],
																											TempFilePath,
																											false, -1, 0, 0, true, mMode);
																			// 送信間隔を空ける
																			try {
																				// Sends to multiple recipients are spaced 100 ms
																				// apart, so 5 recipients take about 500 ms.
																				// mDispAlertFlg is static, so clearing it affects
																				// every instance of this screen.
																				Thread.sleep(100);
																			} catch (InterruptedException e) {
																				e.printStackTrace();
																			}
																			mDispAlertFlg = false;
																		}
																	}else{
																		// Serviceに通知
																		chatReceiverServiceIf.sendImage(mTargetUserID,
																																		TempFilePath,
																																		false, -1, 0, 0, true, mMode);
																	}
																} catch (RemoteException e) {
																	// 呼び出し先のService,Activityからの異常
																	e.printStackTrace();
																}
															}
														}).start();
													} else {// 画像送信
														new Thread(new Runnable() {
															@Override
															public void run() {
																try {
																	if( mMode == 2 ){//1->n のメッセージ送信
																		int n = aTargetUserID.length;
																		for(int i=0;i<n;i++){
																			// Serviceに通知
																			chatReceiverServiceIf.sendImage(aTargetUserID[i],
																																			TempFilePath,
																																			false, -1, 0,
																																			0, true, mMode);
																			// 送信間隔を空ける
																			try {
																				Thread.sleep(100);
																			} catch (InterruptedException e) {
																				e.printStackTrace();
																			}
																			mDispAlertFlg = false;
																		}
																	}else{
																		// Serviceに通知
																		chatReceiverServiceIf.sendImage(mTargetUserID,
																																		TempFilePath,
																																		false, -1, 0, 0, true, mMode);
																	}
																} catch (RemoteException e) {
																	// 呼び出し先のService,Activityからの異常
																	e.printStackTrace();
																}
															}
														}).start();
													}
												} else {// テキスト送信の場合
													// Results 1 and 2 show confirmation dialogs that
													// take their text from different preference keys.
													// Result 3 sends with the third argument false, and
													// any other value sends with it true.
													int SendCondition = checkSendCondition(Msg);
													if (SendCondition == 1) { // 課金確認ダイアログ表示(文字列)
														showDialog(mPreference.getString("KakinStringMsg", ""),
																"isShowKakinStringDialog",
																Msg,
																-1, mChatID, true);
													} else if (SendCondition == 2) {// 課金確認ダイアログ表示
														showDialog(mPreference.getString("KakinMsg", ""),
																"isShowKakinDialog",
																Msg,
																-1, mChatID, true);
													} else if (SendCondition == 3) {// テキスト送信
														// Text is sent on the calling thread rather than a
														// new one, so the 100 ms spacing runs there. For
														// example, 4 recipients hold the thread for about
														// 400 ms.
														try {
															if( mMode == 2 ){//1->n のメッセージ送信
																int n = aTargetUserID.length;
																for(int i=0;i<n;i++){
																	// Serviceに通知
																	chatReceiverServiceIf.send(aTargetUserID[i],
																					Msg,
																					false,
																					-1,
																					mChatID, targetSex, mMode);
																	// 送信間隔を空ける
																	try {
																		Thread.sleep(100);
																	} catch (InterruptedException e) {
																		e.printStackTrace();
																	}
																	mDispAlertFlg = false;
																}
															}else{
																// Serviceに通知
																	chatReceiverServiceIf.send(mTargetUserID,
																					Msg,
																					false,
																					-1,
																					mChatID, targetSex, mMode);
															}
														} catch (RemoteException e) {
															// 呼び出し先のService,Activityからの異常
															e.printStackTrace();
														}
													} else {// テキスト送信
														try {
															if( mMode == 2 ){//1->n のメッセージ送信
																int n = aTargetUserID.length;
																for(int i=0;i<n;i++){
																	// Serviceに通知
																		chatReceiverServiceIf.send(aTargetUserID[i],
																						Msg,
																						true,
																						-1,
																						mChatID, targetSex, mMode);
																		// 送信間隔を空ける
																		try {
																			Thread.sleep(100);
																		} catch (InterruptedException e) {
																			e.printStackTrace();
																		}
																		mDispAlertFlg = false;
																}
															}else{
																// Serviceに通知
																	chatReceiverServiceIf.send(mTargetUserID,
																											Msg,
																											true,
																											-1,
																											mChatID, targetSex, mMode);
															}
														} catch (RemoteException e) {
															// 呼び出し先のService,Activityからの異常
															e.printStackTrace();
														}
													}
												}

									 // 現在のDBデータ削除
									 // 該当のDeviceChatIDのレコードを削除
									 mDB.delete("chatlog", "DeviceChatID=?", new String[] { clickDeviceID });

									 // 該当のサムネイル画像を削除する
									 mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(ThumbnailFileName));
			
									// 表示を更新
									new Thread(new Runnable() {
										@Override
										public void run() {
											mUpdateHandler.post(new Runnable() {// 表示更新タイミングを調整
														@Override
														public void run() {
														mCursor.requery();
													}
												});
											}
									}).start();
									}
										break;

									case 1:// 送信キャンセル処理
										// 該当のDeviceChatIDのレコードを削除
										mDB.delete("chatlog", "DeviceChatID=?", new String[] { clickDeviceID });
										// 未送信IDリストから該当IDを削除し、サービスへ通知する
										ArrayList<Integer> target = new ArrayList<Integer>();
										// Indices are collected first and removed afterwards, so
										// the list does not change while it is being scanned. The
										// service is notified once per matching entry.
										for (int i = 0; i < m_UnSendID.size(); i++) {
											if (m_UnSendID.get(i) == Integer.parseInt(clickDeviceID)) {
												target.add(i);
												try {
													chatReceiverServiceIf.removeUnSendList(Integer.parseInt(clickDeviceID));
												} catch (RemoteException e) {
	
												}
											}
										}
										for (int i : target) {
											// remove is called with a primitive int, so it removes
											// by position, not by value.
											m_UnSendID.remove(i);
										}
										// UnsendIDリストからも削除
										chatAdater.removeUnsendIDs(Integer.parseInt(clickDeviceID));
										
										// 該当のサムネイル画像を削除する
										mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(ThumbnailFileName));

										// 表示を更新
										new Thread(new Runnable() {
											@Override
											public void run() {
												mUpdateHandler.post(new Runnable() {// 表示更新タイミングを調整
															@Override
															public void run() {
														mCursor.requery();
													}
												});
											}
										}).start();
										break;
								}

							}
						}).show();
			}
		} else if (ViewID == R.id.chat_list_thumbnail) {// 送信画像
			String imageTag = (String) view.getTag();

			if (imageTag == null || "".equals(imageTag)) {
				return;
			}

			if (imageTag.startsWith("getThumbnail:")) {// サムネイル画像を取得する場合
				// タグには(取得するサムネイル画像の)ServerChatIDが入っているので、DeviceChatIDに変換する
				int getServerChatID = Integer.parseInt(imageTag.replace("getThumbnail:", ""));
				int getDeviceChatID = 0;
				Cursor c1 = mDB.query("chatlog",
									new String[] {"DeviceChatID"}, "(ServerChatID=?)",
									new String[] {String.valueOf(getServerChatID)}, null, null, "");
				boolean isEof = c1.moveToFirst();
				if (isEof == true) {
					// If no row has this ServerChatID, getDeviceChatID stays 0.
					getDeviceChatID = Integer.parseInt(c1.getString(0));
				}
				c1.close();

				getThumbnailImage(getDeviceChatID, getServerChatID, view);
			} else if (imageTag.startsWith("moveViewer:")) {// チャット画像確認画面へ移動する場合
				// Viewerへインテント発行して遷移
				Intent intent = new Intent(this, ChatImageView.class);
				intent.putExtra("targetName", mTargetUserName);
				intent.putExtra("userID", mUserID);
				intent.putExtra("userQ", mQ);
				String viewServerChatID;
				// Tags of the form "moveViewer:My:<id>" mark the user's own image. Every other
				// moveViewer tag goes through the Target branch.
				if (imageTag.startsWith("moveViewer:My:")) {
					viewServerChatID = imageTag.replace("moveViewer:My:", "");
					intent.putExtra("targetChatID", viewServerChatID);
					intent.putExtra("isMyImage", true);
				} else {
					viewServerChatID = imageTag.replace("moveViewer:Target:", "");
					intent.putExtra("targetChatID", viewServerChatID);
					intent.putExtra("isMyImage", false);
				}
				Logger.d("DEBUG", "start chatImageView");
				// Request code 200 identifies the image viewer when its result comes back.
				startActivityForResult(intent, 200);
			}
		} else if (ViewID == R.id.chat_list_userimage) {// プロフィール画像
			String imageTag = (String) view.getTag();

			// Only the partner's profile image, tagged "targetProfImg", reacts to a tap.
			if (imageTag != null && "targetProfImg".equals(imageTag)) {
				// リソース値を取得
				int chat_prof_image_click = getResources().getInteger(R.integer.chat_prof_image_click);

				// The resource integer selects the behaviour: 0 opens the profile page, 1 shows
				// the image in a dialog, and any other value does nothing.
				if (chat_prof_image_click == 0) {// プロフィール画像タップでプロフィールページ表示

					// 相手のプロフページを表示する
					if (mPageForHTML != null) {
						// 呼び出し元へ結果として返す
						Intent intent = new Intent();

						// 画面遷移
						intent.putExtra("pageTarget", "apl_profview");
						// The parameter is a bracketed list of quoted pairs. For example, mUserID
						// 5, mQ "abc" and mTargetUserID 9 give ["id=5","Q=abc","toid=9"].
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\"," + "\"Q=" + mQ + "\"," + "\"toid=" + mTargetUserID + "\"]");
						// When mPageForHTML is set, the page request is returned to the caller as
						// a result. Otherwise App is started directly. Both paths then finish this
						// screen.
						setResult(RESULT_OK, intent);

					} else {
						// アプリ画面を起動する
						Intent intent = new Intent(getBaseContext(), App.class);

						intent.putExtra("pageTarget", "apl_profview");
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\"," + "\"Q=" + mQ + "\"," + "\"toid=" + mTargetUserID + "\"]");
						startActivity(intent);
					}

					finish();

				} else if (chat_prof_image_click == 1) {// プロフィール画像タップで画像表示

					// 表示されている画像をとる
					ImageView profImageView = (ImageView) mLogList.findViewWithTag("targetProfImg");
					// BitmapDrawableを取得
					BitmapDrawable bmpDr = (BitmapDrawable) profImageView.getDrawable();
					// ビットマップを取り出す
					Bitmap ProfBitmap = bmpDr.getBitmap();

					// ダイアログを表示する
					showProfImageDialog(ProfBitmap);
				}
			}

		} else {
			Logger.d(Tag, "click not find view");
		}

	}

}
