package moc.choppertaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import classes.chat.chatScrollView;

import com.navdrawer.SimpleSideDrawer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import moc.choppertaro.sdk.SDKManager;
import moc.choppertaro.util.Callback;
import moc.choppertaro.util.ImageCommon;
import moc.choppertaro.util.Logger;

public class chatActivity extends Activity implements Callback, ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks {
	public recieverBridge recieverBridge;

	ChatOptionMenu option_menu;
	private String Tag = "chatAcitivity";
	public static final String PAGE_NAME = "apl_chat";
	public static final String PAGE_NAME_RANDOM = "apl_random_chat";
	public static final String PAGE_NAME_BULK = "apl_send_bulkChat";

	private static final int CHAT_CONTEXT_MENU_DELETE = 0;
	private static final int CHAT_CONTEXT_MENU_CANCEL = CHAT_CONTEXT_MENU_DELETE + 1;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA = 100;
	/**
	 * The gallery code is 110, and the image-view code adds 90 to reach 200. This keeps all three
	 * request codes distinct.
	 */
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_GALLERY = CHAT_ACTIVITY_REQUEST_CODE_FROM_CAMERA + 10;
	static final int CHAT_ACTIVITY_REQUEST_CODE_FROM_IMAGE_VIEW = CHAT_ACTIVITY_REQUEST_CODE_FROM_GALLERY + 90; //200

	/**
	 * These values are compared against the stored KakinMode preference.
	 */
	static final int CHAT_KAKIN_MODE_PER_TIME = 1;
	static final int CHAT_KAKIN_MODE_PER_WRITE = 2;
	static final int CHAT_KAKIN_MODE_PER_ALLTIME = 3;

	protected Context mContext;
	protected String mUserID;
	protected String mTargetUserID;
	protected String mTargetUserName;

	protected String mQ;
	protected String mUserName;

	protected String[] aTargetBoardMsg;
	protected String[] aTargetUserID;
	protected String[] aTargetUserName;

	protected SimpleSideDrawer mSlideMenu;
	
	public chatScrollView mLogList;
	public IChatReceiverService chatReceiverServiceIf;
	public bulkchatAdater bulkchatListAdapter;
	public chatAdater chatListAdapter;

	protected SharedPreferences mPreference;

	float mDensity;
	private EditText mEditText;
	private NotificationManager NotificationManager;
	private Bitmap mTargetProfImg;
	private SQLiteDatabase mDB;
	private Cursor mCursor;
	/**
	 * This is static, so it is shared by every instance of this activity.
	 */
	static List<String> dataList = new ArrayList<String>();
	private Integer mDeleteMode;
	private ChatUserIdManager mChatUserIdManager;
	private SDKManager mSDKManager;

	private SharedPreferences.Editor mPreferenceEditor;

	private Timer m_CheckUnsendTimer;

	/**
	 * mMode holds one of these values; the callbacks also compare it against the literals 0 and 2.
	 */
	public static final int CHAT_MODE_NORMAL = 0;
	public static final int CHAT_MODE_RANDOM = 1;
	public static final int CHAT_MODE_BULK = 2;
	private int mMode = CHAT_MODE_NORMAL;
	private int sumSettleCountBefore;
	private int sumSettleCountAfter;

	private int targetSex = 0;
	private ImageCommon mImageCommon;

	static ArrayAdapter<String> adapter;
	private boolean isCheckedConfirmCheckbox = true;

	private int mLastRowID = 0;
	private int mScrolledPositionY = -1;
	private int mScrollTopPositionY = -1;
	private int mChatID = 0;
	private String mPageForHTML;
	private String mURLParamForHTML;
	private String mSendImagePath = "";
	private File mExternalPath;
	private PermissionRequest mPermission;

	/**
	 * These are IDs reported through unsend, held without duplicates.
	 */
	private ArrayList<Integer> m_UnSendID = new ArrayList<Integer>();
	static boolean mDispAlertFlg = true;
	AlertDialog adi = null;

	public boolean mIsShowToastFinishSendFlg = true;

	private ServiceConnection chatServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 現在チャット中かチェック
			boolean IsCheckChangeChatData = IsChangeChatState();
			// When the chat state has changed, this opens the latest-user page instead of binding.
			// chatReceiverServiceIf then stays null and no callback or timer is set up.
			if (IsCheckChangeChatData) {
				Intent intent = new Intent(getBaseContext(), App.class);
				intent.putExtra("pageTarget", "apl_latestuser");
				// This builds a JSON array string, e.g. id "u1" and Q "abc" give
				// ["id=u1","Q=abc"].
				intent.putExtra("urlParam", "[\"id=" + mUserID +"\",\"Q="+ mQ + "\"]");
				startActivity(intent);
			} else {
				Logger.d(Tag, "onServiceConnected");
				chatReceiverServiceIf = IChatReceiverService.Stub.asInterface(service);
				try{
					try {
						chatReceiverServiceIf.registerCallback(callback);
						// A pending image path is consumed once and then cleared, so a later
						// reconnect does not send it again.
						if (!"".equals(mSendImagePath)) {
							// With MoveApp set to 1, control moves to MovePriorApp and the image
							// thread is not started.
							if(mPreference.getInt("MoveApp",0) == 1){
								MovePriorApp();
							} else {
								Thread threadSendImage = new sendImageProcess(mSendImagePath);
								threadSendImage.start();
							}
							mSendImagePath = "";
						}

						// get message
						if(mMode != chatActivity.CHAT_MODE_BULK){
							chatReceiverServiceIf.getmsg(mTargetUserID, mUserID, mQ);
						}
						chatReceiverServiceIf.clearUnSendList();
						// periodic check for unsent messages
						m_CheckUnsendTimer = new Timer(true);
						m_CheckUnsendTimer.schedule( new TimerTask() {
							@Override
							public void run() {
								try {
									// Mode 2 is CHAT_MODE_BULK. It checks every ID in
									// aTargetUserID instead of the single mTargetUserID.
									if(mMode == 2){
										int cnt = aTargetUserID.length;
										for(int i = 0; i < cnt; i++){
											chatReceiverServiceIf.checkunsend(aTargetUserID[i]);
										}
									} else {
										chatReceiverServiceIf.checkunsend(mTargetUserID);
									}
								} catch (RemoteException err) {
									Logger.d(Tag, "Error CheckUnsendTimer");
									err.printStackTrace();
								}
							}
						} , 0 , getResources().getInteger(R.integer.check_unsend_interval)*1000*60);

					} catch (RemoteException err) {
						// Any RemoteException above skips the remaining steps, including the
						// timer.
						Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
					}
				}finally{

				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d(Tag, "chatServiceConn.onServiceDisconnected");
			try {
				// This runs only after a successful connect set chatReceiverServiceIf.
				chatReceiverServiceIf.unregisterCallback(callback);
			} catch (RemoteException e) {
				Logger.d(Tag, "err onServiceDisconnected_unregisterCallback");
			}
			chatReceiverServiceIf = null;
		}
	};
	
	Handler mDialogHandler = new Handler();
	Handler mToastHandler = new Handler();
	/**
	 * The service calls these methods on a binder thread. Each one hands work to a Handler created
	 * with the activity, which runs on the main looper, so cursor, list and toast calls happen
	 * only on the UI thread.
	 */
	private IChatReceiverServiceCallback callback = new IChatReceiverServiceCallback.Stub() {
		@Override
		// 受信完了
		public void update(final int DeviceChatID, final int ServerChatID) throws RemoteException {

			new Thread(new Runnable() {
				public void run() {
					mUpdateHandler.post(new Runnable() {
						public void run() {
							Logger.d(Tag, "update=" + DeviceChatID);
							// The view scrolls to the last row only when requery changed the row
							// count and the mode is CHAT_MODE_NORMAL.
							int beforeCount = mCursor.getCount();
							mCursor.requery();
							int afterCount = mCursor.getCount();
							if(beforeCount != afterCount && mMode == 0){
								mLogList.setSelection(mLogList.getCount() - 1);
							}
						}
					}); // post > end
				}
			}).start();

		}

		@Override
		public void updateViewImage(int DeviceChatID, int ServerChatID, final String FileName) throws RemoteException {
			Logger.d(Tag, "update=" + DeviceChatID + "/mLastRowID=" + mLastRowID);
			// Only positive device chat IDs trigger a refresh.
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
							String msg = "\u9001\u4fe1\u3057\u307e\u3059\u304b\uff1f";
							String dialogType = "";
							// ErrCode, DeviceChatID and ServerChatID must be numeric strings, or
							// parseInt throws inside the posted runnable on the main thread.
							switch (Integer.parseInt(ErrCode)) {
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

							// Limit dialogs are shown whatever the KakinPoint value. Code 709 and
							// unmatched codes keep an empty dialogType and get a dialog only when
							// KakinPoint is above 0.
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
							Boolean isChatLimit = false;
							switch (Integer.parseInt(ErrCode)) {
								// Image-send codes are the text codes plus 1000; for example, 708
								// becomes 1708. Code 713 has no image counterpart here.
								case 1708:
									msg = mPreference.getString("KakinMsg", "");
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
									isChatLimit = true;
									break;
							}

							// This is not an else branch. With KakinPoint above 0, a limit code
							// shows the limit dialog and then the send-image dialog.
							if (dialogType.equals("isChatLimitDialog")){
								showDialogForChatLimit(msg, Integer.parseInt(DeviceChatID));
							}

							if (mPreference.getInt("KakinPoint", 0) > 0) {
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
							switch (Integer.parseInt(ErrCode)) {
								// Viewing codes are 1508 and 1509, gated by
								// KakinViewChatImagePoint rather than KakinPoint.
								case 1508:
									msg = mPreference.getString("KakinMsg", "");
									dialogOffType = "isShowKakinDialog";
									break;
								case 1509:
									msg = getString(R.string.chat_confirm_709);
								break;
							}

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
							String msg = getString(R.string.msg_view_image_error);
							// A missing file replaces the generic message rather than adding to
							// it.
							if (!isFileExists_) {
								msg = getString(R.string.msg_send_image_no_file_error);
							}
							// The no-point-consumed note is added only when the server call
							// failed, billing is per write, and sending an image costs points.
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
							// This applies the same three conditions as the send case, using the
							// view-image point price.
							if (!isServerSuccess_ && mPreference.getInt("KakinMode", 0) == CHAT_KAKIN_MODE_PER_WRITE && mPreference.getInt("KakinViewChatImagePoint", 0) > 0) {
								msg = getString(R.string.msg_view_image_error) + getString(R.string.msg_no_consume_point);
							}
							Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
						}
					}); //post > end
				}
			}).start();
		}

		@Override
		public void unsend(final int inComplatedIDs)   {
			Logger.d(Tag, "unsend");
			// The ID goes to the adapter's unsend set, the service's unsend list and m_UnSendID.
			// The list is appended only when the ID is not already present.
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
				chatReceiverServiceIf.addUnSendList(inComplatedIDs);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			// A linear scan keeps each ID in m_UnSendID at most once, so repeated reports of the
			// same message add nothing.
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
							mCursor.requery();
							// After a delete, the view always jumps to the last row, even if the
							// count did not change.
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
							// The review dialog is suppressed while isSettleContinue is true.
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
							Toast.makeText(getBaseContext(), getString(R.string.msg_send_random_chat_complete), Toast.LENGTH_SHORT).show();
						}
					}); // post > end
				} //run end
			}).start();
		}

		@Override
		public void sendBulkChat() throws RemoteException {
			// The flag is cleared on the first call, so later bulk completions show no toast until
			// something sets it true again.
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
	Handler mUpdateHandler = new Handler();
	Handler mUserBlockHandler = new Handler();
	Handler mCheckUnsendHandler = new Handler();

	ListView listView ;
}
