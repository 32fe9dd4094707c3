/*
 * Runs the chat screen in one of three forms chosen by the mode extra: a one-to-one log view, a
 * bulk send to several targets, or a random-chat send form. onCreate reads the user's own ID and Q
 * token from a stored file, builds and skins the layout from preferences and image files on
 * external storage, and opens a cursor on the local chatlog table. onResume starts and binds
 * ChatReceiverService. Once connected, the activity registers a callback whose methods post to
 * handlers, which requery the cursor, show toasts or open point-confirmation dialogs on the UI
 * thread. Send actions first ask checkSendCondition or checkSendImageCondition whether a
 * confirmation is needed, then call send or sendImage on the service, either directly or from a
 * dialog's yes button, after IsChangeChatState or TargetOfChangeChatState has rewritten chatlog
 * IDs from a server response. onPause releases the binding and stops the unsent-message timer, and
 * the next connection starts both again.
 */
package moc.choppertaro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import classes.chat.chatScrollView;

import com.navdrawer.SimpleSideDrawer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moc.choppertaro.sdk.SDKManager;
import moc.choppertaro.util.Callback;
import moc.choppertaro.util.ImageCommon;
import moc.choppertaro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//------------------------------------
// クラス定義
//------------------------------------
/**
 * チャット画面
 * One screen with three forms, chosen by the "mode" extra. 0 is a one-to-one chat. 2 is a bulk
 * send to the arrays of targets. Any other value is a random chat. Mode 2 reads only the array
 * extras; every other mode reads only the single targetUserID and targetUserName.
 * showDialog drives the send confirmation and the point-balance checks that can come
 * before a message is sent.
 */
public class chatActivity extends Activity implements Callback, ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks {
	//------------------------------------
	// フィールド定義
	//------------------------------------
	public recieverBridge recieverBridge;

	/**
	 * Menu opened by the option button and by any move button whose preference is "chat_option".
	 * The normal and bulk forms build it in onCreate. The random form leaves it null, because its
	 * option listener only logs.
	 */
	ChatOptionMenu option_menu;
	/** デバッグ用のTag */
	private String Tag = "chatAcitivity";
	public static final String PAGE_NAME = "apl_chat";
	public static final String PAGE_NAME_RANDOM = "apl_random_chat";
	public static final String PAGE_NAME_BULK = "apl_send_bulkChat";

	/**
	 * Item indices of the sent-message menu built from dialog_chat_selector.
	 * onItemClickForChatList handles only the delete index; choosing the cancel index closes the
	 * menu and does nothing else.
	 */
	private static final int CHAT_CONTEXT_MENU_DELETE = 0;
	private static final int CHAT_CONTEXT_MENU_CANCEL = CHAT_CONTEXT_MENU_DELETE + 1;
	/**
	 * Request codes passed to startActivityForResult and used as case labels in onActivityResult.
	 * They tell a camera shot (100) from a gallery pick (110) and from a return from ChatImageView
	 * (200). They share that switch with App.ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST, so all four
	 * must stay distinct.
	 */
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA = 100;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_GALLERY = CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA + 10;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW = CHAT_ACTIVITY_REQUEST_CODE_FROM_GALLERY + 90; //200

	/**
	 * Values the "KakinMode" preference is compared against. The checks treat 2 as a charge per
	 * message. Modes 1 and 3 are grouped as the time-based modes and share one branch in every
	 * condition check and in the dialogs' default checkbox state.
	 */
	static final int CHAT_KAKIN_MODE_PER_TIME = 1;
	static final int CHAT_KAKIN_MODE_PER_WRITE = 2;
	static final int CHAT_KAKIN_MODE_PER_ALLTIME = 3;

	//ProfileImgGetTaskにわたすthisポインタ
	// コンテキスト
	protected Context mContext;
	// 自分のユーザID
	protected String mUserID;
	// 目的の会員のユーザID
	protected String mTargetUserID;
	// 目的の会員のユーザ名
	protected String mTargetUserName;

	// 自分のQ
	protected String mQ;
	// 自分のユーザ名
	protected String mUserName;

	//-----------------------------------------
	//　遷移時に渡された流し文
	protected String[] aTargetBoardMsg;
	//-----------------------------------------
	// 目的の会員のユーザID
	//ループ送信用の送信先ユーザIDリスト
	protected String[] aTargetUserID;
	//-----------------------------------------
	// 目的の会員のユーザ名
	protected String[] aTargetUserName;

	/**
	 * Right-side drawer whose behind view is inflated from chat_option_slide. The normal and bulk
	 * forms create it next to option_menu.
	 */
	protected SimpleSideDrawer mSlideMenu;
	
	// ログリスト
	public chatScrollView mLogList;
	//-----------------------------------
	// インテントでchatserviceと連携する為のIF
	public IChatReceiverService chatReceiverServiceIf;
	// アダプター
	public bulkchatAdater bulkchatListAdapter;
	// アダプター
	public chatAdater chatListAdapter;

	/** プリファレンス */
	protected SharedPreferences mPreference;

	float mDensity;
	/**
	 * Message input. Every form attaches ChatMaxLengthFilter to it, so no edit can make the text
	 * longer than ChatMaxLength Shift_JIS bytes.
	 */
	private EditText mEditText;
	//-----------------------------------
	// ステータスバーへのお知らせアイコンの管理
	private NotificationManager NotificationManager;
	/**
	 * Cached partner profile bitmap. showProfileDialog loads it from the profimg file on first use
	 * and reuses it for later dialogs of this instance.
	 */
	private Bitmap mTargetProfImg; //相手画像を保存
	// DB
	private SQLiteDatabase mDB;
	// カーソル
	private Cursor mCursor;
	static List<String> dataList = new ArrayList<String>();
	//-----------------------------------------------------------
	// 削除モード（0：論理削除 それ以外：物理削除）
	private Integer mDeleteMode;
	/**
	 * Records the open chat partner and its foreground or background status. In bulk mode onCreate
	 * replaces it once per target, so after the loop it refers to the last target, and the status
	 * calls in onPause, onResume and onDestroy all act on that one instance.
	 */
	private ChatUserIdManager mChatUserIdManager;
	//-----------------------------------
	// SDKManager
	private SDKManager mSDKManager;

	/**
	 * Editor shared by the dialog handlers that store the checkbox choice. Each handler commits
	 * right after writing, so the condition checks read the new value on the next send.
	 */
	private SharedPreferences.Editor mPreferenceEditor;

	// 未送信メッセージのチェック用タイマー
	private Timer m_CheckUnsendTimer;

	/**
	 * mMode holds one of these values.
	 */
	public static final int CHAT_MODE_NORMAL = 0;
	public static final int CHAT_MODE_RANDOM = 1;
	public static final int CHAT_MODE_BULK = 2;
	//------------------------------------------------------------
	// 1to1チャット・1to複数チャット切り替え用モード
	//	0:1to1チャット
	//	2:1to複数チャット
	private int mMode = CHAT_MODE_NORMAL;
	// 設定データ取得完了数
	private int sumSettleCountBefore;
	private int sumSettleCountAfter;

	// 相手の性別
	private int targetSex = 0;
	/**
	 * Helper used for launching the camera, saving the camera result, resolving gallery picks and
	 * deleting thumbnail files.
	 */
	private ImageCommon mImageCommon;

	static ArrayAdapter<String> adapter;
	/**
	 * Checkbox state of the open confirmation dialog. The checkbox's click listener writes it and
	 * the dialog's yes button reads it. Each builder sets it to false when its checkbox starts
	 * unchecked, and each answer sets it back to true, so one dialog's choice does not carry into
	 * the next.
	 */
	private boolean isCheckedConfirmCheckbox = true;

	private int mLastRowID = 0;
	// スクロール位置の保持用（先頭行の上端オフセット）
	private int mScrolledPositionY = -1;
	// スクロールトップ位置の保持用（トップからのカウント）
	private int mScrollTopPositionY = -1;
	// チャットID
	private int mChatID = 0;
	// HTMLページ
	private String mPageForHTML;
	/**
	 * Caller's page parameters. The return button and the chat-limit cancel hand them back,
	 * together with mPageForHTML, as the activity result.
	 */
	private String mURLParamForHTML;
	/**
	 * Image path picked in onActivityResult. onActivityResult runs before onResume, while the
	 * service is unbound, so the path waits here until onServiceConnected sends it over the new
	 * binding. onServiceConnected then clears it, so a later reconnect does not send the image
	 * again.
	 */
	private String mSendImagePath = ""; 	//送信用の画像ファイルパス
	/**
	 * External storage root. Skin images and the cached profile image are read from this path plus
	 * the storage_path string.
	 */
	private File mExternalPath;
	/**
	 * Runtime permission helper. Its outcome comes back through onRequestPermissionsResult and
	 * PermissionCallback.
	 */
	private PermissionRequest mPermission;

	// 未送信メッセージ一覧
	private ArrayList<Integer> m_UnSendID = new ArrayList<Integer>();
	/**
	 * Static, so the value is shared by every instance of this activity. The bulk screen sets it
	 * to true on create and to false once a send has gone out.
	 */
	// アラート表示フラグ
	static boolean mDispAlertFlg = true;
	/**
	 * Last confirmation dialog created by one of the show methods, kept so that closeDialog can
	 * dismiss it from outside.
	 */
	AlertDialog adi = null;

	/**
	 * Each press of the bulk send button sets this to true, and the first sendBulkChat callback
	 * clears it. A press with five targets therefore shows the completion toast once instead of
	 * five times.
	 */
	public boolean mIsShowToastFinishSendFlg = true;

	/**
	 * Binding to ChatReceiverService, set up in onResume and released in onPause. Every call
	 * through chatReceiverServiceIf depends on the interface this connection stores.
	 */
	private ServiceConnection chatServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 現在チャット中かチェック
			boolean IsCheckChangeChatData = IsChangeChatState();
			if (IsCheckChangeChatData) {
				Intent intent = new Intent(getBaseContext(), App.class);
				intent.putExtra("pageTarget", "apl_latestuser");
				intent.putExtra("urlParam", "[\"id=" + mUserID +"\",\"Q="+ mQ + "\"]");
				startActivity(intent);
			} else {
				Logger.d(Tag, "onServiceConnected");
				// Wrap the binder so the activity can call the service through its AIDL interface.
				chatReceiverServiceIf = IChatReceiverService.Stub.asInterface(service);
				try{
					try {
						// Registered before the calls below, so their results already reach the
						// callback object.
						chatReceiverServiceIf.registerCallback(callback);
						// A non-empty path means an image was picked while the service was
						// unbound. With MoveApp set to 1, MovePriorApp sends the user to the other
						// app and closes the chat instead of sending.
						if (!"".equals(mSendImagePath)) {
							if(mPreference.getInt("MoveApp",0) == 1){
								MovePriorApp();
							} else {
								// The send runs on its own thread. Bulk sends pause 100 ms between
								// targets, and condition 1 must post its dialog back to the UI
								// thread.
								Thread threadSendImage = new sendImageProcess(mSendImagePath);
								threadSendImage.start();
							}
							mSendImagePath = "";
						}

						// get message
						if(mMode != chatActivity.CHAT_MODE_BULK){
							chatReceiverServiceIf.getmsg(mTargetUserID, mUserID, mQ);
						}
						// Start from an empty unsent list on the service side; later unsend
						// callbacks refill it.
						chatReceiverServiceIf.clearUnSendList();
						// periodic check for unsent messages; a reconnect ends the earlier connection's timer
						if (m_CheckUnsendTimer != null) {
							m_CheckUnsendTimer.cancel();
						}
						// A daemon Timer, so its thread does not keep the process alive. The first
						// check runs at once and then every check_unsend_interval minutes: a value
						// of 5 gives 5 * 1000 * 60 = 300000 ms between runs.
						m_CheckUnsendTimer = new Timer(true);
						m_CheckUnsendTimer.schedule( new TimerTask() {
							@Override
							public void run() {
								try {
									// The bulk mode checks every ID in
									// aTargetUserID instead of the single mTargetUserID.
									if(mMode == CHAT_MODE_BULK){
										// Runs on the Timer's thread, not the UI thread, and calls
										// the service directly. In bulk mode every target gets its
										// own checkunsend call.
										int cnt = aTargetUserID.length;
										for(int i = 0; i < cnt; i++){
											chatReceiverServiceIf.checkunsend(aTargetUserID[i]);
										}
									} else {
										chatReceiverServiceIf.checkunsend(mTargetUserID);
									}
								} catch (RemoteException err) {
									// Catching here keeps the Timer alive. An exception escaping
									// run() would end the Timer's thread and stop all later
									// checks.
									Logger.d(Tag, "Error CheckUnsendTimer");
									err.printStackTrace();
								}
							}
						} , 0 , getResources().getInteger(R.integer.check_unsend_interval)*1000*60);

					} catch (RemoteException err) {
						// If registration or the fetch throws, the user sees an error toast and
						// the timer is not started for this connection.
						Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
					}
				}finally{

				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the bound service's process dies or the service is stopped while bound.
			// unbindService does not trigger it.
			Logger.d(Tag, "chatServiceConn.onServiceDisconnected");
			try {
				// A connect that opened the latest-user page instead set no interface.
				if (chatReceiverServiceIf != null) {
					chatReceiverServiceIf.unregisterCallback(callback);
				}
			} catch (RemoteException e) {
				Logger.d(Tag, "err onServiceDisconnected_unregisterCallback");
			}
			// the unsent check needs the service; the next connect starts it again
			if (m_CheckUnsendTimer != null) {
				m_CheckUnsendTimer.cancel();
			}
			// Cleared so that onPause finds no binding to release.
			chatReceiverServiceIf = null;
		}
	};
	
	/**
	 * These handlers are created while the activity is built on the main thread, so work posted to
	 * them runs on the UI thread. The service callbacks below use them to touch views, dialogs and
	 * the cursor.
	 */
	Handler mDialogHandler = new Handler();
	Handler mToastHandler = new Handler();
	/**
	 * Receives calls from ChatReceiverService, which may arrive on a binder or service thread
	 * rather than the UI thread. Each method that touches the cursor, views or dialogs posts that
	 * work to a handler, because those objects belong to the UI thread.
	 */
	private IChatReceiverServiceCallback callback = new IChatReceiverServiceCallback.Stub() {
		@Override
		// 受信完了
		public void update(final int DeviceChatID, final int ServerChatID) throws RemoteException {

			// Called when a message exchange completes. The cursor refresh is posted to
			// mUpdateHandler.
			new Thread(new Runnable() {
				public void run() {
					mUpdateHandler.post(new Runnable() {
						public void run() {
							Logger.d(Tag, "update=" + DeviceChatID);
							// Compare row counts around the requery. With 10 rows before and 11
							// after, the list scrolls to the new last row. An unchanged count
							// keeps the current position, and only the one-to-one log scrolls.
							int beforeCount = mCursor.getCount();
							mCursor.requery();
							int afterCount = mCursor.getCount();
							if(beforeCount != afterCount && mMode == CHAT_MODE_NORMAL){
								mLogList.setSelection(mLogList.getCount() - 1);
							}
						}
					}); // post > end
				}
			}).start();

		}

		// Called when an image for a row is ready; it refreshes the cursor and nothing else.
		@Override
		public void updateViewImage(int DeviceChatID, int ServerChatID, final String FileName) throws RemoteException {
			Logger.d(Tag, "update=" + DeviceChatID + "/mLastRowID=" + mLastRowID);
			// Only a positive device ID refreshes the list.
			if (DeviceChatID > 0) {

				Logger.d(Tag, "complite" + DeviceChatID);
				new Thread(new Runnable() {
					public void run() {
						mUpdateHandler.post(new Runnable() {
							public void run() {
								mCursor.requery();
							}
						}); // post > end
					}
				}).start();
			}
		}

		@Override
		public void needConfirmMsg(final String ErrCode, final String UserID, final String DeviceChatID, final String ServerChatID, final String Msg) throws RemoteException {

			new Thread(new Runnable() {
				public void run() {
					mDialogHandler.post(new Runnable() {
						public void run() {
							// The default text stays when ErrCode matches none of the cases below.
							// ErrCode and the chat IDs must be decimal strings, because parseInt
							// throws otherwise.
							String msg = "\u9001\u4fe1\u3057\u307e\u3059\u304b\uff1f";
							String dialogType = "";
							switch (Integer.parseInt(ErrCode)) {
								// Server codes map to a message and a dialog kind: 708 is a point
								// charge, 709 a shortage, 713 to 715 chat limits, and 716 a
								// random-chat limit. The texts come from preferences stored by the
								// settings task or from string resources.
								case 708:
									msg = mPreference.getString("KakinMsg", "");
									dialogType = "isShowKakinDialog";
									break;
								case 709:
									msg = getString(R.string.chat_confirm_709);
									break;
								case 713:
									msg = mPreference.getString("ChatLimitLengthMsg", "");
									dialogType = "isChatLimitDialog";
									break;
								case 714:
									msg = mPreference.getString("ChatLimitCountMsg", "");
									dialogType = "isChatLimitDialog";
									break;
								case 715:
									msg = getString(R.string.chat_confirm_715);
									dialogType = "isChatLimitDialog";
									break;
								case 716:
									msg = mPreference.getString("RandomChatLimitCountMsg", "");
									dialogType = "isRandomChatLimitDialog";
									break;
							}

							// Limit codes do not check the balance. ErrCode "714" with
							// DeviceChatID "35" shows the limit dialog for row 35. Codes 708, 709
							// and unknown codes reach showDialog only when KakinPoint is above 0;
							// otherwise nothing is shown.
							if (dialogType.equals("isChatLimitDialog")){
								showDialogForChatLimit(msg, Integer.parseInt(DeviceChatID));
							} else if (dialogType.equals("isRandomChatLimitDialog")){
								showDialogForRandomChatLimit(msg, Integer.parseInt(DeviceChatID));
							} else {
								if (mPreference.getInt("KakinPoint", 0) > 0) {
									showDialog(msg, dialogType, Msg, Integer.parseInt(DeviceChatID), Integer.parseInt(ServerChatID), true);
								}
							}

						} // runnable > end
					}); // post > end
				}
			}).start();
		}


		@Override
		public void needConfirmMsgForSendImage(final String ErrCode, final String DeviceChatID, final String ServerChatID,final int AlbumID) throws RemoteException {

			new Thread(new Runnable() {
				public void run() {
					mDialogHandler.post(new Runnable() {
						public void run() {
							String msg = "\u9001\u4fe1\u3057\u307e\u3059\u304b\uff1f";
							String dialogType = "";
							// Same scheme as needConfirmMsg, with image codes 1000 higher: 1708 is
							// a charge, 1709 a shortage, and 1714 and 1715 are limits.
							switch (Integer.parseInt(ErrCode)) {
								case 1708:
									msg = mPreference.getString("KakinSendImageMsg", "");
									dialogType = "isShowKakinDialog";
									break;
								case 1709:
									msg = getString(R.string.chat_confirm_709);
									break;
								case 1714:
									msg = mPreference.getString("ChatLimitCountMsg", "");
									dialogType = "isChatLimitDialog";
									break;
								case 1715:
									msg = getString(R.string.chat_confirm_715);
									dialogType = "isChatLimitDialog";
									break;
							}

							// A limit code shows the limit dialog alone. Other codes get the
							// send-image dialog only when KakinPoint is above 0.
							if (dialogType.equals("isChatLimitDialog")){
								showDialogForChatLimit(msg, Integer.parseInt(DeviceChatID));
							} else if (mPreference.getInt("KakinPoint", 0) > 0) {
								// showDialogForSendImage uses AlbumID to pick the seventh
								// sendImage argument: true for 0, false otherwise.
								showDialogForSendImage(msg, dialogType, Integer.parseInt(DeviceChatID), Integer.parseInt(ServerChatID), true, AlbumID, "");
							}
						} // runnable > end
					}); // post > end
				}
			}).start();
		}


		@Override
		public void needConfirmMsgForViewImage(final String ErrCode, final String DeviceChatID, final String ServerChatID) throws RemoteException {

			new Thread(new Runnable() {
				public void run() {
					mDialogHandler.post(new Runnable() {
						public void run() {
							String msg = "\u8868\u793a\u3057\u307e\u3059\u304b\uff1f";
							String dialogOffType = "";
							// 1508 is a charge for viewing an image and 1509 a shortage. Any other
							// code keeps the default text and gets no checkbox.
							switch (Integer.parseInt(ErrCode)) {
								case 1508:
									msg = mPreference.getString("KakinViewImageMsg", "");
									dialogOffType = "isShowKakinDialog";
									break;
								case 1509:
									msg = getString(R.string.chat_confirm_709);
								break;
							}

							// The view dialog appears only when viewing an image costs points.
							if (mPreference.getInt("KakinViewChatImagePoint", 0) > 0) {
								showDialogForViewImage(msg, dialogOffType, Integer.parseInt(DeviceChatID), Integer.parseInt(ServerChatID), true);
							}

						} // runnable > end
					}); // post > end
				}
			}).start();
		}

		@Override
		public void sendError() {
			Logger.d(Tag, "sendError");
			new Thread(new Runnable() {
				public void run() {
					mToastHandler.post(new Runnable() {
						public void run() {
							// Posted through mToastHandler, because a toast must be created on a
							// thread with a looper.
							Toast.makeText(getBaseContext(), getString(R.string.msg_send_error), Toast.LENGTH_SHORT).show();
						}
					}); // post > end
				}
			}).start();
		}

		@Override
		public void sendImageError(boolean isServerSuccess, boolean isFileExists) throws RemoteException {
			Logger.d(Tag, "sendImageError");
			final boolean isServerSuccess_ = isServerSuccess;
			final boolean isFileExists_ = isFileExists;
			new Thread(new Runnable() {
				public void run() {
					mToastHandler.post(new Runnable() {
						public void run() {
							// Build the toast text. Start from the generic image error, and switch
							// to the no-file text when the file is gone. Append the
							// no-consume-point note when the server failed under per-message
							// charging with a non-zero image-send price. With KakinMode 2 and
							// KakinSendChatImagePoint 30, a server failure shows the error
							// followed by that note.
							String msg = getString(R.string.msg_view_image_error);
							if (!isFileExists_) {
								msg = getString(R.string.msg_send_image_no_file_error);
							}
							if (!isServerSuccess_ && mPreference.getInt("KakinMode", 0) == CHAT_KAKIN_MODE_PER_WRITE && mPreference.getInt("KakinSendChatImagePoint", 0) > 0) {
								msg += getString(R.string.msg_no_consume_point);
							}
							Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
						}
					}); // post > end
				}
			}).start();
		}

		@Override
		public void viewChatImageError(boolean isServerSuccess) throws RemoteException {
			Logger.d(Tag, "viewChatImageError");
			final boolean isServerSuccess_ = isServerSuccess;
			new Thread(new Runnable() {
				public void run() {
					mToastHandler.post(new Runnable() {
						public void run() {
							String msg = getString(R.string.msg_view_image_error);
							// Same rule as sendImageError, keyed on the image-view price instead.
							if (!isServerSuccess_ && mPreference.getInt("KakinMode", 0) == CHAT_KAKIN_MODE_PER_WRITE && mPreference.getInt("KakinViewChatImagePoint", 0) > 0) {
								msg = getString(R.string.msg_view_image_error) + getString(R.string.msg_no_consume_point);
							}
							Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
						}
					}); //post > end
				}
			}).start();
		}

		// Reports a message the service could not deliver. The ID is recorded in three places:
		// chatAdater's unsent set, the service's unsent list, and m_UnSendID.
		@Override
		public void unsend(final int inComplatedIDs)   {
			Logger.d(Tag, "unsend");
			// chatAdater keeps this set in a static member. removeUnsendIDs takes the ID out again
			// when the row is deleted or cancelled.
			chatAdater.addUnsendIDs(inComplatedIDs);

			new Thread(new Runnable() {
				public void run() {
					mUpdateHandler.post(new Runnable() {
						public void run() {
							mCursor.requery();
						}
					}); //post > end
				}
			}).start();

			try {
				// The service keeps its own unsent list, and this adds the ID there too.
				chatReceiverServiceIf.addUnSendList(inComplatedIDs);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			// m_UnSendID holds each ID at most once. The cancel handler relies on this when it
			// removes entries by index.
			boolean isSame = false;
			for(Integer ID: m_UnSendID){
				if(ID.intValue() == inComplatedIDs){
					isSame = true;
					break;
				}
			}
			if (!isSame) {
				m_UnSendID.add(inComplatedIDs);
			}
		}

		@Override
		public void deleteView(final int DeviceChatID) throws RemoteException {
			new Thread(new Runnable() {
				public void run() {
					mUpdateHandler.post(new Runnable() {
						public void run() {
							// After the service deletes a row, refresh the list and scroll to the
							// newest entry.
							mCursor.requery();
							mLogList.setSelection(mLogList.getCount() - 1);
						}
					}); //post > end
				}
			}).start();
		}

		@Override
		public void showReviewAlert(final String ReviewAlertID) throws RemoteException {
			Logger.d(Tag, "showReviewAlert");
			new Thread(new Runnable() {
				public void run() {
					chatActivity.this.mDialogHandler.post(new Runnable() {
						public void run() {
							boolean bShow;
							bShow = true;
							// The review dialog is suppressed while isSettleContinue is true;
							// otherwise recieverBridge shows it with the alert ID.
							if (mPreference.getBoolean("isSettleContinue", false) == true) {
								bShow = false;
							}
							if (bShow) {
								recieverBridge.showDialogForReview(mUserID, mQ, ReviewAlertID);
							}
						}
					});
				} //run end
			}).start();
		}

		@Override
		public void sendRandomChat() throws RemoteException {
			new Thread(new Runnable() {
				public void run() {
					chatActivity.this.mToastHandler.post(new Runnable() {
						public void run() {
							// Confirms that a random-chat message went out.
							Toast.makeText(getBaseContext(), getString(R.string.msg_send_random_chat_complete), Toast.LENGTH_SHORT).show();
						}
					}); // post > end
				} //run end
			}).start();
		}

		@Override
		public void sendBulkChat() throws RemoteException {
			// Only the first completion after a send press shows a toast; see
			// mIsShowToastFinishSendFlg.
			if(mIsShowToastFinishSendFlg){
				mIsShowToastFinishSendFlg = false;
				new Thread(new Runnable() {
					public void run() {
						chatActivity.this.mToastHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(), getString(R.string.msg_send_bulk_chat_complete), Toast.LENGTH_SHORT).show();
							}
						}); // post > end
					} //run end
				}).start();
			}
		}

	};
	Handler Progresshandler = new Handler();
	// ハンドラ
	Handler mUpdateHandler = new Handler();
	Handler mUserBlockHandler = new Handler();
	Handler mCheckUnsendHandler = new Handler();

	ListView listView ;

	// 入力後のSJISバイト数が上限を超える入力を拒否する
	class ChatMaxLengthFilter implements InputFilter {
		private int nMaxLength = 0;

		public ChatMaxLengthFilter(int nMax) {
			this.nMaxLength = nMax;
		}

		/**
		 * Builds the text as it would read after the edit (dest up to dstart, then source, then
		 * dest from dend) and counts its Shift_JIS bytes. Returning "" drops the insertion;
		 * returning null accepts it unchanged. With a limit of 100 and 98 bytes present, one
		 * full-width character (2 bytes) is accepted at 100 bytes, and a second, reaching 102, is
		 * rejected. If encoding throws, the count stays 0 and the edit passes.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			int nInputByte = 0;
			String sDestStr;
			try {
				sDestStr = dest.toString();
				nInputByte = (sDestStr.substring(0, dstart) + source + sDestStr
						.substring(dend)).getBytes("SJIS").length;
			} catch (Exception e) { }
			CharSequence Ret = null;
			if (nMaxLength < nInputByte) Ret = "";
			return Ret;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Turns off every StrictMode thread-policy check for the main thread. The server calls
		// made there, such as Utility.getAPIResult here and the ID-change checks in listeners, are
		// then not stopped by the policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Logger.d(Tag,"oncreate");
		super.onCreate(savedInstanceState);

		// -------------------------------------------------------------------------------------------
		// -											 権限 											-
		// -------------------------------------------------------------------------------------------
		mPermission = new PermissionRequest(this, this);
		// The result comes back through PermissionCallback, which closes the screen on 1. A return
		// with App.ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST reloads the screen in
		// onActivityResult.
		mPermission.requestCheckPermission();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mContext = this;
		mDensity = getResources().getDisplayMetrics().density;

		Intent intent = getIntent();
		mPageForHTML = intent.getStringExtra("pageTarget");
		mURLParamForHTML = intent.getStringExtra("URLParam");
		// A missing mode extra gives 0, the one-to-one chat.
		mMode = intent.getIntExtra("mode",0);
		if(mMode == CHAT_MODE_BULK){
			aTargetUserID = intent.getStringArrayExtra("targetUserID");
			aTargetUserName = intent.getStringArrayExtra("targetUserName");
			aTargetBoardMsg = intent.getStringArrayExtra("targetBoardMsg");
			mTargetUserName = ""; // 一斉送信の設定文言には相手の名前を入れない
		}else{
			mTargetUserID = intent.getStringExtra("targetUserID");
			mTargetUserName = intent.getStringExtra("targetUserName");
		}

		// 通常のチャット画面作成処理 \/\/\/
		if(mMode == CHAT_MODE_NORMAL)
		{
			// The chat_show_subfooter resource picks the layout with or without the page-move
			// subfooter. Later code checks the same resource before looking up subfooter views.
			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				setContentView(R.layout.chat);
			} else {
				setContentView(R.layout.chat_nosubfooter);
			}

			// Updates and deletes elsewhere in this class go through this handle. SQLiteOpenHelper
			// returns a writable database here unless the file can only be opened read-only.
			mDB = new chatOpenHelper(getApplicationContext(), "chat.db", 1).getReadableDatabase();

			recieverBridge = new recieverBridge(getApplicationContext());
			recieverBridge.setActivity(this);

			// finish() inside onCreate does not return, so the else branches keep the rest of
			// setup from running. The activity then goes to onDestroy without onResume, which is
			// why onDestroy checks mChatUserIdManager for null.
			if(mTargetUserID == null || mTargetUserName == null) {
				Logger.d(Tag,"finish due to targetID is disabled");
				finish();
			}else{
				mChatUserIdManager = new ChatUserIdManager(getApplicationContext());
				// The target ID must be numeric, because parseInt throws on anything else.
				mChatUserIdManager.setUserId(Integer.parseInt(mTargetUserID));
				mChatUserIdManager.setStatus("foreground");

				// Q.txt holds the user ID and the Q token separated by a comma: text "123,abc"
				// gives user "123" and token "abc". A read failure returns Utility.CODE_ERROR and
				// closes the screen.
				String Q = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
				if(Q.equals(Utility.CODE_ERROR)){
					Logger.d(Tag,"onDestroy due to Q is disabled");
					finish();
				}
				else{
					mUserID = Q.split(",")[0];
					mQ = Q.split(",")[1];

					if(mUserID == null || "".equals(mUserID))  {
						Logger.d(Tag,"return due to userID is disabled");
						finish();
					}else
					{
						// Reports the page access to the server; the answer is only logged.
						HashMap<String, String> accessParam = new HashMap<String, String>();
						Logger.d(Tag,"mUserID: " + mUserID);
						accessParam.put("filename", "api_gateway");
						accessParam.put("access", "/p/apl_chat.asp");
						accessParam.put("mode", "updateAccess");
						accessParam.put("Q", mQ);
						accessParam.put("id", mUserID);
						JSONObject json = Utility.getAPIResult(mContext, accessParam);
						Logger.d(Tag,"json_update " + String.valueOf(json));

						Logger.d(Tag,"findviewById");

						mLogList = (chatScrollView) findViewById(R.id.list_chatlog);
						mEditText = (EditText) findViewById(R.id.chat_edit);

						LinearLayout LinerHeader= (LinearLayout) findViewById(R.id.LinerHeader);
						TextView tv_chat_header = (TextView) findViewById(R.id.chat_header);
						LinearLayout LinerFooter = (LinearLayout) findViewById(R.id.LinerFooter);
						Button btn_return = (Button) findViewById(R.id.chat_return);
						Button btn_option = (Button) findViewById(R.id.chat_option_btn);
						Button btn_send = (Button) findViewById(R.id.chat_send_btn);
						Button btn_send_img = (Button) findViewById(R.id.send_image_btn);
						LinearLayout parentSendChatBtn = (LinearLayout) findViewById(R.id.LinearSendChatBtn);
						LinearLayout parentSendImgBtn = (LinearLayout) findViewById(R.id.LinearSendImgBtn);

						// Placeholder views keep the styling code below working when the layout
						// has no subfooter. They are replaced by the real views only when
						// chat_show_subfooter is true.
						LinearLayout LinerSubFooter = new LinearLayout(this);
						Button btn_move_Left = new Button(this);
						Button btn_move_Center = new Button(this);
						Button btn_move_Right = new Button(this);
						LinearLayout parentMoveBtn_Left = new LinearLayout(this);
						LinearLayout parentMoveBtn_Center = new LinearLayout(this);
						LinearLayout parentMoveBtn_Right = new LinearLayout(this);
						if(getResources().getBoolean(R.bool.chat_show_subfooter)){
							LinerSubFooter = (LinearLayout) findViewById(R.id.LinerSubFooter);
							btn_move_Left = (Button) findViewById(R.id.move_btn_Left);
							btn_move_Center = (Button) findViewById(R.id.move_btn_Center);
							btn_move_Right = (Button) findViewById(R.id.move_btn_Right);
							parentMoveBtn_Left = (LinearLayout) findViewById(R.id.LinearMoveBtn_Left);
							parentMoveBtn_Center = (LinearLayout) findViewById(R.id.LinearMoveBtn_Center);
							parentMoveBtn_Right = (LinearLayout) findViewById(R.id.LinearMoveBtn_Right);
						}

						mPreference = PreferenceManager.getDefaultSharedPreferences(this);
						mPreferenceEditor = mPreference.edit();
						Boolean isNeedDialog = false;
						// A missing KakinMode (-1) tells the settings task that a dialog may be
						// needed.
						if(mPreference.getInt("KakinMode", -1) == -1)
							isNeedDialog = true;
		            	InputFilter[] inputFilter = new InputFilter[1];
		            	// The limit defaults to 100 Shift_JIS bytes when ChatMaxLength is not
		            	// stored.
		            	inputFilter[0] = new ChatMaxLengthFilter(mPreference.getInt("ChatMaxLength", 100));
		            	mEditText.setFilters(inputFilter);

		            	mSDKManager = new SDKManager(this);
		            	mSDKManager.showPage("apl_chat");
		            	// Baseline for callbackTask's count of completed settlements. When the key
		            	// is absent it is -1, and callbackTask then sends no notifications.
		            	sumSettleCountBefore = mPreference.getInt("Sum_Settle_Count", -1);
		        		sumSettleCountAfter = 0;

		            	mImageCommon = new ImageCommon(getApplicationContext());


						//ChatSettingを取得
						getChatSettingsTask getChatSettingsTask = new getChatSettingsTask(this, mQ, mUserID, isNeedDialog, true,
								LinerHeader, tv_chat_header, LinerFooter,
								btn_return, btn_option,
								btn_send, btn_send_img,
								btn_move_Left, btn_move_Center, btn_move_Right,
								mLogList, mTargetUserID, mTargetUserName, this);
						getChatSettingsTask.execute();

						//	外部ストレージ
						mExternalPath = Environment.getExternalStorageDirectory();

						//相手先のプロフ画像を取りにいってキャッシュさせる。
						getProfImgTask targetProfImgTask =  new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mTargetUserID,true);
						targetProfImgTask.execute();

						//自分のプロフ画像取得
						getProfImgTask myProfImgTask = new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mUserID,true);
						myProfImgTask.execute();

						//自分のユーザ名を抜き出す
						mUserName = mPreference.getString("myUserName", "");

						mDeleteMode = mPreference.getInt("Chat_Delete_Mode",0);

						Logger.d(Tag, "start layout settings");

						// Resolve a replaced partner ID before the query, so the cursor reads the
						// rows stored under the current ID.
						mTargetUserID = TargetOfChangeChatState(mTargetUserID);
						/***********************************************************************
						 * レイアウトの構成
						 * Header (チャットのユーザー名)
						 * Body (チャットの内容)
						 * Footer (チャットのメッセージの入力部分)
						 * Subfooter (ページ移動ボタン)
						 * 
						 * チャットログをSQLで取得する
						 ***********************************************************************/

						{
							// Selects live messages (Del=0) in both directions between the two
							// users. With user 5 and target 9, rows with TargetUserID 9 and UserID
							// 5 match, and so do rows with TargetUserID 5 and UserID 9. Higher
							// Status values come first, and within one status rows run oldest
							// first. DeviceChatID is renamed _id because CursorAdapter needs a
							// column with that name.
							mCursor = mDB.query(
									"chatlog", 
									new String[]{
											"UserID",
											"DeviceChatID as _id",
											"ServerChatID",
											"Date",
											"Status",
											"Msg",
											"AlbumID",
											"ThumbnailFileName",
									"IsShowThumbnail"},
									"((TargetUserID=? AND UserID=?) OR (TargetUserID=? AND UserID=?)) AND Del=?",
									new String[]{
											mTargetUserID, mUserID,
											mUserID, mTargetUserID, "0"}, 
									null,
									null, "Status DESC, Date ASC, DeviceChatID ASC");

							// The activity now manages the cursor and closes it in onDestroy;
							// requery() calls elsewhere refresh it in place.
							startManagingCursor(mCursor);
							mCursor.moveToLast();
							Logger.d(Tag,"listView getCount:" + mCursor.getCount());
						}

						mLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View clickView, int position, long id) {
								Logger.d(Tag, "onItemClick");
								onItemClickForChatList(adapterView, clickView, position, id);
							}
						});

						//通知barのnotificationを消去
						NotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
						// A partner's notification ID is the partner ID times ten: partner 42
						// clears notification 420. A non-numeric ID throws here.
						NotificationManager.cancel(new Integer(mTargetUserID) * 10);

						//音量ボタンで通知音量を調節する
						this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

						// Color.parseColor throws on a malformed preference value. Only the image
						// loads below are inside try blocks.
						LinerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
						LinerSubFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));

						// Skin images are optional. A missing or unreadable file throws, and the
						// color set above stays. The header drawable is tiled and shared with the
						// subfooter.
						try{
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Header"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerHeader.setBackgroundDrawable(bitmapDrawable);
							LinerSubFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerHeader BGIMG fail");
						}
						// The button takes the image's size. Without the file, it falls back to
						// its text label.
						try{
							Bitmap imgBtnReturn = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Back")));
							btn_return.setHeight(imgBtnReturn.getHeight());
							btn_return.setWidth(imgBtnReturn.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnReturn);
							btn_return.setBackgroundDrawable(bitmapDrawable);
							btn_return.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_return's BGIMG fail");
							btn_return.setText(getString(R.string.chat_btn_return));
						}
						tv_chat_header.setText(mTargetUserName);
						tv_chat_header.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));
						try{
							Bitmap imgBtnOption = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Option")));
							btn_option.setHeight(imgBtnOption.getHeight());
							btn_option.setWidth(imgBtnOption.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnOption);
							btn_option.setBackgroundDrawable(bitmapDrawable);
							btn_option.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_option's BGIMG fail");
							btn_option.setText(getString(R.string.chat_btn_option));
						}
						// A resource switch hides the option button; INVISIBLE keeps its space in
						// the header.
						if(!getResources().getBoolean(R.bool.chat_show_header_option))
							btn_option.setVisibility(View.INVISIBLE);
						LinerFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Footer", "#FFFFFF")));
						try{
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Footer"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerFooter's BGIMG fail");
						}
						try{
							Bitmap imgBtnSend = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Send")));
							btn_send.setWidth(imgBtnSend.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnSend);
							btn_send.setBackgroundDrawable(bitmapDrawable);
							// The wrapping layout takes the image width so the footer leaves room
							// for the button.
							parentSendChatBtn.setLayoutParams(new LinearLayout.LayoutParams(imgBtnSend.getWidth(), LayoutParams.WRAP_CONTENT));
							btn_send.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_send BGIMG fail");
							btn_send.setText(getString(R.string.chat_btn_send));
						}
						try{
							Bitmap imgBtnImgSend = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_SelectImage")));
							btn_send_img.setWidth(imgBtnImgSend.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnImgSend);
							btn_send_img.setBackgroundDrawable(bitmapDrawable);
							parentSendImgBtn.setLayoutParams(new LinearLayout.LayoutParams(imgBtnImgSend.getWidth(), LayoutParams.WRAP_CONTENT));
							btn_send_img.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_send_img BGIMG fail");
							btn_send_img.setText(getString(R.string.chat_btn_send_image));
						}									
						mLogList.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Body","#FFFFFF")));
						try{
							mLogList.setBackgroundDrawable(new BitmapDrawable(getResources(), chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Body")))));
						} catch (Exception e) {
							Logger.d(Tag, "mScrollViewBGIMG Exception");
						}
						// Each move button gets a third of the screen width, and its image is
						// scaled to that width with its aspect ratio kept. On a 1080-pixel screen
						// the width is 360, and a 240×80 image becomes 360×(80×360/240) = 360×120.
						// All three files are decoded before any view changes, so one missing file
						// leaves every move button as it was.
						if(getResources().getBoolean(R.bool.chat_show_subfooter))
						{
							try{
								Display DeviceDisplay = getWindowManager().getDefaultDisplay();
								int dispWidth = 0;
								// Display.getSize is available from API 13; older devices use the
								// older getWidth.
								if (Build.VERSION.SDK_INT >= 13) {
									Point size = new Point();
									DeviceDisplay.getSize(size);
									dispWidth = size.x;
								} else {
									dispWidth = DeviceDisplay.getWidth();
								}
								int btnImgWidth = (dispWidth / 3);
								Bitmap imgBtnMove_Left = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Left")));
								Bitmap imgBtnMove_Center = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Center")));
								Bitmap imgBtnMove_Right = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Right")));
								imgBtnMove_Left = Bitmap.createScaledBitmap(imgBtnMove_Left, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
								imgBtnMove_Center = Bitmap.createScaledBitmap(imgBtnMove_Center, btnImgWidth, (imgBtnMove_Center.getHeight() * btnImgWidth)/imgBtnMove_Center.getWidth(),true);
								imgBtnMove_Right = Bitmap.createScaledBitmap(imgBtnMove_Right, btnImgWidth, (imgBtnMove_Right.getHeight() * btnImgWidth)/imgBtnMove_Right.getWidth(),true);
								btn_move_Left.setWidth(btnImgWidth);
								BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnMove_Left);
								btn_move_Left.setBackgroundDrawable(bitmapDrawable);
								parentMoveBtn_Left.setLayoutParams(new LinearLayout.LayoutParams(btnImgWidth,LayoutParams.WRAP_CONTENT));
								btn_move_Left.setText("");
								btn_move_Center.setWidth(btnImgWidth);
								bitmapDrawable = new BitmapDrawable(getResources(), imgBtnMove_Center);
								btn_move_Center.setBackgroundDrawable(bitmapDrawable);
								parentMoveBtn_Center.setLayoutParams(new LinearLayout.LayoutParams(btnImgWidth,LayoutParams.WRAP_CONTENT));
								btn_move_Center.setText("");
								btn_move_Right.setWidth(btnImgWidth);
								bitmapDrawable = new BitmapDrawable(getResources(), imgBtnMove_Right);
								btn_move_Right.setBackgroundDrawable(bitmapDrawable);
								parentMoveBtn_Right.setLayoutParams(new LinearLayout.LayoutParams(btnImgWidth,LayoutParams.WRAP_CONTENT));
								btn_move_Right.setText("");
							} catch (Exception e) {
								Logger.d(Tag, "btn_move BGIMG fail");
							}
						}

					        // Losing focus hides the keyboard. Any focus change scrolls the log to
					        // its last row.
					        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					          @Override
					          public void onFocusChange(View v, boolean flag) {
					            if (!flag) {
					            	Logger.d(Tag,"onFocusChange false");
					              InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					              imm.hideSoftInputFromWindow(v.getWindowToken() , 0);
					            } else {
					            	Logger.d(Tag,"onFocusChange true");
					            }
					            mLogList.setSelection(mLogList.getCount() - 1);
					          }
					        });

							/***********************************************************************
							 * View.OnClickListenerの内容
							 * btn_return 		:チャットルームからトークセットに戻る
							 * btn_option 		:設定によってメニューをだす
							 * btn_send   		:入力メッセージを送信する
							 ***********************************************************************/
							OnClickListener btnReturnClickListener= new OnClickListener(){
								public void onClick(View v){
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", mPageForHTML);
										intent.putExtra("urlParam", mURLParamForHTML);
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										startActivity(intent);
									}
									finish();
								}
							};
							option_menu = new ChatOptionMenu(this);
							mSlideMenu = new SimpleSideDrawer(this);
							mSlideMenu.setRightBehindContentView(R.layout.chat_option_slide);
							// The preference holds a page name that may carry a query. For
							// "apl_page?a=1", the path "apl_page" becomes pageTarget and "a=1"
							// becomes the third urlParam entry after id and Q.
							OnClickListener btnMovePage_LeftListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("ChatMovePage_Left", "apl_mypage");
									Uri uri = Uri.parse(pageUrl);
									String query = uri.getQuery();
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										startActivity(intent);
									}
									finish();
								}
							};
							OnClickListener btnMovePage_CenterListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("ChatMovePage_Center", mPageForHTML);
									Uri uri = Uri.parse(pageUrl != null ? pageUrl : "");	// neither set: App opens at its start
									String query = uri.getQuery();
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										startActivity(intent);
									}
									finish();
								}
							};
							OnClickListener btnMovePage_RightListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("ChatMovePage_Right", mPageForHTML);
									Uri uri = Uri.parse(pageUrl != null ? pageUrl : "");	// neither set: App opens at its start
									String query = uri.getQuery();
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										startActivity(intent);
									}
									finish();
								}
							};
							// ChatOption_View picks the menu style: "simple" gets the pressed
							// view, "slide" the drawer form, and any other value the default menu.
							OnClickListener btnOptionClickListener= new OnClickListener(){
								public void onClick(View v){
									Logger.d(Tag,"btn_option.onClick");
									if(mPreference.getString("ChatOption_View", "default").equals("simple"))
									{
										option_menu.view_option_simple(v);
									}
									else if(mPreference.getString("ChatOption_View", "default").equals("slide"))
									{
										option_menu.view_option_slide();
									}
									else
										option_menu.view_option_default();
								}
							};

							// Checks run in this order: partner ID change, age certification,
							// MoveApp redirect, then the point condition. Only the last step
							// sends.
							OnClickListener btnSendClickListener= new OnClickListener(){
								public void onClick(View v){
									boolean IsCheckChangeChatData = IsChangeChatState();
									if(IsCheckChangeChatData){
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", "apl_latestuser");
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\"]");
										startActivity(intent);
									}else{
										//年齢認証判定
										if(!mPreference.getBoolean("isAgeCertify",false))
										{
											AlertDialog dlg = new AlertDialog.Builder(mContext)
											.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													Intent intent = new Intent();
													intent.setClassName(mContext.getPackageName(), mContext.getPackageName()+".App");
													mContext.startActivity(intent);
												}
											})
											.setMessage(mContext.getString(R.string.msg_not_age_certify))
											.show();
										}
										else if(mPreference.getInt("MoveApp", 0) == 1)
											MovePriorApp();
										else{
											try{
												try {
													if(!mEditText.getText().toString().equals("")){

														//###############################
														// Kakin check 
														///##############################

														int SendCondition = checkSendCondition(mEditText.getText().toString()); 

														if (SendCondition == 1) {

															// A fresh message has no stored row, so the device
															// chat ID is -1, and mChatID goes in as the server
															// chat ID.
															showDialog(mPreference.getString("KakinStringMsg", ""), "isShowKakinStringDialog", mEditText.getText().toString(),-1,mChatID,true);


														} else if (SendCondition == 2) {

															showDialog(mPreference.getString("KakinMsg", ""), "isShowKakinDialog", mEditText.getText().toString(),-1,mChatID,true);

														}else if (SendCondition == 3) {

															chatReceiverServiceIf.send(mTargetUserID, mEditText.getText().toString(), false,-1,mChatID,targetSex,mMode);

															mEditText.getText().clear();
														} else {

															chatReceiverServiceIf.send(mTargetUserID, mEditText.getText().toString(), true,-1,mChatID,targetSex,mMode);

															mEditText.getText().clear();
														}

														// HIDE KEYBOARD
														InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
														// Hide the keyboard after any of the four outcomes.
														imm.hideSoftInputFromWindow(v.getWindowToken() , 0);


													}

												} catch (RemoteException e) {
													Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
												}}finally{}}}
								}
							};

					// Offers camera or gallery and clears the adapter before leaving. The chosen
					// image returns through onActivityResult and is sent once onResume has rebound
					// the service.
					OnClickListener btnImageSendClickListener = new OnClickListener() {
						public void onClick(View v)
						{
			    			new AlertDialog.Builder(mContext)
							.setItems(getResources().getStringArray(R.array.dialog_list_send_image), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
							    	switch (which){
							    	case 0:
							    		chatListAdapter.clear();
                                		// ImageCommon supplies the capture intent;
                                		// saveImageFromCameraIntent later reads the saved picture.
                                		startActivityForResult(mImageCommon.launchCamera(), CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA);
							    		break;
							    	case 1:
	                                	chatListAdapter.clear();
										Intent intentGallery = new Intent();
										intentGallery.setType("image/*");
										intentGallery.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(intentGallery, CHAT_ACTIVITY_REQUEST_CODE_FROM_GALLERY);
										break;
									default:
							    	}
								}
							})
							.setPositiveButton(mContext.getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.show();
						}
					};

					// A move button whose preference is exactly "chat_option" opens the option
					// menu instead of moving to a page.
					btn_return.setOnClickListener(btnReturnClickListener);
					btn_option.setOnClickListener(btnOptionClickListener);
					if(mPreference.getString("ChatMovePage_Left", "").equals("chat_option"))
						btn_move_Left.setOnClickListener(btnOptionClickListener);
					else
						btn_move_Left.setOnClickListener(btnMovePage_LeftListener);
					if(mPreference.getString("ChatMovePage_Center", "").equals("chat_option"))
						btn_move_Center.setOnClickListener(btnOptionClickListener);
					else
						btn_move_Center.setOnClickListener(btnMovePage_CenterListener);
					if(mPreference.getString("ChatMovePage_Right", "").equals("chat_option"))
						btn_move_Right.setOnClickListener(btnOptionClickListener);
					else
						btn_move_Right.setOnClickListener(btnMovePage_RightListener);

					btn_send.setOnClickListener(btnSendClickListener);
					btn_send_img.setOnClickListener(btnImageSendClickListener);
					}
				}
			}
			// ここまで通常のチャット画面作成処理 /\/\/\
		}
		else if(mMode == CHAT_MODE_BULK)
		{// 掲示板からの一斉送信画面を作成となる
			// Bulk form: the targets come from the array extras. mTargetUserID stays null and
			// mTargetUserName empty.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			setContentView(R.layout.bulksendchat);
			mDispAlertFlg = true;

			mSDKManager = new SDKManager(this);
        	mSDKManager.showPage("apl_send_bulkChat");

			mContext = this;
			mDensity = getResources().getDisplayMetrics().density;

			mDB = new chatOpenHelper(getApplicationContext(), "chat.db", 1).getReadableDatabase();

			recieverBridge = new recieverBridge(getApplicationContext());
			recieverBridge.setActivity(this);


			Boolean GetProfUserimage = true;
			// Every target is checked before anything else; one missing ID or name closes the
			// screen. The manager is recreated for each target, so the field keeps the last one.
			int n = aTargetUserID.length;
			for(int i = 0; i<n;i++){
				if(aTargetUserID[i] == null || aTargetUserName[i] == null) {
					Logger.d(Tag,"finish due to targetID is disabled");
					finish();
					return; //１名でも抜けている場合は強制終了
				}

				Logger.d(Tag,"aTargetUserID98: " + aTargetUserID[i]);

				mChatUserIdManager = new ChatUserIdManager(getApplicationContext());
				mChatUserIdManager.setUserId(Integer.parseInt(aTargetUserID[i]));
				mChatUserIdManager.setStatus("foreground");
			}

			String Q = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
			// Same Q.txt handling as the one-to-one form, with an early return after finish().
			if(Q.equals(Utility.CODE_ERROR))
			{
				Logger.d(Tag,"onDestroy due to Q is disabled");
				finish();
				return;//強制終了
			}
			else
			{
				mUserID = Q.split(",")[0];
				mQ = Q.split(",")[1];

				if(mUserID == null || "".equals(mUserID))
				{
					Logger.d(Tag,"return due to userID is disabled");
					finish();
					return;
				}

				HashMap<String, String> accessParam = new HashMap<String, String>();
				Logger.d(Tag,"mUserID: " + mUserID);
				accessParam.put("filename", "api_gateway");
				accessParam.put("access", "/p/apl_chat.asp");
				accessParam.put("mode", "updateAccess");
				accessParam.put("Q", mQ);
				accessParam.put("id", mUserID);
				JSONObject json = Utility.getAPIResult(mContext, accessParam);
				Logger.d(Tag,"json_update " + String.valueOf(json));

				Logger.d(Tag,"findviewById");

				mLogList = (chatScrollView) findViewById(R.id.list_chatlog);
				mEditText = (EditText) findViewById(R.id.chat_edit);

				LinearLayout LinerHeader= (LinearLayout) findViewById(R.id.LinerHeader);
				TextView tv_chat_header = (TextView) findViewById(R.id.chat_header);
				LinearLayout LinerFooter = (LinearLayout) findViewById(R.id.LinerFooter);
				Button btn_return = (Button) findViewById(R.id.chat_return);
				Button btn_option = (Button) findViewById(R.id.chat_option_btn);
				Button btn_send = (Button) findViewById(R.id.chat_send_btn);
				Button btn_send_img = (Button) findViewById(R.id.send_image_btn);
				LinearLayout parentSendChatBtn = (LinearLayout) findViewById(R.id.LinearSendChatBtn);
				LinearLayout parentSendImgBtn = (LinearLayout) findViewById(R.id.LinearSendImgBtn);
				RelativeLayout layout = (RelativeLayout)findViewById(R.id.BulkChatLayout);
				LinearLayout LinerSubFooter = (LinearLayout) findViewById(R.id.LinerSubFooter);
				Button btn_move_Left = (Button) findViewById(R.id.move_btn_Left);
				Button btn_move_Center = (Button) findViewById(R.id.move_btn_Center);
				Button btn_move_Right = (Button) findViewById(R.id.move_btn_Right);
				LinearLayout parentMoveBtn_Left = (LinearLayout) findViewById(R.id.LinearMoveBtn_Left);
				LinearLayout parentMoveBtn_Center = (LinearLayout) findViewById(R.id.LinearMoveBtn_Center);
				LinearLayout parentMoveBtn_Right = (LinearLayout) findViewById(R.id.LinearMoveBtn_Right);

				mPreference = PreferenceManager.getDefaultSharedPreferences(this);
				mPreferenceEditor = mPreference.edit();
				Boolean isNeedDialog = false;
				// A missing KakinMode (-1) marks that a dialog may be needed, as in the other
				// forms.
				if(mPreference.getInt("KakinMode", -1) == -1)
					isNeedDialog = true;
				//#########################################################
				//# Character MAX .. 
				//#########################################################					
            	InputFilter[] inputFilter = new InputFilter[1];
            	inputFilter[0] = new ChatMaxLengthFilter(mPreference.getInt("ChatMaxLength", 100));
            	mEditText.setFilters(inputFilter);

            	mSDKManager = new SDKManager(this);
            	sumSettleCountBefore = mPreference.getInt("Sum_Settle_Count", -1);
        		sumSettleCountAfter = 0;

            	mImageCommon = new ImageCommon(getApplicationContext());

				//ChatSettingを取得
				getBulkChatSettingsTask getBulkChatSettingsTask = new getBulkChatSettingsTask(this, mQ, mUserID, isNeedDialog, true,
								LinerHeader, tv_chat_header, LinerFooter,
								btn_return, btn_option,
								btn_send, btn_send_img,
								btn_move_Left, btn_move_Center, btn_move_Right,
								mLogList, mTargetUserID, mTargetUserName, aTargetUserID, this);
						getBulkChatSettingsTask.execute();

							//  外部ストレージ
				mExternalPath = Environment.getExternalStorageDirectory();

					//相手先のプロフ画像を取りにいってキャッシュさせる。
					n = aTargetUserID.length;
					// One profile fetch per target. GetProfUserimage limits the user's own image
					// to the first pass.
					for(int i = 0; i<n;i++){

						getProfImgTask targetProfImgTask =  new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID,aTargetUserID[i],true);
						targetProfImgTask.execute();

						//自分のプロフ画像取得（初回のみ）
						getProfImgTask myProfImgTask = null;
						if(GetProfUserimage){
							myProfImgTask = new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mUserID,true);
							myProfImgTask.execute();
							GetProfUserimage = false;
						}

						getProfImgTask loggedProfImgTask = new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, aTargetUserID[i],true);
						Logger.d(Tag,"prof:" + loggedProfImgTask.toString());

					}

					//自分のユーザ名を抜き出す
					mUserName = mPreference.getString("myUserName", "");

					mDeleteMode = mPreference.getInt("Chat_Delete_Mode",0);

					Logger.d(Tag, "start layout settings");

					n = aTargetUserID.length;
					// Each pass replaces mCursor, so after the loop it holds the last target's
					// log, while every cursor stays managed. Each target's notification (ID times
					// ten) is cleared.
					for(int i = 0; i<n;i++){

						{
							mCursor = mDB.query(
									"chatlog", 
									new String[]{
											"UserID",
											"DeviceChatID as _id",
											"ServerChatID",
											"Date",
											"Status",
											"Msg",
											"AlbumID",
											"ThumbnailFileName",
									"IsShowThumbnail"},
									"((TargetUserID=? AND UserID=?) OR (TargetUserID=? AND UserID=?)) AND Del=?",
									new String[]{
											aTargetUserID[i], mUserID,
											mUserID, aTargetUserID[i], "0"}, 
									null,
									null, "Status DESC, Date ASC, DeviceChatID ASC");

							startManagingCursor(mCursor);
							mCursor.moveToLast();
							Logger.d(Tag,"listView getCount:" + mCursor.getCount());
						}

						//通知barのnotificationを消去
						NotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
						NotificationManager.cancel(new Integer(aTargetUserID[i]) * 10);
					}

						//音量ボタンで通知音量を調節する
						this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

						// The bulk form reads its own color keys and skin files, whose names carry
						// BulkChat.
						LinerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Header", "#FFFFFF")));
						LinerSubFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Header", "#FFFFFF")));

						try{
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Header_BulkChat"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerHeader.setBackgroundDrawable(bitmapDrawable);
							LinerSubFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerHeader BGIMG fail");
						}
						try{
							Bitmap imgBtnReturn = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Back_BulkChat")));
							btn_return.setHeight(imgBtnReturn.getHeight());
							btn_return.setWidth(imgBtnReturn.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnReturn);
							btn_return.setBackgroundDrawable(bitmapDrawable);
							btn_return.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_return's BGIMG fail");
							btn_return.setText(getString(R.string.chat_btn_return));
						}
						// The bulk header shows a fixed title instead of a partner name.
						tv_chat_header.setText("一斉送信画面");
						tv_chat_header.setTextColor(Color.parseColor(mPreference.getString("Color_Font_BulkChat_Header", "#000000")));

						LinerFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Footer", "#FFFFFF")));
						try{
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Footer_BulkChat"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerFooter's BGIMG fail");
						}
						try{
							Bitmap imgBtnSend = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Send_BulkChat")));
							btn_send.setWidth(imgBtnSend.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnSend);
							btn_send.setBackgroundDrawable(bitmapDrawable);
							parentSendChatBtn.setLayoutParams(new LinearLayout.LayoutParams(imgBtnSend.getWidth(), LayoutParams.WRAP_CONTENT));
							btn_send.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_send BGIMG fail");
							btn_send.setText(getString(R.string.chat_btn_send));
						}
						try{
							Bitmap imgBtnImgSend = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_SelectImage_BulkChat")));
							btn_send_img.setWidth(imgBtnImgSend.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnImgSend);
							btn_send_img.setBackgroundDrawable(bitmapDrawable);
							parentSendImgBtn.setLayoutParams(new LinearLayout.LayoutParams(imgBtnImgSend.getWidth(), LayoutParams.WRAP_CONTENT));
							btn_send_img.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_send_img BGIMG fail");
							btn_send_img.setText(getString(R.string.chat_btn_send_image));
						}									
						mLogList.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Body","#FFFFFF")));
						try{
							mLogList.setBackgroundDrawable(new BitmapDrawable(getResources(), chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Body_Bulkchat")))));
						} catch (Exception e) {
							Logger.d(Tag, "mScrollViewBGIMG Exception");
						}
						if(getResources().getBoolean(R.bool.chat_show_subfooter))
						{
							try{
								Display DeviceDisplay = getWindowManager().getDefaultDisplay();
								int dispWidth = 0;
								if (Build.VERSION.SDK_INT >= 13) {
									Point size = new Point();
									DeviceDisplay.getSize(size);
									dispWidth = size.x;
								} else {
									dispWidth = DeviceDisplay.getWidth();
								}
								int btnImgWidth = (dispWidth / 3);
								Bitmap imgBtnMove_Left = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_BulkChat_MovePage_Left")));
								Bitmap imgBtnMove_Center = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_BulkChat_MovePage_Center")));
								Bitmap imgBtnMove_Right = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_BulkChat_MovePage_Right")));
								imgBtnMove_Left = Bitmap.createScaledBitmap(imgBtnMove_Left, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
								imgBtnMove_Center = Bitmap.createScaledBitmap(imgBtnMove_Center, btnImgWidth, (imgBtnMove_Center.getHeight() * btnImgWidth)/imgBtnMove_Center.getWidth(),true);
								imgBtnMove_Right = Bitmap.createScaledBitmap(imgBtnMove_Right, btnImgWidth, (imgBtnMove_Right.getHeight() * btnImgWidth)/imgBtnMove_Right.getWidth(),true);
								btn_move_Left.setWidth(btnImgWidth);
								BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnMove_Left);
								btn_move_Left.setBackgroundDrawable(bitmapDrawable);
								parentMoveBtn_Left.setLayoutParams(new LinearLayout.LayoutParams(btnImgWidth,LayoutParams.WRAP_CONTENT));
								btn_move_Left.setText("");
								btn_move_Center.setWidth(btnImgWidth);
								bitmapDrawable = new BitmapDrawable(getResources(), imgBtnMove_Center);
								btn_move_Center.setBackgroundDrawable(bitmapDrawable);
								parentMoveBtn_Center.setLayoutParams(new LinearLayout.LayoutParams(btnImgWidth,LayoutParams.WRAP_CONTENT));
								btn_move_Center.setText("");
								btn_move_Right.setWidth(btnImgWidth);
								bitmapDrawable = new BitmapDrawable(getResources(), imgBtnMove_Right);
								btn_move_Right.setBackgroundDrawable(bitmapDrawable);
								parentMoveBtn_Right.setLayoutParams(new LinearLayout.LayoutParams(btnImgWidth,LayoutParams.WRAP_CONTENT));
								btn_move_Right.setText("");
							} catch (Exception e) {
								Logger.d(Tag, "btn_move BGIMG fail");
							}
						}

							/***********************************************************************
							 * View.OnClickListenerの内容
							 * btn_return 		:チャットルームからトークセットに戻る
							 * btn_option 		:設定によってメニューをだす
							 * btn_send   		:入力メッセージを送信する
							 ***********************************************************************/
							OnClickListener btnReturnClickListener= new OnClickListener(){
								public void onClick(View v){
									if((null != mPageForHTML))
									{
										Logger.d(Tag,"mPageForHTML::" + mPageForHTML);
										Logger.d(Tag,"mURLParamForHTML::" + mURLParamForHTML);
										Intent intent = new Intent();
										intent.putExtra("pageTarget", mPageForHTML);
										intent.putExtra("urlParam", mURLParamForHTML);
										setResult(RESULT_OK,intent);
									}
									else
									{
										Logger.d(Tag,"mPageForHTML2::" + mPageForHTML);
										Intent intent = new Intent(getBaseContext(), App.class);
										startActivity(intent);
									}
									finish();
								}
							};

							// The bulk return button opens App, whatever pageTarget the screen was
							// opened with.
							OnClickListener btnReturnClickBukSend = new OnClickListener() {
								public void onClick(View v)
								{
									Intent intent = new Intent(getBaseContext(), App.class);
									startActivity(intent);
									finish();
								}
							};

							// As in the one-to-one chat: the menu a move button set to "chat_option" opens.
							option_menu = new ChatOptionMenu(this);
							mSlideMenu = new SimpleSideDrawer(this);
							mSlideMenu.setRightBehindContentView(R.layout.chat_option_slide);
							OnClickListener btnMovePage_LeftListener= new OnClickListener(){
								public void onClick(View v){
									// The bulk page-move keys are used as stored:
									// "BulkChat_MovePage_Left" for the left button, and
									// "BulkChatMovePage_Center" and "BulkChatMovePage_Right" for
									// the others. The wiring further down reads the same keys.
									String pageUrl = mPreference.getString("BulkChat_MovePage_Left", "apl_mypage");
									Uri uri = Uri.parse(pageUrl);
									String query = uri.getQuery();
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										startActivity(intent);
									}
									finish();
								}
							};
							OnClickListener btnMovePage_CenterListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("BulkChatMovePage_Center", mPageForHTML);
									Uri uri = Uri.parse(pageUrl != null ? pageUrl : "");	// neither set: App opens at its start
									String query = uri.getQuery();
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										startActivity(intent);
									}
									finish();
								}
							};
							OnClickListener btnMovePage_RightListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("BulkChatMovePage_Right", mPageForHTML);
									Uri uri = Uri.parse(pageUrl != null ? pageUrl : "");	// neither set: App opens at its start
									String query = uri.getQuery();
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										startActivity(intent);
									}
									finish();
								}
							};
							OnClickListener btnOptionClickListener= new OnClickListener(){
								public void onClick(View v){
									Logger.d(Tag,"btn_option.onClick");
									if(mPreference.getString("ChatOption_View", "default").equals("simple"))
									{
										option_menu.view_option_simple(v);
									}
									else if(mPreference.getString("ChatOption_View", "default").equals("slide"))
									{
										option_menu.view_option_slide();
									}
									else
										option_menu.view_option_default();
								}
							};

							OnClickListener btnSendClickListener= new OnClickListener(){
								public void onClick(View v){
									// Re-arm the single completion toast for this press.
									mIsShowToastFinishSendFlg = true;
									//年齢認証判定
									if(!mPreference.getBoolean("isAgeCertify",false))
									{
										AlertDialog dlg = new AlertDialog.Builder(mContext)
										.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent intent = new Intent();
												intent.setClassName(mContext.getPackageName(), mContext.getPackageName()+".App");
												mContext.startActivity(intent);
											}
										})
										.setMessage(mContext.getString(R.string.msg_not_age_certify))
										.show();
									}
									else if(mPreference.getInt("MoveApp", 0) == 1)
										MovePriorApp();
									else{
										try{
											try {
												if(!mEditText.getText().toString().equals("")){

													//###############################
													// Kakin check 
													///##############################

													int SendCondition = checkSendCondition(mEditText.getText().toString()); 

													if (SendCondition == 1) {

														showDialog(mPreference.getString("KakinStringMsg", ""), "isShowKakinStringDialog", mEditText.getText().toString(),-1,mChatID,true);


													} else if (SendCondition == 2) {

														showDialog(mPreference.getString("KakinMsg", ""), "isShowKakinDialog", mEditText.getText().toString(),-1,mChatID,true);

													}else if (SendCondition == 3) {

														// For each target, TargetOfChangeChatState resolves
														// the ID, the result overwrites the array entry, and
														// the text is sent. The 100 ms pause runs on the UI
														// thread, so five targets hold the screen for at
														// least half a second.
														int n = aTargetUserID.length;
														for (int i = 0; i<n; i++)
														{
															aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i] );
															chatReceiverServiceIf.send(aTargetUserID[i], mEditText.getText().toString(), false,-1,mChatID,targetSex,mMode);
															try {
																// 送信ごとに間隔を空ける
																Thread.sleep(100);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}
															mDispAlertFlg = false;
														}

														mEditText.getText().clear();
														// Disabling the button allows one bulk send per
														// screen.
														v.setEnabled(false);

													} else {

														// Same loop, with forced set to true.
														int n = aTargetUserID.length;
														for (int i = 0; i<n; i++)
														{
															aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i] );
															chatReceiverServiceIf.send(aTargetUserID[i], mEditText.getText().toString(), true,-1,mChatID,targetSex,mMode);
															try {
																// 送信ごとに間隔を空ける
																Thread.sleep(100);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}
															mDispAlertFlg = false;
														}

														mEditText.getText().clear();
														v.setEnabled(false);
													}

													// HIDE KEYBOARD
													InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
													imm.hideSoftInputFromWindow(v.getWindowToken() , 0);
												}

											} catch (RemoteException e) {
												Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
											}}finally{}}}
					};

					OnClickListener btnImageSendClickListener = new OnClickListener() {
						public void onClick(View v)
						{
			    			new AlertDialog.Builder(mContext)
							.setItems(getResources().getStringArray(R.array.dialog_list_send_image), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
							    	switch (which){
							    	case 0:
                                		startActivityForResult(mImageCommon.launchCamera(), CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA);
							    		break;
							    	case 1:
										Intent intentGallery = new Intent();
										intentGallery.setType("image/*");
										intentGallery.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(intentGallery, CHAT_ACTIVITY_REQUEST_CODE_FROM_GALLERY);
										break;
									default:
							    	}
								}
							})
							.setPositiveButton(mContext.getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							})
							.show();
						}
					};

					// Unlike the one-to-one form, no listener is attached to the option button
					// here; only move buttons set to "chat_option" open the menu.
					btn_return.setOnClickListener(btnReturnClickBukSend);
					if(mPreference.getString("BulkChat_MovePage_Left", "").equals("chat_option"))
						btn_move_Left.setOnClickListener(btnOptionClickListener);
					else
						btn_move_Left.setOnClickListener(btnMovePage_LeftListener);
					if(mPreference.getString("BulkChatMovePage_Center", "").equals("chat_option"))
						btn_move_Center.setOnClickListener(btnOptionClickListener);
					else
						btn_move_Center.setOnClickListener(btnMovePage_CenterListener);
					if(mPreference.getString("BulkChatMovePage_Right", "").equals("chat_option"))
						btn_move_Right.setOnClickListener(btnOptionClickListener);
					else
						btn_move_Right.setOnClickListener(btnMovePage_RightListener);

					btn_send.setOnClickListener(btnSendClickListener);
					btn_send_img.setOnClickListener(btnImageSendClickListener);
				}
		}else{ // ランダムチャット画面
			// Random form: one target taken from the extras, with a sex selector when same-sex
			// control is on.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				setContentView(R.layout.random_chat);
			} else {
				setContentView(R.layout.random_chat_nosubfooter);
			}

			mSDKManager = new SDKManager(this);
        	mSDKManager.showPage("apl_random_chat");

			mContext = this;
			mDensity = getResources().getDisplayMetrics().density;

			//arg1 context
			//arg2 database file
			//arg3 dbversion

			mDB = new chatOpenHelper(getApplicationContext(), "chat.db", 1).getReadableDatabase();

			recieverBridge = new recieverBridge(getApplicationContext());
			recieverBridge.setActivity(this);

			// The random form checks the target before reading Q.txt, and returns right after
			// finish().
			if(mTargetUserID == null || mTargetUserName == null) {
				Logger.d(Tag,"finish due to targetID is disabled");
				finish();
				return;
			}

			{

				mChatUserIdManager = new ChatUserIdManager(getApplicationContext());
				mChatUserIdManager.setUserId(Integer.parseInt(mTargetUserID));
				mChatUserIdManager.setStatus("foreground");

				String Q = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
				if(Q.equals(Utility.CODE_ERROR)){
					Logger.d(Tag,"onDestroy due to Q is disabled");
					finish();
					return;
				}
				else{
					mUserID = Q.split(",")[0];
					mQ = Q.split(",")[1];

					if(mUserID == null || "".equals(mUserID))  {
						Logger.d(Tag,"return due to userID is disabled");
						finish();
						return;
					}

					{
						HashMap<String, String> accessParam = new HashMap<String, String>();
						Logger.d(Tag,"mUserID: " + mUserID);
						accessParam.put("filename", "api_gateway");
						// The random form reports its access under its own page path.
						accessParam.put("access", "/p/apl_random_chat.asp");
						accessParam.put("mode", "updateAccess");
						accessParam.put("Q", mQ);
						accessParam.put("id", mUserID);
						JSONObject json = Utility.getAPIResult(mContext, accessParam);
						Logger.d(Tag,"json_update " + String.valueOf(json));

						Logger.d(Tag,"findviewById");

						mLogList = (chatScrollView) findViewById(R.id.list_chatlog);
						mEditText = (EditText) findViewById(R.id.chat_edit);

						LinearLayout LinerHeader= (LinearLayout) findViewById(R.id.LinerHeader);
						TextView tv_chat_header = (TextView) findViewById(R.id.chat_header);
						LinearLayout LinerFooter = (LinearLayout) findViewById(R.id.LinerFooter);
						Button btn_return = (Button) findViewById(R.id.chat_return);
						Button btn_option = (Button) findViewById(R.id.chat_option_btn);
						Button btn_send = (Button) findViewById(R.id.chat_send_btn);
						Button btn_send_img = (Button) findViewById(R.id.send_image_btn);
						LinearLayout parentSendChatBtn = (LinearLayout) findViewById(R.id.LinearSendChatBtn);
						LinearLayout parentSendImgBtn = (LinearLayout) findViewById(R.id.LinearSendImgBtn);

						LinearLayout LinerSubFooter = new LinearLayout(this);
						Button btn_move_Left = new Button(this);
						Button btn_move_Center = new Button(this);
						Button btn_move_Right = new Button(this);
						LinearLayout parentMoveBtn_Left = new LinearLayout(this);
						LinearLayout parentMoveBtn_Center = new LinearLayout(this);
						LinearLayout parentMoveBtn_Right = new LinearLayout(this);
						// The random form has no log list background; its body skin goes onto this
						// send form instead.
						RelativeLayout parentSendChatFrom = (RelativeLayout)findViewById(R.id.RelativeSendRandomChat);
						if(getResources().getBoolean(R.bool.chat_show_subfooter)){
							LinerSubFooter = (LinearLayout) findViewById(R.id.LinerSubFooter);
							btn_move_Left = (Button) findViewById(R.id.move_btn_Left);
							btn_move_Center = (Button) findViewById(R.id.move_btn_Center);
							btn_move_Right = (Button) findViewById(R.id.move_btn_Right);
							parentMoveBtn_Left = (LinearLayout) findViewById(R.id.LinearMoveBtn_Left);
							parentMoveBtn_Center = (LinearLayout) findViewById(R.id.LinearMoveBtn_Center);
							parentMoveBtn_Right = (LinearLayout) findViewById(R.id.LinearMoveBtn_Right);
						}
						mPreference = PreferenceManager.getDefaultSharedPreferences(this);
						mPreferenceEditor = mPreference.edit();
						Boolean isNeedDialog = false;
						if(mPreference.getInt("KakinMode", -1) == -1)
							isNeedDialog = true;
		            	InputFilter[] inputFilter = new InputFilter[1];
		            	inputFilter[0] = new ChatMaxLengthFilter(mPreference.getInt("ChatMaxLength", 100));
		            	mEditText.setFilters(inputFilter);
		            	mSDKManager = new SDKManager(this);
		            	sumSettleCountBefore = mPreference.getInt("Sum_Settle_Count", -1);
		        		sumSettleCountAfter = 0;
		            	mImageCommon = new ImageCommon(getApplicationContext());

						// The random form reuses the one-to-one settings task.
						getChatSettingsTask getChatSettingsTask = new getChatSettingsTask(this, mQ, mUserID, isNeedDialog, true,
								LinerHeader, tv_chat_header, LinerFooter,
								btn_return, btn_option,
								btn_send, btn_send_img,
								btn_move_Left, btn_move_Center, btn_move_Right,
								mLogList, mTargetUserID, mTargetUserName,this);
						getChatSettingsTask.execute();

						mExternalPath = Environment.getExternalStorageDirectory();

						getProfImgTask targetProfImgTask =  new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mTargetUserID,true);
						targetProfImgTask.execute();

						getProfImgTask myProfImgTask = new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mUserID,true);
						myProfImgTask.execute();

						mUserName = mPreference.getString("myUserName", "");

						mDeleteMode = mPreference.getInt("Chat_Delete_Mode",0);

						Logger.d(Tag, "start layout settings");

						{
							mCursor = mDB.query(
									"chatlog", 
									new String[]{
											"UserID",
											"DeviceChatID as _id",
											"ServerChatID",
											"Date",
											"Status",
											"Msg",
											"AlbumID",
											"ThumbnailFileName",
									"IsShowThumbnail"},
									"((TargetUserID=? AND UserID=?) OR (TargetUserID=? AND UserID=?)) AND Del=?",
									new String[]{
											mTargetUserID, mUserID,
											mUserID, mTargetUserID, "0"}, 
									null,
									null, "Status DESC, Date ASC, DeviceChatID ASC");
							startManagingCursor(mCursor);
							mCursor.moveToLast();
							Logger.d(Tag,"listView getCount:" + mCursor.getCount());
						}

						NotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
						NotificationManager.cancel(new Integer(mTargetUserID) * 10);

						this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

						LinerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
						LinerSubFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
						try{
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Header"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerHeader.setBackgroundDrawable(bitmapDrawable);
							LinerSubFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerHeader BGIMG fail");
						}
						try{
							Bitmap imgBtnReturn = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Back")));
							btn_return.setHeight(imgBtnReturn.getHeight());
							btn_return.setWidth(imgBtnReturn.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnReturn);
							btn_return.setBackgroundDrawable(bitmapDrawable);
							btn_return.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_return's BGIMG fail");
							btn_return.setText(getString(R.string.chat_btn_return));
						}
						tv_chat_header.setText(mTargetUserName);
						tv_chat_header.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));
						try{
							// The random form uses its own send button image and leaves the
							// wrapping layout's width unchanged.
							Bitmap imgBtnSend = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Send_Randomchat")));
							btn_send.setWidth(imgBtnSend.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnSend);
							btn_send.setBackgroundDrawable(bitmapDrawable);
							btn_send.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_send BGIMG fail");
							btn_send.setText(getString(R.string.chat_btn_send));
						}
						try{
							parentSendChatFrom.setBackgroundDrawable(new BitmapDrawable(chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Body_Randomchat")))));
						} catch (Exception e) {
							Logger.d(Tag, "mScrollViewBGIMG Exception");
						}
						if(getResources().getBoolean(R.bool.chat_show_subfooter))
						{
							try{
								Display DeviceDisplay = getWindowManager().getDefaultDisplay();
								int dispWidth = 0;
								if (Build.VERSION.SDK_INT >= 13) {
									Point size = new Point();
									DeviceDisplay.getSize(size);
									dispWidth = size.x;
								} else {
									dispWidth = DeviceDisplay.getWidth();
								}
								int btnImgWidth = (dispWidth / 3);
								Bitmap imgBtnMove_Left = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Left")));
								Bitmap imgBtnMove_Center = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Center")));
								Bitmap imgBtnMove_Right = chatAdater.decodeAndClose(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Right")));
								imgBtnMove_Left = Bitmap.createScaledBitmap(imgBtnMove_Left, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
								imgBtnMove_Center = Bitmap.createScaledBitmap(imgBtnMove_Center, btnImgWidth, (imgBtnMove_Center.getHeight() * btnImgWidth)/imgBtnMove_Center.getWidth(),true);
								imgBtnMove_Right = Bitmap.createScaledBitmap(imgBtnMove_Right, btnImgWidth, (imgBtnMove_Right.getHeight() * btnImgWidth)/imgBtnMove_Right.getWidth(),true);
								btn_move_Left.setWidth(btnImgWidth);
								BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnMove_Left);
								btn_move_Left.setBackgroundDrawable(bitmapDrawable);
								parentMoveBtn_Left.setLayoutParams(new LinearLayout.LayoutParams(btnImgWidth,LayoutParams.WRAP_CONTENT));
								btn_move_Left.setText("");
								btn_move_Center.setWidth(btnImgWidth);
								bitmapDrawable = new BitmapDrawable(getResources(), imgBtnMove_Center);
								btn_move_Center.setBackgroundDrawable(bitmapDrawable);
								parentMoveBtn_Center.setLayoutParams(new LinearLayout.LayoutParams(btnImgWidth,LayoutParams.WRAP_CONTENT));
								btn_move_Center.setText("");
								btn_move_Right.setWidth(btnImgWidth);
								bitmapDrawable = new BitmapDrawable(getResources(), imgBtnMove_Right);
								btn_move_Right.setBackgroundDrawable(bitmapDrawable);
								parentMoveBtn_Right.setLayoutParams(new LinearLayout.LayoutParams(btnImgWidth,LayoutParams.WRAP_CONTENT));
								btn_move_Right.setText("");
							} catch (Exception e) {
								Logger.d(Tag, "btn_move BGIMG fail");
							}
						}

							OnClickListener btnReturnClickListener= new OnClickListener(){
								public void onClick(View v){
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", mPageForHTML);
										intent.putExtra("urlParam", mURLParamForHTML);
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										startActivity(intent);
									}
									finish();
								}
							};

							OnClickListener btnMovePage_LeftListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("ChatMovePage_Left", "apl_mypage");
									Uri uri = Uri.parse(pageUrl);
									String query = uri.getQuery();
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										startActivity(intent);
									}
									finish();
								}
							};
							OnClickListener btnMovePage_CenterListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("ChatMovePage_Center", mPageForHTML);
									Uri uri = Uri.parse(pageUrl != null ? pageUrl : "");	// neither set: App opens at its start
									String query = uri.getQuery();
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										startActivity(intent);
									}
									finish();
								}
							};
							OnClickListener btnMovePage_RightListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("ChatMovePage_Right", mPageForHTML);
									Uri uri = Uri.parse(pageUrl != null ? pageUrl : "");	// neither set: App opens at its start
									String query = uri.getQuery();
									if((null != mPageForHTML))
									{
										Intent intent = new Intent();
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										setResult(RESULT_OK,intent);
									}
									else
									{
										Intent intent = new Intent(getBaseContext(), App.class);
										intent.putExtra("pageTarget", uri.getPath());
										intent.putExtra("urlParam", "[\"id="+mUserID+"\",\"Q="+mQ+"\",\""+query+"\"]");
										startActivity(intent);
									}
									finish();
								}
							};

							// In the random form the option action only logs, so a move button set
							// to "chat_option" does nothing else.
							OnClickListener btnOptionClickListener= new OnClickListener(){
								public void onClick(View v){
									Logger.d(Tag,"btn_option.onClick");
								}
							};

							OnClickListener btnSendClickListener= new OnClickListener(){
								public void onClick(View v){
									//年齢認証判定
									if(!mPreference.getBoolean("isAgeCertify",false))
									{
										AlertDialog dlg = new AlertDialog.Builder(mContext)
										.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												Intent intent = new Intent();
												intent.setClassName(mContext.getPackageName(), mContext.getPackageName()+".App");
												mContext.startActivity(intent);
											}
										})
										.setMessage(mContext.getString(R.string.msg_not_age_certify))
										.show();
									}
									else if(mPreference.getInt("MoveApp", 0) == 1)
										MovePriorApp();
									else{
										try{
											try {
												if(!mEditText.getText().toString().equals("")){
													//###############################
													// Kakin check
													///##############################

													int SendCondition = checkSendCondition(mEditText.getText().toString()); 

													// 送信先の性別 (1=男性, 2=女性, 0=指定なし)
													RadioGroup randomChatTargetSex = (RadioGroup) findViewById(R.id.targetSex);
													switch(randomChatTargetSex.getCheckedRadioButtonId()){
														case R.id.rdo_send_random_target_sex_man:
															targetSex = 1;
															break;
														case R.id.rdo_send_random_target_sex_woman:
															targetSex = 2;
															break;
														default:
															targetSex = 0;
															break;
													}

													if (SendCondition == 1) {

														showDialog(mPreference.getString("KakinStringMsg", ""), "isShowKakinStringDialog", mEditText.getText().toString(),-1,mChatID,true);


													} else if (SendCondition == 2) {

														// The random form confirms with RandomKakinMsg, and
														// showDialog then checks KakinRandomPoint.
														showDialog(mPreference.getString("RandomKakinMsg", ""), "isShowKakinDialog", mEditText.getText().toString(),-1,mChatID,true);

													}else if (SendCondition == 3) {

														// The random form keeps the typed text after
														// sending.
														chatReceiverServiceIf.send(mTargetUserID, mEditText.getText().toString(), false,-1,mChatID,targetSex,mMode);

													} else {

														chatReceiverServiceIf.send(mTargetUserID, mEditText.getText().toString(), true,-1,mChatID,targetSex,mMode);

													}

													// HIDE KEYBOARD
													InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
													imm.hideSoftInputFromWindow(v.getWindowToken() , 0);
												}

											} catch (RemoteException e) {
												Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
											}}finally{}}}
					};

					btn_return.setOnClickListener(btnReturnClickListener);
					if(mPreference.getString("ChatMovePage_Left", "").equals("chat_option"))
						btn_move_Left.setOnClickListener(btnOptionClickListener);
					else
						btn_move_Left.setOnClickListener(btnMovePage_LeftListener);
					if(mPreference.getString("ChatMovePage_Center", "").equals("chat_option"))
						btn_move_Center.setOnClickListener(btnOptionClickListener);
					else
						btn_move_Center.setOnClickListener(btnMovePage_CenterListener);
					if(mPreference.getString("ChatMovePage_Right", "").equals("chat_option"))
						btn_move_Right.setOnClickListener(btnOptionClickListener);
					else
						btn_move_Right.setOnClickListener(btnMovePage_RightListener);
					btn_send.setOnClickListener(btnSendClickListener);

					// Unless UseSameSexControl is 1, the sex selector and its two titles are
					// hidden and the send form is centered vertically.
					if(!(mPreference.getInt("UseSameSexControl", 0) == 1 ? true : false))
					{
						findViewById(R.id.targetSex).setVisibility(View.GONE);
						findViewById(R.id.msg_send_random_target_title).setVisibility(View.GONE);
						findViewById(R.id.msg_send_random_target_sex_title).setVisibility(View.GONE);
						RelativeLayout parentSendChatBtn2 = (RelativeLayout) findViewById(R.id.RelativeSendRandomChat);
						parentSendChatBtn2.setVerticalGravity(Gravity.CENTER_VERTICAL);
					}
					}
				}
			}
		}
	}

	@Override
	public void onStart() {
		Logger.d(Tag, "onStart");
		super.onStart();
	}

	@Override
	public void onPause() {
		Logger.d(Tag, "onPause");
		
		// Save the first visible row and the pixel offset of its top, so onResume can put the same
		// row back in the same place. -1 marks that no row was visible.
		if (mMode == CHAT_MODE_NORMAL) {// 1対1チャット
			// 表示位置を保存
			mScrollTopPositionY = mLogList.getFirstVisiblePosition();
			// 先頭行の上端位置
			if (mLogList.getChildCount() > 0) {
				mScrolledPositionY = mLogList.getChildAt(0).getTop();
			} else {
				mScrolledPositionY = -1;
			}

			// アダプタを外す。
			mLogList.setAdapter(null);
			chatListAdapter.clear();
			chatListAdapter.stop();
		}

		// statusをbackgroundに設定
		mChatUserIdManager.setStatus("background");

		// インテントの連携解除
		if (chatReceiverServiceIf != null) {
			// callBack用の登録解除
			try {
				// Stop callbacks before unbinding, so no update reaches a paused screen.
				chatReceiverServiceIf.unregisterCallback(callback);
			} catch (NullPointerException e) {
				Logger.d(Tag, "NullPointerException unregisterCallback");
			} catch (RemoteException e) {
				Logger.d(Tag, "RemoteException unregisterCallback");
			}
			Logger.d(Tag, "unbindService");
			// unbindService does not trigger onServiceDisconnected, so the interface is cleared
			// here directly.
			unbindService(chatServiceConn);
			chatReceiverServiceIf = null;
		}
		// サービス停止
		if (mPreference.getInt("PushType", 0) == 2 && mPreference.getBoolean("GCMReg", false)) {
			// With push type 2 and a registered push ID, the socket and the receiver service are
			// stopped while the screen is hidden. onResume starts the service again.
			if (WebSocketManager.isOpend()) {
				WebSocketManager.close();
			}
			if (Utility.isServiceRunning(getApplicationContext(), ChatReceiverService.class)) {
				stopService(new Intent(getApplicationContext(), ChatReceiverService.class));
			}
		}

		// 未送信メッセージの自動送信タイマーを停止する
		try {
			// Stop the unsent check, and purge to drop the cancelled task. The timer is null when
			// no connection has succeeded yet, which the catch absorbs.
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

		if (mMode == CHAT_MODE_NORMAL) {// 1対1チャット
			// アダプターをセット
			// 表示していたListViewを一度削除
			mLogList.removeAllViewsInLayout();
			// A new adapter over the same managed cursor on each resume; removeAllViewsInLayout
			// drops rows left by the previous adapter.
			chatListAdapter = new chatAdater(mContext, mCursor, true);
			chatListAdapter.setChatInfo(mUserID, mQ, mUserName, mTargetUserID, mTargetUserName, mLogList, mPreference.getInt("ThumbnailImageMaxWidth", 100));
			mLogList.setAdapter(chatListAdapter);

			// Restore the position only when both values were saved. Position 12 with offset -30
			// puts row 12 thirty pixels above the list top; otherwise the list jumps to the last
			// row.
			if (mScrolledPositionY != -1 && mScrollTopPositionY != -1) {
				mLogList.setSelectionFromTop(mScrollTopPositionY, mScrolledPositionY);
			} else {
				mLogList.setSelection(mCursor.getCount() - 1);
			}
		} else if (mMode == CHAT_MODE_BULK) {// 1対複数チャット
			// アダプターをセット
			// チャット画面は、一度破棄して再作成する仕様にする
			mLogList.removeAllViewsInLayout();
			// The bulk screen rebuilds its adapter from the target, name and board message arrays.
			bulkchatListAdapter = new bulkchatAdater(mContext);
			bulkchatListAdapter.setChatInfo(mUserID, mQ, mUserName, aTargetUserID, aTargetUserName,aTargetBoardMsg, mLogList, mPreference.getInt("ThumbnailImageMaxWidth", 100),mContext);
			mLogList.setAdapter(bulkchatListAdapter);
		}

		// statusをforegroundに設定
		mChatUserIdManager.setStatus("foreground");

		// 1対複数チャットなら通知対象件数分 for(..)で nm.cancel
		if (mMode == CHAT_MODE_BULK) {
			int n = aTargetUserID.length;
			for (int i = 0; i < n; i++) {
				// Clear each target's notification (ID times ten), matching the IDs used in
				// onCreate.
				NotificationManager.cancel((new Integer(aTargetUserID[i]).intValue() * 10));
			}
		} else {
			// ステータスバーに表示されている未読メッセージがある場合にクリア
			NotificationManager.cancel((new Integer(mTargetUserID).intValue() * 10));
		}

		// サービス起動
		if (!Utility.isServiceRunning(getApplicationContext(), ChatReceiverService.class)) {
			Logger.d(Tag, "startService");
			// Start the service if it is not running, so it outlives the binding made next.
			startService(new Intent(getApplicationContext(), ChatReceiverService.class));
		}
		// インテントの連携開始
		Logger.d(Tag, "bindService");
		// The intent names the AIDL interface as its action and sets this package. Newer Android
		// versions reject an implicit service intent that has no package.
		Intent tmpIntent = new Intent(IChatReceiverService.class.getName());

		// Intent実行先のアプリケーションパッケージ名を設定する
		tmpIntent.setPackage(this.getPackageName());
		// BIND_AUTO_CREATE creates the service if needed; chatServiceConn then receives the
		// binder.
		bindService(tmpIntent, chatServiceConn, Context.BIND_AUTO_CREATE);
		Logger.d(Tag, "end onCreate");
		
		//----------------------------------------------------------------
		// 画面を表示している相手のuserIdの流し文をsharedPreferenceから削除する
		//----------------------------------------------------------------
		// preferenceを開く
		SharedPreferences GcmPrefs = mContext.getSharedPreferences("GCMReceive", Context.MODE_PRIVATE);
		// Editor取得
		SharedPreferences.Editor editor = GcmPrefs.edit();
		// 1対複数チャットなら通知対象件数分
		if (mMode == CHAT_MODE_BULK) {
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
		
		mSDKManager.onStop();
	}

	@Override
	public void onDestroy() {
		// チャット中のユーザIDと状態をリセット（相手がなく閉じた画面には無い）
		if (mChatUserIdManager != null) {
			mChatUserIdManager.setDefaultUserId();
			mChatUserIdManager.resetStatus();
		}

		// a connect that came after the last pause started a timer that pause did not stop
		if (m_CheckUnsendTimer != null) {
			// A connection made after the last pause may have started a timer; cancel it here.
			m_CheckUnsendTimer.cancel();
		}

		Logger.d(Tag, "onDestroy");
		super.onDestroy();
		// Closed after super.onDestroy, which closes the managed cursors first.
		mDB.close();
	}

	@Override
	public void callbackTask(int responseCode, int requestCode, Map<String, Object> resultMap) {
		// 獲得完了している件数を確認。
		sumSettleCountAfter = mPreference.getInt("Sum_Settle_Count", 0);
		// 対象が存在すれば、件数分noifyを飛ばす。
		if (sumSettleCountBefore >= 0) {
			while (sumSettleCountBefore < sumSettleCountAfter) {
				// データ獲得終了を通知
				mSDKManager.completeGetChatSettingsTask();
				++sumSettleCountBefore;
			}
		}
		// A "mvoeApp" entry of "true" in the task result closes the screen.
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
		// Dispatch on the clicked child view: message bubble, image thumbnail or profile image.
		// Other views are only logged.
		ViewID = view.getId();

		if (ViewID == R.id.chat_list_block_linear) {// 吹き出し
			// クリックしたViewからDeviceChatIDが渡される
			final String clickDeviceID = (String) view.getTag();

			if (clickDeviceID == null || "".equals(clickDeviceID)) {
				return;
			}

			// type is the position argument the list passes to onItemClick. 1 opens the
			// sent-message menu; any other value opens the unsent-message menu.
			if (type == 1) {// 送信済みの文
				// 選択肢は、削除のみ　リスト表示
				final String[] strLongClickItems = getResources().getStringArray(R.array.dialog_chat_selector);
				new AlertDialog.Builder(mContext)
						.setTitle(getResources().getString(R.string.dialog_chat_title))
						.setItems(strLongClickItems, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case CHAT_CONTEXT_MENU_DELETE:// 削除

									new AlertDialog.Builder(mContext)
											.setTitle(getResources().getString(R.string.dialog_confirm_delete))
											.setPositiveButton("はい", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// A logical delete keeps the row with Del=1, which
													// the log query filters out, and notifies the
													// service. A physical delete reads the thumbnail
													// name, removes the row and then removes the file.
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
													// The toast shows at once, while the list refresh
													// runs later on the handler.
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
								// Read the stored message before acting; the loop keeps the values
								// of the last matching row.
								String Msg = "";
								int isShowThumbnail = 0;
								String LocalFilePath = "";
								String ThumbnailFileName = "";
								// メッセージ取得
								Cursor c = mDB.query("chatlog",
												new String[] {"Msg", "IsShowThumbnail", "LocalFilePath", "ThumbnailFileName"}, "(DeviceChatID=?)",
												new String[] {clickDeviceID}, null, null, "");
								for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()) {
									Msg = c.getString(0);
									isShowThumbnail = c.getInt(1);
									LocalFilePath = c.getString(2);
									ThumbnailFileName = c.getString(3);
								}
								c.close();
								switch (which) {
									case 0://送信 送信UIと異なる所でデータを取得する必要があるため、このメソッド内に送信処理を入れる
									// A resend honours MoveApp the same way the send button does.
									if (mPreference.getInt("MoveApp", 0)==1) {
										// 送信は他アプリで行います。
										MovePriorApp();

									} else {
										// ユーザー送信
												if (isShowThumbnail == 1) {// 画像送信

													// スレッドから参照するためにコピーしておく
													final String TempFilePath = LocalFilePath;
													// Image rows resend the saved local file. Condition
													// 1 asks first; the other results send on a worker
													// thread, because the bulk branch pauses between
													// targets.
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
																	if( mMode == CHAT_MODE_BULK ){//1->n のメッセージ送信
																		int n = aTargetUserID.length;
																		for(int i=0;i<n;i++){
																			// Serviceに通知
																			chatReceiverServiceIf.sendImage(aTargetUserID[i],
																											TempFilePath,
																											false, -1, 0, 0, true, mMode);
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
													} else {// 画像送信
														new Thread(new Runnable() {
															@Override
															public void run() {
																try {
																	if( mMode == CHAT_MODE_BULK ){//1->n のメッセージ送信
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
													// Text rows follow the same condition codes as the
													// send button; the dialog cases pass -1 as the
													// device ID.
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
														try {
															if( mMode == CHAT_MODE_BULK ){//1->n のメッセージ送信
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
															if( mMode == CHAT_MODE_BULK ){//1->n のメッセージ送信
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
										// Collect the indices of matching entries first, then
										// remove them by index. Because unsend stores each ID
										// once, at most one index is collected, so removing it
										// cannot shift another collected index.
										for (int i = 0; i < m_UnSendID.size(); i++) {
											// The Integer element is unboxed, so this compares
											// numbers, not references.
											if (m_UnSendID.get(i) == Integer.parseInt(clickDeviceID)) {
												target.add(i);
												try {
													// Tell the service to drop the ID from its own
													// unsent list.
													chatReceiverServiceIf.removeUnSendList(Integer.parseInt(clickDeviceID));
												} catch (RemoteException e) {
	
												}
											}
										}
										for (int i : target) {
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

			// A "getThumbnail:812" tag carries ServerChatID 812, which is mapped to its
			// DeviceChatID. If no row matches, the ID stays 0 and getThumbnailImage requests
			// nothing. "moveViewer:My:" and "moveViewer:Target:" open ChatImageView for the user's
			// own image or the partner's image.
			if (imageTag.startsWith("getThumbnail:")) {// サムネイル画像を取得する場合
				// タグには(取得するサムネイル画像の)ServerChatIDが入っているので、DeviceChatIDに変換する
				int getServerChatID = Integer.parseInt(imageTag.replace("getThumbnail:", ""));
				int getDeviceChatID = 0;
				Cursor c1 = mDB.query("chatlog",
									new String[] {"DeviceChatID"}, "(ServerChatID=?)",
									new String[] {String.valueOf(getServerChatID)}, null, null, "");
				boolean isEof = c1.moveToFirst();
				if (isEof == true) {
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
				// The viewer may return a "report" extra, which onActivityResult handles.
				startActivityForResult(intent, CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW);
			}
		} else if (ViewID == R.id.chat_list_userimage) {// プロフィール画像
			String imageTag = (String) view.getTag();

			// chat_prof_image_click picks the action: 0 opens the partner's profile page, and 1
			// shows the image currently in the list in a dialog.
			if (imageTag != null && "targetProfImg".equals(imageTag)) {
				// リソース値を取得
				int chat_prof_image_click = getResources().getInteger(R.integer.chat_prof_image_click);

				if (chat_prof_image_click == 0) {// プロフィール画像タップでプロフィールページ表示

					// 相手のプロフページを表示する
					if (mPageForHTML != null) {
						// 呼び出し元へ結果として返す
						Intent intent = new Intent();

						// 画面遷移
						intent.putExtra("pageTarget", "apl_profview");
						// The URL parameters list id, Q and the partner as toid.
						intent.putExtra("urlParam", "[\"id=" + mUserID + "\"," + "\"Q=" + mQ + "\"," + "\"toid=" + mTargetUserID + "\"]");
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

    /**
     * Shows the bitmap in a borderless dialog half as wide and half as tall as the screen: on a
     * 1080×1920 display the window is 540×960. A touch inside dismisses it through onTouchEvent,
     * and a touch outside cancels it.
     */
    private void showProfImageDialog(Bitmap ProfBitmap){
        ImageView iv = new ImageView(mContext);
        iv.setImageBitmap(ProfBitmap);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setAdjustViewBounds(true);

        Dialog ProfImageDialog = new Dialog(mContext){
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                dismiss();
                return true;
            }
        };
        //ダイアログのサイズをデバイスの幅・高さに合わせる
        WindowManager wm = getWindowManager();
        Display DeviceDisplay = wm.getDefaultDisplay();
        int DisplayWidth = 0;
        int DisplayHeight = 0;
        if ( Build.VERSION.SDK_INT <= 12 ) {
            /** APIレベル12以前の処理 **/
            DisplayWidth = DeviceDisplay.getWidth();
            DisplayHeight = DeviceDisplay.getHeight();
        } else {
            /** APIレベル13以降の処理 **/
            Point size = new Point();
            DeviceDisplay.getSize(size);
            DisplayWidth = size.x;
            DisplayHeight = size.y;
        }

        ProfImageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature must come before setContentView, and this order keeps that.
        ProfImageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ProfImageDialog.setContentView(iv);
        ProfImageDialog.getWindow().setLayout( (DisplayWidth / 2), (DisplayHeight / 2) );

        //ダイアログ外をタッチした時にダイアログのキャンセルを行う
        ProfImageDialog.setCanceledOnTouchOutside(true);
        //表示
        ProfImageDialog.show();
    }

    /**
     * Point confirmation for text. The yes handler compares DialogMsg with string resources to
     * choose its branch. DialogOffType names what the checkbox stores: "isShowKakinDialog" writes
     * settings_alert_point, and any other non-empty type except "isShowKakinStringDialog" writes a
     * boolean under that name. DeviceChatID is -1 for a fresh message and a stored row ID
     * otherwise; forced is passed through to send.
     */
    private void showDialog(final String DialogMsg, final String DialogOffType, final String SendMsg, final int DeviceChatID, final int ServerChatID, final boolean forced) {
        Logger.d(Tag, "showDialog");
        // each dialog starts from true, also one chained from the yes of another
        isCheckedConfirmCheckbox = true;

        AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
        .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(chatActivity.this.IsChangeChatState()){
                    Intent intent = new Intent(getBaseContext(), App.class);
                    intent.putExtra("pageTarget", "apl_latestuser");
                    intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\"]");
                    // When the partner's ID has changed, nothing is sent and the latest-user page
                    // opens.
                    startActivity(intent);
                }else {
                    // カキコミポイント残存確認ロジック
                    Logger.d(Tag, "KakinPoint:"+mPreference.getInt("KakinPoint", 0));
                    Logger.d(Tag, "isShowKakinStringDialog:"+ (DialogOffType.equals("isShowKakinStringDialog")));
                    Logger.d(Tag, "settings_alert_point:"+ mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)));
                    Logger.d(Tag, "KakinMode:"+ mPreference.getInt("KakinMode", 0));
                    // The branches below run in order. A string-charge answer under per-message
                    // mode with alerts on chains to the per-message dialog. The 708 text with
                    // alerts on chains to a "Kakin" dialog. The 709 text removes the row and opens
                    // the settle menu, and so do the 713 to 715 texts. Anything else sends.
                    int point = mPreference.getInt("KakinPoint", 0);
                    String msg = mPreference.getString("KakinMsg", "");

                    // ランダム書き込み機能が有効時はそのポイントを見る
                    if(mMode == 1){
                        // Random mode (mMode 1) checks the random-chat balance and shows the
                        // random-chat message.
                        point = mPreference.getInt("KakinRandomPoint", 0);
                        msg = mPreference.getString("RandomKakinMsg", "");
                    }


                    // 残高がなくなった表示
                    if((point != 0)
                            && (DialogOffType.equals("isShowKakinStringDialog"))
                            && (mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)) == 1)
                            && (mPreference.getInt("KakinMode", 0) == 2)){
                        //残高確認ダイアログ(書き込み回しか選択してない時)
                        showDialog(msg, "isShowKakinDialog", SendMsg, DeviceChatID, ServerChatID, forced);
                        return;	// the chained dialog keeps the state its checkbox shows
                    }else if((point != 0)
                            && (DialogMsg.equals(getString(R.string.chat_confirm_708)))
                            && (mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)) == 1)){
                        // The chained dialog has type "Kakin", so its checkbox writes a boolean
                        // preference named Kakin.
                        Logger.d(Tag, "708 OK");
                        showDialog(msg, "Kakin", SendMsg, DeviceChatID, ServerChatID, forced);
                        return;
                    }else if((point != 0) && (DialogMsg.equals(getString(R.string.chat_confirm_709)))){
                        Logger.d(Tag, "709 OK");
                        // メッセージを送信できなかったログを削除する
                        if (DeviceChatID > 0) {
                            // The failed message's stored row is dropped before the user leaves
                            // for the settle menu.
                            mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
                        }
                        // ポイント購入分岐
                        if (mPageForHTML != null) {
                            Intent intent = new Intent();
                            intent.putExtra("pageTarget", "apl_settle_menu");
                            setResult(RESULT_OK, intent);
                        } else {
                            Intent intent = new Intent(getBaseContext(), App.class);
                            intent.putExtra("pageTarget", "apl_settle_menu");
                            startActivity(intent);
                        }
                        // Closing the chat returns the result set above when the screen was opened
                        // for one.
                        chatActivity.this.finish();
                    }else if((DialogMsg.equals(getString(R.string.chat_confirm_713)))
                            || (DialogMsg.equals(getString(R.string.chat_confirm_714)))
                            || (DialogMsg.equals(getString(R.string.chat_confirm_715)))){
                        Logger.d(Tag, "713~715 OK");
                        // メッセージを送信できなかったログを削除する
                        if (DeviceChatID > 0) {
                            mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
                        }
                        // ポイント購入分岐
                        if (mPageForHTML != null && mMode != CHAT_MODE_BULK) {
                            Intent intent = new Intent();
                            intent.putExtra("pageTarget", "apl_settle_menu");
                            setResult(RESULT_OK, intent);
                        } else {
                            Intent intent = new Intent(getBaseContext(), App.class);
                            intent.putExtra("pageTarget", "apl_settle_menu");
                            startActivity(intent);
                        }
                        chatActivity.this.finish();
                    }else{
                        Logger.d(Tag, "送信処理を行う");

                        // チェックボックスのState値を反転させて保存する。
                        try {
                            if(DialogOffType.equals("isShowKakinDialog")){
                                // 残高確認ダイアログ(書き込み回しか選択してない時)

                                Logger.d(Tag, "udpate-->showalert:"+(isCheckedConfirmCheckbox ? 0 : 1));
                                // A checked box means "don't ask again". For the point type, a
                                // checked box stores settings_alert_point 0. The condition checks
                                // need 1, so later sends of this kind skip the dialog and go out
                                // with forced set to true. Other types store the opposite of the
                                // box under their own name.
                                mPreferenceEditor.putInt("settings_alert_point", isCheckedConfirmCheckbox ? 0 : 1);
                            }else{
                                mPreferenceEditor.putBoolean(DialogOffType, !isCheckedConfirmCheckbox);
                            }
                            mPreferenceEditor.commit();
                            
                            // 書き込み回しか選択してない時の「残高ないよ」ダイアログの出現判定で特殊なことしてる
                            if ((mPreference.getInt("KakinMode", 0) == 1 
                                    || mPreference.getInt("KakinMode", 0) == 3 
                                    ) && mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)) == 1 
                                        && DialogMsg.equals(mPreference.getString("KakinStringMsg", ""))) 
                            {
                                if (mMode == CHAT_MODE_BULK) {
                                    // ループ送信
                                    int n = aTargetUserID.length;
                                    for (int i = 0; i < n; i++) {
                                        // Bulk sends loop over the targets with a 100 ms pause
                                        // after each and clear the shared alert flag.
                                        chatReceiverServiceIf.send(aTargetUserID[i], SendMsg, false, DeviceChatID, ServerChatID, targetSex, mMode);
                                        try {
                                            Thread.sleep(100);  // 1/10 sleep
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        mDispAlertFlg = false;
                                    }
                                } else {
                                    // 通常送信
                                    chatReceiverServiceIf.send(mTargetUserID, SendMsg, false, DeviceChatID, ServerChatID, targetSex, mMode);
                                }
                            }
                            else{
                                if (mMode == CHAT_MODE_BULK) {
                                    // ループ送信
                                    int n = aTargetUserID.length;
                                    for (int i = 0; i < n; i++) {
                                        chatReceiverServiceIf.send(aTargetUserID[i], SendMsg, forced, DeviceChatID, ServerChatID, targetSex, mMode);
                                        try {
                                            Thread.sleep(100);  // 1/10 sleep
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        mDispAlertFlg = false;
                                    }
                                } else {
                                    // 通常送信
                                    chatReceiverServiceIf.send(mTargetUserID, SendMsg, forced, DeviceChatID, ServerChatID, targetSex, mMode);
                                }
                            }
                            // The random form keeps its text; the other forms clear it.
                            if(mMode != CHAT_MODE_RANDOM) {
                                mEditText.getText().clear();
                            }
                        }catch (RemoteException e){
                            Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                    // Reset whichever branch ran but a chained dialog, so the next dialog starts from the default.
                    isCheckedConfirmCheckbox = true;
                }
            }
        }).setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);
                // Cancelling a stored one-to-one message deletes its row and refreshes the list;
                // -1 leaves the database alone.
                if (DeviceChatID > 0 && mMode == CHAT_MODE_NORMAL) {
                    mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
                    new Thread(new Runnable() {
                        public void run() {
                            //スレッド内からUIスレッドを操作
                            mUpdateHandler.post(new Runnable() {
                                public void run() {
                                    Logger.d(Tag, "update=" + DeviceChatID);
                                    mCursor.requery();
                                    mLogList.setSelection(mLogList.getCount()-1);
                                }
                            });
                        }
                    }).start();
                }
                isCheckedConfirmCheckbox = true;
            }
        }).setMessage(DialogMsg);

        // The checkbox's starting state follows a resource chosen by charge mode. An unchecked
        // start also sets isCheckedConfirmCheckbox to false, so the field matches the box if the
        // user never touches it. Modes outside 1 to 3 start checked.
        if (!DialogOffType.equals("") && !DialogOffType.equals("isShowKakinStringDialog")) {
            LinearLayout DialogLayout = new LinearLayout(this);
            DialogLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView TextView1 = new TextView(this);
            TextView1.setText(getString(R.string.chat_no_more_dialog_msg));

            CheckBox CheckBox1 = new CheckBox(this);
            // 書き込みのとき
            if( mPreference.getInt("KakinMode", 0) == 2 ){
                if(getResources().getBoolean(R.bool.default_check_dialog_by_write)){
                    CheckBox1.setChecked(true);
                }else {
                    CheckBox1.setChecked(false);
                    isCheckedConfirmCheckbox = false;
                }
                // 定期書き込み (書き込み回るとき)
            }else if((mPreference.getInt("KakinMode", 0) == 1)
                    || (mPreference.getInt("KakinMode", 0) == 3) ){
                if(getResources().getBoolean(R.bool.default_check_dialog_by_time)){
                    CheckBox1.setChecked(true);
                }else {
                    CheckBox1.setChecked(false);
                    isCheckedConfirmCheckbox = false;
                }
            }else{
                // デフォルトチェック
                CheckBox1.setChecked(true);
            }
            CheckBox1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    // Track every toggle, so the yes button reads the state at the moment it is
                    // pressed.
                    isCheckedConfirmCheckbox = checkBox.isChecked();
                }
            });
            DialogLayout.addView(CheckBox1);
            DialogLayout.addView(TextView1);

            ad.setView(DialogLayout);
        }
        Logger.d(Tag, "ad.show()");
        adi = ad.create();
        adi.show();
    }

    /**
     * Point confirmation for images. Yes opens the settle menu on the 1709 text, deleting the
     * stored row and its thumbnail. Otherwise it stores the checkbox choice and sends on a worker
     * thread, passing true as the seventh sendImage argument when AlbumID is 0 and false
     * otherwise. No deletes a stored row and its thumbnail, then refreshes. Unlike showDialog,
     * every non-empty DialogOffType gets a checkbox.
     */
    private void showDialogForSendImage(String DialogMsg, final String DialogOffType, final int DeviceChatID, final int ServerChatID, final boolean forced, final int AlbumID, final String ImagePath){
		Logger.d(Tag, "showDialogForSendImage");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				boolean isChatCheckAll = IsChangeChatState();
				
				if(isChatCheckAll == true){
					Intent intent = new Intent(getBaseContext(), App.class);
					intent.putExtra("pageTarget", "apl_latestuser");
					intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\"]");
					startActivity(intent);
				}
				else {
					if(mPreference.getInt("KakinSendChatImagePoint", 0)!=0 &&
							DialogMsg.equals(getString(R.string.chat_confirm_709))) {
						Logger.d(Tag, "1709 OK");
						if(DeviceChatID > 0){
							//file を削除
							String ThumbnailFileName ="";
							// Read the thumbnail name before deleting the row, since the file is
							// removed by that name.
							Cursor c = mDB.query("chatlog",  new String[]{"ThumbnailFileName"}, "(DeviceChatID=?)" , new String[]{String.valueOf(DeviceChatID)} , null, null,"");
							for(boolean isEof = c.moveToFirst() ; isEof ; isEof=c.moveToNext() ){
								ThumbnailFileName = c.getString(0);
							}
							c.close();
							//DB削除
							mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
							mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(ThumbnailFileName));
						}

						if(mPageForHTML!=null){
							Intent intent = new Intent();
							intent.putExtra("pageTarget", "apl_settle_menu");
							setResult(RESULT_OK, intent);
						}else{
							Intent intent = new Intent(getBaseContext(), App.class);
							intent.putExtra("pageTarget", "apl_settle_menu");
							startActivity(intent);
						}
						finish();

					} else {
						if(DialogOffType.equals("isShowKakinDialog")) {
							//ダイアログを表示しない場合、ポイント消費モードに変更
							mPreferenceEditor.putInt("settings_alert_point", (isCheckedConfirmCheckbox)?0:1);
							mPreferenceEditor.commit();
						}

						// The send runs off the UI thread so the bulk pauses do not freeze the
						// screen. A RemoteException posts its toast back through mDialogHandler.
						new Thread(new Runnable() {
							public void run() {
								try {
									if(AlbumID==0) {
										if(mMode == CHAT_MODE_BULK) {
											int n = aTargetUserID.length;
											for (int i=0; i<n; i++) {
												aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i]);
												// As with text, each bulk target is resolved and
												// written back into aTargetUserID before its image
												// goes out.
												chatReceiverServiceIf.sendImage(aTargetUserID[i], ImagePath, forced, DeviceChatID, ServerChatID, AlbumID, true, mMode);
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												mDispAlertFlg = false;
											}
										} else {
											chatReceiverServiceIf.sendImage(mTargetUserID, ImagePath, forced, DeviceChatID, ServerChatID, AlbumID, true, mMode);
										}
									} else {
										if(mMode == CHAT_MODE_BULK) {
											int n = aTargetUserID.length;
											for (int i=0; i<n; i++) {
												aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i]);
												chatReceiverServiceIf.sendImage(aTargetUserID[i], ImagePath, forced, DeviceChatID, ServerChatID, AlbumID, false, mMode);
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												mDispAlertFlg = false;
											}
										} else {
											chatReceiverServiceIf.sendImage(mTargetUserID, ImagePath, forced, DeviceChatID, ServerChatID, AlbumID, false, mMode);
										}
									}
								} catch (RemoteException e) {
									e.printStackTrace();
									
									new Thread(new Runnable() {
							    		public void run() {
							    			mDialogHandler.post(new Runnable() {
							    				public void run() {
							    					Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
							    				}
							    			});
							    		}
							    	}).start();
								}
							}
						}).start();
					}
					// Reset after the settle and send branches; the partner-change path leaves the
					// value as it is.
					isCheckedConfirmCheckbox = true;
				}
			}
		})
		.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){  

				Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);

				// Cancel removes a stored image row and its thumbnail in every mode, then scrolls
				// to the newest entry.
				if(DeviceChatID > 0){
					//file を削除
					String ThumbnailFileName ="";
					Cursor c = mDB.query("chatlog",  new String[]{"ThumbnailFileName"}, "(DeviceChatID=?)" , new String[]{String.valueOf(DeviceChatID)} , null, null,"");
					for(boolean isEof = c.moveToFirst() ; isEof ; isEof=c.moveToNext() ){
						ThumbnailFileName = c.getString(0);
					}
					c.close();
					//DB削除
					mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
					mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(ThumbnailFileName));
					
					new Thread(new Runnable() {
			    		public void run() {
			    			mUpdateHandler.post(new Runnable() {
			    				public void run() {
									mCursor.requery();
									//スクロール
									mLogList.setSelection(mLogList.getCount()-1);
			    				}
			    			});
			    		}
			    	}).start();
				}
				isCheckedConfirmCheckbox = true;
			}
		})
		.setMessage((DialogMsg));
		
		if(!DialogOffType.equals("")) {
			LinearLayout DialogLayout = new LinearLayout(this);
			DialogLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView noMoreText = new TextView(this);
			noMoreText.setText(getString(R.string.chat_no_more_dialog_msg));
			
			CheckBox noMoreCheck = new CheckBox(this);
			if(mPreference.getInt("KakinMode", 0) == 2) {
				if(getResources().getBoolean(R.bool.default_check_dialog_by_write)) {
					noMoreCheck.setChecked(true);
				} else {
					noMoreCheck.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else if(mPreference.getInt("KakinMode", 0) == 1 ||
					  mPreference.getInt("KakinMode", 0) == 3) {
				if(getResources().getBoolean(R.bool.default_check_dialog_by_time)) {
					noMoreCheck.setChecked(true);
				} else {
					noMoreCheck.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else {
				noMoreCheck.setChecked(true);
			}
			noMoreCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					CheckBox checkBox = (CheckBox)v;
					isCheckedConfirmCheckbox = checkBox.isChecked();
				};
			});
			
			DialogLayout.addView(noMoreCheck);
			DialogLayout.addView(noMoreText);
			ad.setView(DialogLayout);
		}

		Logger.d(Tag, "ad.show()");
		adi = ad.create();
		adi.show();
	}

	/**
	 * Confirmation before viewing a charged image. Yes opens the settle menu on the 709 text when
	 * viewing costs points. Otherwise it stores the checkbox choice and asks the service for the
	 * image in mTargetUserID's chat. No only resets the checkbox state.
	 */
	private void showDialogForViewImage(String DialogMsg, final String DialogOffType, final int DeviceChatID, final int ServerChatID, final boolean forced){
		Logger.d(Tag, "showDialogForViewImage");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if(mPreference.getInt("KakinViewChatImagePoint", 0)!=0 &&
						DialogMsg.equals(getString(R.string.chat_confirm_709))) {
					Logger.d(Tag, "1509 OK");

					if(mPageForHTML!=null){
						Intent intent = new Intent();
						intent.putExtra("pageTarget", "apl_settle_menu");
						setResult(RESULT_OK, intent);
					}else{
						Intent intent = new Intent(getBaseContext(), App.class);
						intent.putExtra("pageTarget", "apl_settle_menu");
						startActivity(intent);
					}
					finish();

				} else {
					if(DialogOffType.equals("isShowKakinDialog")) {
						//ダイアログを表示しない場合、ポイント消費モードに変更
						mPreferenceEditor.putInt("settings_alert_point", (isCheckedConfirmCheckbox)?0:1);
						mPreferenceEditor.commit();
					}

					try {
						// Any other answer requests the image, with forced as given by the caller.
						chatReceiverServiceIf.getImage(mTargetUserID, forced, DeviceChatID, ServerChatID);
					} catch (RemoteException e) {
						Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
				isCheckedConfirmCheckbox = true;
			}
		})
		.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){  

				Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);

				isCheckedConfirmCheckbox = true;
			}
		})
		.setMessage((DialogMsg));
		
		if(!DialogOffType.equals("")) {
			LinearLayout DialogLayout = new LinearLayout(this);
			DialogLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView noMoreText = new TextView(this);
			noMoreText.setText(getString(R.string.chat_no_more_dialog_msg));
			
			CheckBox noMoreCheck = new CheckBox(this);
			if(mPreference.getInt("KakinMode", 0) == 2) {
				if(getResources().getBoolean(R.bool.default_check_dialog_by_write)) {
					noMoreCheck.setChecked(true);
				} else {
					noMoreCheck.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else if(mPreference.getInt("KakinMode", 0) == 1 ||
					  mPreference.getInt("KakinMode", 0) == 3) {
				if(getResources().getBoolean(R.bool.default_check_dialog_by_time)) {
					noMoreCheck.setChecked(true);
				} else {
					noMoreCheck.setChecked(false);
					isCheckedConfirmCheckbox = false;
				}
			} else {
				noMoreCheck.setChecked(true);
			}
			noMoreCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					CheckBox checkBox = (CheckBox)v;
					isCheckedConfirmCheckbox = checkBox.isChecked();
				};
			});
			
			DialogLayout.addView(noMoreCheck);
			DialogLayout.addView(noMoreText);
			ad.setView(DialogLayout);
		}

		Logger.d(Tag, "ad.show()");
		adi = ad.create();
		adi.show();
	}

	/**
	 * Shown for chat-limit codes. Yes drops the failed row and opens the settle menu, through App
	 * in bulk mode. No, outside bulk mode, drops the row, refreshes, and returns to the caller's
	 * page or to App. In bulk mode No only closes the dialog.
	 */
	private void showDialogForChatLimit(String DialogMsg, final int DeviceChatID){
		Logger.d(Tag, "showDialogForChatLimit");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.chat_limit_yes_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Logger.d(Tag, "713~715 OK");

				if(DeviceChatID > 0){
					//DB削除
					mDB.delete("chatlog", "DeviceChatID=?", new String[]{String.valueOf(DeviceChatID)});
				}

				if(mPageForHTML!=null && mMode!=CHAT_MODE_BULK){
					Intent intent = new Intent();
					intent.putExtra("pageTarget", "apl_settle_menu");
					setResult(RESULT_OK, intent);
					
				}else{
					Intent intent = new Intent(getBaseContext(), App.class);
					intent.putExtra("pageTarget", "apl_settle_menu");
					startActivity(intent);
				}
				finish();
			}
		})
		.setNegativeButton(getString(R.string.chat_limit_no_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){  

				Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);

				// Bulk mode keeps its rows and stays open when the limit is declined.
				if(mMode!=CHAT_MODE_BULK){
					if(DeviceChatID > 0){
						//DB削除
						mDB.delete("chatlog", "DeviceChatID=?", new String[]{String.valueOf(DeviceChatID)});

						new Thread(new Runnable() {
							public void run() {
								mUpdateHandler.post(new Runnable() {
									public void run() {
										Logger.d(Tag, "update=" + DeviceChatID);
										mCursor.requery();
										//スクロール
										mLogList.setSelection(mLogList.getCount()-1);
									}
								});
							}
						}).start();
					}
					
					if(mPageForHTML!=null){
						Intent intent = new Intent();
						intent.putExtra("pageTarget", mPageForHTML);
						intent.putExtra("urlParam", mURLParamForHTML);
						setResult(RESULT_OK, intent);
						
					}else{
						Intent intent = new Intent(getBaseContext(), App.class);
						startActivity(intent);
					}
					finish();
				}
			}
		})
		.setMessage((DialogMsg));

		Logger.d(Tag, "ad.show()");
		adi = ad.create();
		adi.show();
	}

	/**
	 * Random-chat limit notice with one button, which drops the failed row. The screen stays open,
	 * and dismissing the dialog any other way keeps the row.
	 */
	private void showDialogForRandomChatLimit(String DialogMsg, final int DeviceChatID) {
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(DeviceChatID > 0) {
					//DB削除
					mDB.delete("chatlog", "DeviceChatID=?", new String[]{String.valueOf(DeviceChatID)});
				}
			}
		})
		.setMessage((DialogMsg));
		
		adi = ad.create();
		adi.show();
	}

	/**
	 * Scans the running services for one whose class name equals cls, logging each entry, and
	 * returns true on the first match. Integer.MAX_VALUE as the limit asks for every entry the
	 * system returns.
	 */
	public boolean isServiceRunning(Context c, Class<?> cls) {
		boolean ret = false;
		ActivityManager am = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);		
		List<ActivityManager.RunningServiceInfo> runningService = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo i : runningService) {
			Logger.d(Tag, "service: " + i.service.getClassName() + " : " + i.started);
			if (cls.getName().equals(i.service.getClassName())) {
				Logger.d(Tag, "running");
				ret = true;
				break;
			}
		 }
		
		 return ret;
	}

	

	/**
	 * Decides how a text send proceeds. It returns 1 when string charging is on (KakinStringPoint
	 * non-zero, RegExp_Kakin set, KakinType 1) and the pattern is found in the message. Otherwise
	 * it returns 2 when the per-message balance is non-zero, KakinMode is 2 and alerts are on
	 * (settings_alert_point 1). Otherwise it returns 3 when KakinPoint is non-zero, KakinMode is 1
	 * or 3 and alerts are on, and 0 in all other cases. With KakinMode 2, KakinPoint 10 and alerts
	 * on, a plain message gives 2.
	 */
	public int checkSendCondition(String mMessage) {
		int ret = 0;
		int perWritePoint;

		Matcher m;
		
		// Random mode (1) judges the per-message case by KakinRandomPoint; the time-based case
		// uses KakinPoint in every mode.
		if(mMode == 1) {
			perWritePoint = mPreference.getInt("KakinRandomPoint", 0);
		} else {
			perWritePoint = mPreference.getInt("KakinPoint", 0);
		}
		// The pattern is compiled on every call, before the checks, so an invalid RegExp_Kakin
		// throws PatternSyntaxException.
		m = Pattern.compile(mPreference.getString("RegExp_Kakin", "")).matcher(mMessage);

		if(mPreference.getInt("KakinStringPoint", 0)!=0 &&
				!mPreference.getString("RegExp_Kakin", "").equals("") &&
				mPreference.getInt("KakinType", 0) == 1 &&
				m.find()) { //文字列診断モード
			ret = 1;
		} else if(perWritePoint != 0 && mPreference.getInt("KakinMode", 0)==2 &&
				mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception))==1) { //1回書き込み
			ret = 2;
		} else if(mPreference.getInt("KakinPoint", 0)!=0 &&
				(mPreference.getInt("KakinMode", 0)==1 || mPreference.getInt("KakinMode", 0)==3) &&
				mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception))==1) { //時間課金
			ret = 3;
		}

		//精算継続中なら確認不要として 0 を返す
		if(mPreference.getBoolean("isSettleContinue", false)) {
			// An ongoing settlement overrides any result, so the message is sent with forced set
			// to true and no dialog.
			ret = 0;
		}

		return ret;
	}

	/**
	 * Same scheme for viewing an image: 1 for per-message charging of image views with alerts on,
	 * 2 for the time-based modes with alerts on, 0 otherwise, and 0 while isSettleContinue is set.
	 * getThumbnailImage shows a dialog for 1, calls getImage with forced set to false for 2 and
	 * true for 0.
	 */
	public int checkViewImageCondition() {
		int ret = 0;
		
		if(mPreference.getInt("KakinViewChatImagePoint", 0)!=0 &&
				mPreference.getInt("KakinMode", 0)==2 &&
				mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception))==1) {
			ret = 1;
		} else if(mPreference.getInt("KakinPoint", 0)!=0 &&
				(mPreference.getInt("KakinMode", 0)==1 || mPreference.getInt("KakinMode", 0)==3) &&
				mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception))==1) {
			ret = 2;
		}

		//精算継続中なら確認不要として 0 を返す
		if(mPreference.getBoolean("isSettleContinue", false)) {
			ret = 0;
		}

		return ret;
	}

	/**
	 * Same scheme for sending an image, keyed on KakinSendChatImagePoint. As sendImageProcess
	 * shows, 1 asks first, 2 sends with forced set to false and 0 with it set to true.
	 */
	public int checkSendImageCondition() {
		int ret = 0;
		
		if(mPreference.getInt("KakinSendChatImagePoint", 0)!=0 &&
				mPreference.getInt("KakinMode", 0)==2 &&
				mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception))==1) {
			ret = 1;
		} else if(mPreference.getInt("KakinPoint", 0)!=0 &&
				(mPreference.getInt("KakinMode", 0)==1 || mPreference.getInt("KakinMode", 0)==3) &&
				mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception))==1) {
			ret = 2;
		}

		//精算継続中なら確認不要として 0 を返す
		if(mPreference.getBoolean("isSettleContinue", false)) {
			ret = 0;
		}

		return ret;
	}

	/**
	 * Builds a profile dialog with the partner's image as the icon and their name as the title,
	 * above a list that starts with the comment row and continues with the stored profile fields.
	 */
	public void showProfileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater layInf = LayoutInflater.from(this);
		View alertV = layInf.inflate(R.layout.profile_dialog, null);

		//プロフィール詳細のリスト表示（start）
		ListView profileList = (ListView) alertV.findViewById(R.id.profileList);

		// On first use the image is read from the cached file profimg plus the partner ID. A
		// missing file leaves it null, and the dialog then has no icon.
		if(mTargetProfImg == null){
			String targetFilePath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "profimg" + mTargetUserID;
			try {
				mTargetProfImg = chatAdater.decodeAndClose(new FileInputStream(new File(targetFilePath)));

			} catch (FileNotFoundException e) {
				//何もしない
			}
		}
		//Bitmapの縮小
		try {
			int w = mTargetProfImg.getWidth();
			int h = mTargetProfImg.getHeight();
			// Scale to fit a 150×150 box with the aspect ratio kept: 300×200 gives min(0.5, 0.75)
			// = 0.5 and a 150×100 icon. A null bitmap throws at getWidth, and the catch skips the
			// icon.
			float scale = Math.min((float) 150 / w, (float) 150 / h);

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			builder.setIcon(new BitmapDrawable(Bitmap.createBitmap(mTargetProfImg, 0, 0, w, h, matrix, true))); 
			//画像取得失敗の場合
		} catch(NullPointerException e) {
			e.printStackTrace();
		}

		builder.setTitle(mTargetUserName);

		List<Dialog_ProfileRow> ProfileRowDatas = new ArrayList<Dialog_ProfileRow>();

		//コメント表示
		Dialog_ProfileRow ProfileRowData0 = new Dialog_ProfileRow();
		ProfileRowData0.setTitle(getString(R.string.dialog_list_msg_profile_comment));
		ProfileRowData0.setContent(mPreference.getString("TargetUser_Comment", ""));
		ProfileRowDatas.add(ProfileRowData0);

		//APIで取得したプロフィール詳細データをリストに行ごとに追加
		if(!mPreference.getString("TargetUser_ProfileData", "").equals("")){

			// Rows are tab-separated, each "title,content". A row without content shows it empty,
			// and text after a second comma is dropped.
			String[] Prof = mPreference.getString("TargetUser_ProfileData", "").split("\t"); 
			for(String item : Prof) {
				String[] items = item.split(","); 
				Dialog_ProfileRow ProfileRowData = new Dialog_ProfileRow();
				ProfileRowData.setTitle(items[0]);
				ProfileRowData.setContent(items.length > 1 ? items[1] : "");
				ProfileRowDatas.add(ProfileRowData);
			}
		}

		// The comment row is listed also when there is no profile data.
		Dialog_ProfileAdapter customAdapater=new Dialog_ProfileAdapter(this,0, ProfileRowDatas);
		//ListViewに項目を追加
		profileList.setAdapter(customAdapater);
        
		//ListViewの高さ設定
		ViewGroup.LayoutParams params = profileList.getLayoutParams();
		// The list sits inside a dialog, so its height is fixed to the sum of the measured rows
		// plus the dividers between them. Three rows of 60 with a divider height of 2 give 60×3 +
		// 2×2 = 184.
		int totalHeight = 0;
		for (int i = 0; i < customAdapater.getCount(); i++) {
			View listItem = customAdapater.getView(i, null, profileList);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		params.height = totalHeight + (profileList.getDividerHeight() * (profileList.getCount() - 1));
		profileList.setLayoutParams(params);

		//プロフィール詳細のリスト表示（end）

		// Show as Alert
		builder.setPositiveButton(mContext.getString(R.string.dialog_close), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss(); // Cancel==閉じる
				}
			})
		.setView(alertV)
		.show();
	}

	//サムネイル画像をタップした時に呼ばれる
	private void getThumbnailImage(int deviceChatID, int serverChatID, View view){
		// チャット相手のユーザIDが変更されたかを判定
		boolean IsCheckChangeChatData = IsChangeChatState();
		// Checks run in order: partner change, age certification, then the view condition. Nothing
		// is requested while either chat ID is 0.
		if(IsCheckChangeChatData){
			// 変更されていればユーザ一覧画面へ移動
			Intent intent = new Intent(getBaseContext(), App.class);
			intent.putExtra("pageTarget","apl_latestuser");
			intent.putExtra("urlParam","[\"id=" + mUserID +  "\",\"Q=" + mQ + "\"]" );
			startActivity(intent);		
		} else if(!mPreference.getBoolean("isAgeCertify",false)) {//年齢認証していない場合は確認ダイアログを表示
			new AlertDialog.Builder(mContext)
			.setPositiveButton(mContext.getString(R.string.dialog_yes),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					//Appへ移動
					Intent intent = new Intent();
					intent.setClassName(mContext.getPackageName(), mContext.getPackageName()+".App");
					mContext.startActivity(intent);
				}}) 
			.setMessage(mContext.getString(R.string.msg_not_age_certify))
			.show();
		}else { //年齢認証済みなら画像表示
			try{
				Logger.d(Tag,"get Thmbnail [serverChatID]" + serverChatID + " [deviceChatID]" + deviceChatID);
				if(serverChatID != 0 && deviceChatID != 0){
					int SendCondition = checkViewImageCondition();
					if(SendCondition == 1){
						showDialogForViewImage(mPreference.getString("KakinViewImageMsg", "") , "isShowKakinDialog", deviceChatID, serverChatID, true);
					}else if(SendCondition == 2) {
						chatReceiverServiceIf.getImage(mTargetUserID, false, deviceChatID, serverChatID);
					}else{
						chatReceiverServiceIf.getImage(mTargetUserID, true, deviceChatID, serverChatID);
					}
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hide the keyboard once the request or its dialog is under way.
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			} catch (RemoteException e) {
				Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.d("Resultcode", String.valueOf(resultCode));

		switch(requestCode){
		//カメラ画像が選択された場合
		case CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA:
			if (resultCode == Activity.RESULT_OK){
				Logger.d("App","return from Camera");
				// The camera output is saved and its path kept; onServiceConnected sends it after
				// onResume rebinds.
				mSendImagePath = mImageCommon.saveImageFromCameraIntent();
			}
			break;

			//ギャラリー画像が選択された場合
		case CHAT_ACTIVITY_REQUEST_CODE_FROM_GALLERY:
			Logger.d("App","return from Gallary");
			if (resultCode == Activity.RESULT_OK){
				// The helper returns a status code and a path. Code 0 carries a usable path, 1001
				// to 1004 map to error toasts, and any other code shows nothing.
				String[] result = mImageCommon.getImagePathFromGalleryIntent(data);
				//エラーの場合
				int myResultCode = Integer.parseInt(result[0]);
				if (myResultCode == 0){
					mSendImagePath = result[1];
				} 
				else {

					int nErrNum = 0;
					switch (myResultCode) {
					case 1001:
						nErrNum = R.string.msg_open_image_error_no_uri;
						break;
					case 1002:
						nErrNum = R.string.msg_open_image_error_no_data;
						break;
					case 1004:
						nErrNum = R.string.msg_open_image_error_no_file;
						break;
					case 1003:
						nErrNum = R.string.msg_open_image_error_exception;
						break;
					}

					if (nErrNum != 0) {
						Toast.makeText(getApplicationContext(), nErrNum, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW:
			// ChatImageView sets "report" to ask for a report about the viewed image; type 1
			// reports it against the image-view page.
			if(data  != null && data.getExtras().getBoolean("report")){
				show_report_dialog(1);
			}
			break;

		case App.ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST:
			// After the permission screen, restart this activity so setup runs again.
			reload();//画面の更新
			break;

		default:
			Logger.d(Tag, "return from Activity requestCode:"  + requestCode);
			break;
		}
	}

	/**
	 * Sends the user to a page about the other app. List.toString joins the quoted entries into a
	 * bracketed list, so Q x and id 7 give ["Q=x", "id=7", "os=1"]. A stored PriorID switches the
	 * page to apl_inform_prior_app and adds a priorid entry. The page goes back as the result when
	 * the screen was opened for one; otherwise App is started. The chat closes either way.
	 */
	private void MovePriorApp(){

		String MoveFileName = "apl_inform_new_app";
		List<String> list = new ArrayList<String>();
		list.add("\"Q=" + mQ + "\"");
		list.add("\"id=" + mUserID + "\"");
		list.add("\"os=1\"");

		if(!mPreference.getString("PriorID","").equals("")){
		//PriorIDがある場合の行き先画面名を設定
			MoveFileName = "apl_inform_prior_app";		
			list.add("\"priorid=" + mPreference.getString("PriorID","") + "\"");
		}

		String UrlParam = list.toString();

		if(mPageForHTML != null){ //呼び出し元へ結果として返す
			Intent intent = new Intent();
			intent.putExtra("pageTarget", MoveFileName);
			intent.putExtra("urlParam",UrlParam);
			setResult(RESULT_OK,intent);
				
		} else { //Appを起動して移動
			Intent intent = new Intent(getBaseContext(), App.class);
			intent.putExtra("pageTarget", MoveFileName);
			intent.putExtra("urlParam",UrlParam);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Confirms, then reports the partner. Type 0 names apl_chat.asp as the source page and any
	 * other value apl_chat_view_image.asp. The outcome shows a success or an error toast, and the
	 * negative button only closes the dialog.
	 */
	public void show_report_dialog(int reportType){
		DialogInterface.OnClickListener report_listener;
		if(reportType == 0){
			report_listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 通報処理実行
					boolean bRet = Utility.reportDangerUser(mContext,mQ,mUserID,mTargetUserID,"apl_chat.asp");

					if(bRet){
						Toast.makeText(mContext, R.string.msg_success_report_danger_user, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
					}
				}
			};
		}else{
			report_listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 通報処理実行
					boolean bRet = Utility.reportDangerUser(mContext,mQ,mUserID,mTargetUserID,"apl_chat_view_image.asp");

					if(bRet){
						Toast.makeText(mContext, R.string.msg_success_report_danger_user, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
					}
				}
			};
		}

		new AlertDialog.Builder(mContext)
		.setTitle(R.string.confirm_msg_report_danger_user)
		.setPositiveButton(R.string.confirm_btn_report_danger_user_positive, report_listener)
		.setNegativeButton(R.string.confirm_btn_report_danger_user_negative, null)
		.show();
	}

	/**
	 * Dismisses and forgets the last dialog a show method created; a second call does nothing.
	 */
	public void closeDialog(){
		if (adi != null){
			adi.dismiss();
			adi = null;
		}
	}

	/**
	 * Thread that sends a newly picked image once the service is bound. Condition 1 posts the
	 * confirmation dialog to the UI thread; 2 sends with forced set to false and 0 with it set to
	 * true. In bulk mode each target is resolved through TargetOfChangeChatState and written back
	 * into aTargetUserID, with a 100 ms pause after each send.
	 */
	private class sendImageProcess extends Thread{
		private String sendfilePath = "";

		public sendImageProcess(String filePath){
			sendfilePath = filePath;		
		}

		@Override
		public void run(){
			int SendCondition;
			Logger.d(Tag, "run sendImageProcess");
			try {
				// An empty path means there is nothing to send.
				if("".equals(sendfilePath)){
					return;
				}
				SendCondition = checkSendImageCondition();
				if(SendCondition == 1){
					new Thread(new Runnable() {
						public void run() {
							mDialogHandler.post(new Runnable() {
								public void run() {
									showDialogForSendImage(mPreference.getString("KakinSendImageMsg", ""), "isShowKakinDialog",-1 ,  mChatID, true, 0, sendfilePath);
								}
							});
						}
					}).start();
				}else if(SendCondition == 2){
					if(mMode == CHAT_MODE_BULK) {
						int n = aTargetUserID.length;
						for (int i = 0; i < n; i++) {
							aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i]);
							chatReceiverServiceIf.sendImage(aTargetUserID[i], sendfilePath,false,-1,0,0,true ,mMode);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mDispAlertFlg = false;
						}
					}else{
						chatReceiverServiceIf.sendImage(mTargetUserID, sendfilePath,false,-1,0,0,true ,mMode);
					}
				} else {
					if(mMode == CHAT_MODE_BULK) {
						int n = aTargetUserID.length;
						for (int i = 0; i < n; i++) {
							aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i]);
							chatReceiverServiceIf.sendImage(aTargetUserID[i], sendfilePath, true,-1,0,0, true ,mMode);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mDispAlertFlg = false;
						}
					}else{
						chatReceiverServiceIf.sendImage(mTargetUserID, sendfilePath, true,-1,0,0, true , mMode);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

    // チャット相手のユーザIDが変更されたかの判定
    public boolean IsChangeChatState(){
    	boolean result = false;

    	// Asks the server for ID replacements of the current partner and applies each entry to
    	// chatlog. An entry has BeforeUserID (a comma list), AfterUserID and TargetUserID. For
    	// BeforeUserID "11,12" and TargetUserID "5", the placeholders are "?,?" and the arguments
    	// 11, 12, 5, 0. Live rows sent to 11 or 12 by user 5 get TargetUserID set to the new ID,
    	// and live rows from 11 or 12 to user 5 get UserID set to it.
    	HashMap<String,String> ChangeChatStateParam = new HashMap<String,String>();
		ChangeChatStateParam.put("filename", "api_gateway");
		ChangeChatStateParam.put("mode", "GetChangeChatState");
		ChangeChatStateParam.put("Q", mQ);
		ChangeChatStateParam.put("id",mUserID);
		ChangeChatStateParam.put("FreeUserID",mTargetUserID);
		JSONObject ChangeChatStateJson = Utility.getAPIResult(mContext,ChangeChatStateParam);
		JSONArray data = null;

		try {
			// A missing response or data array counts as no change, and the method returns false.
			data = ChangeChatStateJson.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace(); 
			data = new JSONArray();
		}catch(NullPointerException e){
			data = new JSONArray();
		}
		// Starting ID, the value the result is compared against.
		String BeforeChangeTargetUserID = mTargetUserID;
			
	    for (int i=0;i<data.length();i++ ) {
	    	JSONObject jsonRslt = null;
	    	ContentValues values = new ContentValues();
	    	// JSONのjsonRsltをパースしてローカルDB「chatlog」のTargetUserIDを書き換え対象のTargetUserIDに置換
	        try {
				jsonRslt = data.getJSONObject(i);
				// jsonRsltのBeforeUserIDをString sBeforeUserIDにセット
				String sBeforeUserID = jsonRslt.getString("BeforeUserID");
				// jsonRsltのAfterUserID [置き換え後のユーザID]をString sAfterUserIDにセット
				String sAfterUserID = jsonRslt.getString("AfterUserID");
				// jsonRsltの対象ユーザID[ユーザID]をString sTargetUserIDにセット
				String sTargetUserID = jsonRslt.getString("TargetUserID");
				// StringをString[]に変換
				String[] aBeforeUserID = sBeforeUserID.split(",");
			    // 対象ユーザID sTargetUserIDとDel条件を足してsWhereParamsを生成
				sBeforeUserID = sBeforeUserID + "," + sTargetUserID + ",0";
				Logger.d(Tag, "sWhereParams:" + sBeforeUserID);
				// StringをString[]に変換
				String[] aWhereParam = sBeforeUserID.split(",");
				
				// 先にTargetUserIDカラムにAfterUserIDを入れる
				values.put("TargetUserID", sAfterUserID);
		
				// 変更前ユーザIDの数だけ?を足していく
			    String sForUserID = "";
			    for(int x=0;x<aBeforeUserID.length;x++ ){
			        sForUserID = sForUserID + ",?";
			    }
			    // Drop the leading comma: two IDs build ",?,?", which becomes "?,?".
			    sForUserID = sForUserID.substring(1);

			    // sParamの組み立て
			    String sParam = "(TargetUserID IN(" + sForUserID + ") AND UserID =?) AND Del=?";
			    // TargetUserIDが変更前ユーザIDのいずれかでUserIDが対象ユーザIDの行を更新
			    mDB.update("chatlog", values, sParam, aWhereParam);

			    //変更前ユーザIDのデータを変更後のユーザIDに入れ替え
			    ContentValues userIdValues = new ContentValues();
			    userIdValues.put("UserID", sAfterUserID);
			    // sChangeParamの組み立て
			    String sChangeParam = "(UserID IN(" + sForUserID + ") AND TargetUserID =?) AND Del=?";
			    // UserIDが変更前ユーザIDのいずれかでTargetUserIDが対象ユーザIDの行を更新
			    mDB.update("chatlog", userIdValues, sChangeParam, aWhereParam);
			    
			    Logger.d(Tag, "sParam:" + sParam);
			    Logger.d(Tag, "sChangeParam:" + sChangeParam);
			    Logger.d(Tag, "sAfterUserID:" + sAfterUserID);
			    
			    //チャット対象がかわっていたら画面遷移flgをたてる
			    
			 	Cursor SelectChangeChatData = mDB.query(
						"chatlog",new String[] {"TargetUserID"},
						"(TargetUserID=? AND UserID=?) AND Del=?",
						new String[] {sAfterUserID,mUserID,
								"0"},	null, null,
						"Status DESC, Date ASC, DeviceChatID ASC");

				// If any live row pairs the new ID with the user's own ID, mTargetUserID takes the
				// value read, which is AfterUserID.
				for(boolean isEof = SelectChangeChatData.moveToFirst(); isEof; isEof = SelectChangeChatData.moveToNext()){
					mTargetUserID = SelectChangeChatData.getString(0);
				}
				SelectChangeChatData.close();
				
				Logger.d(Tag, "mTargetUserID_tani:" + mTargetUserID);
				Logger.d(Tag, "BeforeChangeTargetUserID_tani:" + BeforeChangeTargetUserID);
			    
				// Report a change once the ID differs from where it started. If no such row exists
				// and the ID still differs from AfterUserID, it moves to AfterUserID without
				// setting the result, so later calls already use the new ID.
				if(mTargetUserID != null){
			    	if(!mTargetUserID.equals(BeforeChangeTargetUserID)){
			    		result = true;
			    	}else if(!mTargetUserID.equals(sAfterUserID)){//sAfterUserIDと違う
				    	mTargetUserID = sAfterUserID;
				    } 			
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
		return result;
    }

    // 指定ユーザIDの変更をローカルDBに反映し、変更後のユーザIDを返す
    public String TargetOfChangeChatState(String TargetUserID){

    	// Applies the same server replacements as IsChangeChatState, but for any given ID and
    	// without touching mTargetUserID. Bulk sends call it for each target, so each message goes
    	// to that target's current ID.
    	HashMap<String,String> ChangeChatStateParam = new HashMap<String,String>();
		ChangeChatStateParam.put("filename", "api_gateway");
		ChangeChatStateParam.put("mode", "GetChangeChatState");
		ChangeChatStateParam.put("Q", mQ);
		ChangeChatStateParam.put("id",mUserID);
		ChangeChatStateParam.put("FreeUserID",TargetUserID);
		JSONObject ChangeChatStateJson = Utility.getAPIResult(mContext,ChangeChatStateParam);
		JSONArray data = null;

		try {
			// With no usable response the loop does not run and the given ID comes back unchanged.
			data = ChangeChatStateJson.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace(); 
			data = new JSONArray();
		}catch(NullPointerException e){
			data = new JSONArray();
		}

	    for (int i=0;i<data.length();i++ ) {
	    	JSONObject jsonRslt = null;
	    	ContentValues values = new ContentValues();
	    	// JSONのjsonRsltをパースしてローカルDB「chatlog」のTargetUserIDを書き換え対象のTargetUserIDに置換
	        try {
				jsonRslt = data.getJSONObject(i);
				// jsonRsltのBeforeUserIDをString sBeforeUserIDにセット
				String sBeforeUserID = jsonRslt.getString("BeforeUserID");
				// jsonRsltのAfterUserID [置き換え後のユーザID]をString sAfterUserIDにセット
				String sAfterUserID = jsonRslt.getString("AfterUserID");
				// jsonRsltの対象ユーザID[ユーザID]をString sTargetUserIDにセット
				String sTargetUserID = jsonRslt.getString("TargetUserID");
				// StringをString[]に変換
				String[] aBeforeUserID = sBeforeUserID.split(",");
			    // 対象ユーザID sTargetUserIDとDel条件を足してsWhereParamsを生成
				sBeforeUserID = sBeforeUserID + "," + sTargetUserID + ",0";
				Logger.d(Tag, "sWhereParams:" + sBeforeUserID);
				// StringをString[]に変換
				String[] aWhereParam = sBeforeUserID.split(",");
				
				// 先にTargetUserIDカラムにAfterUserIDを入れる
				values.put("TargetUserID", sAfterUserID);
		
				// 変更前ユーザIDの数だけ?を足していく
			    String sForUserID = "";
			    for(int x=0;x<aBeforeUserID.length;x++ ){
			        sForUserID = sForUserID + ",?";
			    }
			    // Drop the leading comma, as in IsChangeChatState.
			    sForUserID = sForUserID.substring(1);

			    // sParamの組み立て
			    String sParam = "(TargetUserID IN(" + sForUserID + ") AND UserID =?) AND Del=?";
			    // TargetUserIDが変更前ユーザIDのいずれかでUserIDが対象ユーザIDの行を更新
			    mDB.update("chatlog", values, sParam, aWhereParam);

			    //変更前ユーザIDのデータを変更後のユーザIDに入れ替え
			    ContentValues userIdValues = new ContentValues();
			    userIdValues.put("UserID", sAfterUserID);
			    // sChangeParamの組み立て
			    String sChangeParam = "(UserID IN(" + sForUserID + ") AND TargetUserID =?) AND Del=?";
			    // UserIDが変更前ユーザIDのいずれかでTargetUserIDが対象ユーザIDの行を更新
			    mDB.update("chatlog", userIdValues, sChangeParam, aWhereParam);
			    
			    Logger.d(Tag, "sParam:" + sParam);
			    Logger.d(Tag, "sChangeParam:" + sChangeParam);
			    Logger.d(Tag, "sAfterUserID:" + sAfterUserID);
			 	Cursor SelectChangeChatData = mDB.query(
						"chatlog", new String[] {"TargetUserID"},
						"(TargetUserID=? AND UserID=?) AND Del=?",
						new String[] {sAfterUserID,mUserID,"0"},null, null,
						"Status DESC, Date ASC, DeviceChatID ASC");

				// When a live row pairs AfterUserID with the user's own ID, the returned ID
				// becomes AfterUserID.
				for(boolean isEof = SelectChangeChatData.moveToFirst(); isEof; isEof = SelectChangeChatData.moveToNext()){
					TargetUserID = SelectChangeChatData.getString(0);
				}
				SelectChangeChatData.close();

			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
		return TargetUserID;
    }

    /**
     * Restarts the screen with its original intent and no transition animation. The no-animation
     * flag and both overridePendingTransition(0, 0) calls suppress the closing and opening
     * animations.
     */
    public void reload(){
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }    

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system's answer to PermissionRequest, which reports back through
        // PermissionCallback.
        mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void PermissionCallback(int result) {
        // A result of 1 closes the chat; any other value leaves it open.
        if(result == 1){
            finish();
        }
    }
}
