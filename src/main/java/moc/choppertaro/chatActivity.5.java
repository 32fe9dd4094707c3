package moc.choppertaro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import classes.chat.chatScrollView;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import moc.choppertaro.util.Callback;
import moc.choppertaro.util.ImageCommon;
import moc.choppertaro.util.Logger;

public class chatActivity extends Activity
							implements Callback, ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks
{
    static boolean mDispAlertFlg = true;
	private SQLiteDatabase mDB;
	private Cursor mCursor;
    private int mMode = 0;

    private ImageCommon mImageCommon;

    protected String[] aTargetUserID;
    public IChatReceiverService chatReceiverServiceIf;
    protected Context mContext;
    public chatScrollView mLogList;
    private String mPageForHTML;
    protected SharedPreferences mPreference;
    private SharedPreferences.Editor mPreferenceEditor;
    protected String mQ;
    protected String mTargetUserID;
    private String mURLParamForHTML;
    protected String mUserID;
    private String Tag = "chatAcitivity";
    AlertDialog adi = null;
    private boolean isCheckedConfirmCheckbox = true;
    Handler mDialogHandler = new Handler();
    Handler mUpdateHandler = new Handler();

    private void showDialogForSendImage(String DialogMsg, final String DialogOffType, final int DeviceChatID, final int ServerChatID, final boolean forced, final int AlbumID, final String ImagePath){
		Logger.d(Tag, "showDialogForSendImage");
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
		.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// When this returns true, nothing is sent. App opens on apl_latestuser instead.
				// For example, id "u1" and Q "abc" give the urlParam ["id=u1","Q=abc"].
				boolean isChatCheckAll = IsChangeChatState();
				
				if(isChatCheckAll == true){
					Intent intent = new Intent(getBaseContext(), App.class);
					intent.putExtra("pageTarget", "apl_latestuser");
					intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\"]");
					startActivity(intent);
				}
				else {
					// The branch is chosen by comparing the shown text with the chat_confirm_709
					// string. Changing that resource, or passing other text, changes which path
					// runs.
					if(mPreference.getInt("KakinSendChatImagePoint", 0)!=0 &&
							DialogMsg.equals(getString(R.string.chat_confirm_709))) {
						Logger.d(Tag, "1709 OK");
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
						}

						// When a page target exists, the result goes back to the caller. Otherwise
						// App is started directly. In both cases this activity finishes.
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

						new Thread(new Runnable() {
							public void run() {
								try {
									// The two branches differ only in the seventh argument to
									// sendImage: true when AlbumID is 0, false otherwise.
									if(AlbumID==0) {
										if(mMode == 2) {
											int n = aTargetUserID.length;
											for (int i=0; i<n; i++) {
												// Each entry is overwritten in place with the
												// TargetOfChangeChatState result. A later send
												// reuses the converted IDs, not the originals.
												aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i]);
												chatReceiverServiceIf.sendImage(aTargetUserID[i], ImagePath, forced, DeviceChatID, ServerChatID, AlbumID, true, mMode);
												try {
													// Sends to recipients are spaced 100 ms apart. For
													// example, 10 targets keep this worker busy for
													// about one second.
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												// This flag is static, so clearing it affects every
												// instance of this activity. It is cleared only on
												// the mode 2 path.
												mDispAlertFlg = false;
											}
										} else {
											chatReceiverServiceIf.sendImage(mTargetUserID, ImagePath, forced, DeviceChatID, ServerChatID, AlbumID, true, mMode);
										}
									} else {
										if(mMode == 2) {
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
							    			// The Toast has to run on the UI thread. This handler
							    			// was created when the activity was built, so posting
							    			// to it leaves the sending worker thread.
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
					// Reset after every button press, because building the dialog may have set it
					// to false. The next dialog then starts from its own default.
					isCheckedConfirmCheckbox = true;
				}
			}
		})
		.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){  

				Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);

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
					// As in the positive branch, the row is deleted before its thumbnail file. A
					// row whose file deletion fails is still gone.
					mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(ThumbnailFileName));
					
					new Thread(new Runnable() {
			    		public void run() {
			    			mUpdateHandler.post(new Runnable() {
			    				public void run() {
									// The requery is posted so it runs on the UI thread after the
									// delete. The list then scrolls to its last item.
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
		
		// An empty DialogOffType shows no checkbox. isCheckedConfirmCheckbox then keeps its
		// current value, which is true after the last reset.
		if(!DialogOffType.equals("")) {
			LinearLayout DialogLayout = new LinearLayout(this);
			DialogLayout.setOrientation(0);
			
			TextView noMoreText = new TextView(this);
			noMoreText.setText(getString(R.string.chat_no_more_dialog_msg));
			
			CheckBox noMoreCheck = new CheckBox(this);
			// The field is set to match the initial checkbox state because the click listener
			// fires only on user clicks. KakinMode 2 uses the write default, 1 or 3 uses the time
			// default, and any other mode starts checked.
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

					// Unlike sending, this call runs on the UI thread, so the Toast can be shown
					// directly.
					try {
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
			DialogLayout.setOrientation(0);
			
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

				// In mode 2, App is always started, even when a page target is set.
				if(mPageForHTML!=null && mMode!=2){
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

				// In mode 2, the negative button only closes the dialog. Nothing is deleted and
				// the activity stays open.
				if(mMode!=2){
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
	 * There is only a confirm button, and the activity is not finished afterwards.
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

	public boolean isServiceRunning(Context c, Class<?> cls) {
		boolean ret = false;
		ActivityManager am = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);		
		// Integer.MAX_VALUE is passed so the list limit cuts off no running service.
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
	 * Returns 1 for a string-pattern match, 2 for per-write billing and 3 for time billing. The
	 * first matching case wins, and isSettleContinue forces 0.
	 */
	public int checkSendCondition(String mMessage) {
		int ret = 0;
		int perWritePoint;

		Matcher m;
		
		if(mMode == 1) {
			// Only the per-write case uses this mode-dependent point. The time-billing case always
			// reads KakinPoint.
			perWritePoint = mPreference.getInt("KakinRandomPoint", 0);
		} else {
			perWritePoint = mPreference.getInt("KakinPoint", 0);
		}
		// The pattern is compiled before any check. An invalid expression stored in preferences
		// throws even when string-check mode is off.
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
			ret = 0;
		}

		return ret;
	}

	/**
	 * Returns 1 for per-view billing in KakinMode 2 and 2 for time billing in KakinMode 1 or 3.
	 * Returns 0 when isSettleContinue is set.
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
	 * Same rules as checkViewImageCondition, except that KakinSendChatImagePoint replaces the view
	 * point.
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
}
