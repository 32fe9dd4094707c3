package moc.choppertaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import classes.chat.chatScrollView;

import com.navdrawer.SimpleSideDrawer;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import moc.choppertaro.sdk.SDKManager;
import moc.choppertaro.util.Callback;
import moc.choppertaro.util.ImageCommon;
import moc.choppertaro.util.Logger;
import org.json.JSONObject;

/**
 * One screen with three forms, chosen by the "mode" extra. 0 is a one-to-one chat. 2 is a bulk
 * send to the arrays of targets. Any other value is a random chat. Mode 2 reads only the array
 * extras; every other mode reads only the single targetUserID and targetUserName.
 */
public class chatActivity extends Activity implements Callback, ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks{

	public IChatReceiverService chatReceiverServiceIf;
	public recieverBridge recieverBridge;
	protected String mUserID;
	protected String mUserName;
	protected String mQ;
	private String Tag="chatAcitivity";

	protected String mTargetUserID;
	protected String mTargetUserName;
	protected String[] aTargetUserID;
	protected String[] aTargetUserName;
	protected String[] aTargetBoardMsg;
	public chatScrollView mLogList;
	public chatAdater chatListAdapter;
	private NotificationManager NotificationManager;
	private Integer mDeleteMode;
	/**
	 * Static, so the value is shared by every instance of this activity. The bulk screen sets it
	 * to true on create and to false once a send has gone out.
	 */
	static boolean mDispAlertFlg = true;
	private SQLiteDatabase mDB;
	private ChatUserIdManager mChatUserIdManager;
	private Cursor mCursor;
	private EditText mEditText;

	public boolean mIsShowToastFinishSendFlg = true;

	//ProfileImgGetTaskにわたすthisポインタ
	protected Context mContext;
	float mDensity;
	protected SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;

	private String mPageForHTML = null;
	private String mURLParamForHTML = null;
	private int mMode = 0;

	private int targetSex = 0;
	private int mChatID = 0;

	private File mExternalPath;

	private ImageCommon mImageCommon;

	private SDKManager mSDKManager;
	private int sumSettleCountAfter;
	private int sumSettleCountBefore;
	private PermissionRequest mPermission;
	ChatOptionMenu option_menu;
	protected SimpleSideDrawer mSlideMenu;

	// 入力後のSJISバイト数が上限を超える入力を拒否する
	class ChatMaxLengthFilter implements InputFilter {
		private int nMaxLength = 0;

		public ChatMaxLengthFilter(int nMax) {
			this.nMaxLength = nMax;
		}

		/**
		 * Builds the text as it would look after this edit (the part before dstart, the new
		 * source, the part after dend) and measures it in Shift_JIS bytes. Returning "" drops the
		 * new characters, but the selected range dstart..dend is still removed. Returning null
		 * keeps the edit as typed. So a deletion always goes through, and an over-long paste
		 * removes the selection without inserting anything.
		 */
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Stays 0 if encoding throws, and then the edit is accepted. In Shift_JIS, ASCII takes
			// 1 byte and full-width kana or kanji take 2, so the default limit of 100 allows 100
			// ASCII characters or 50 full-width ones.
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

		// Allows every kind of access on the main thread. The API call and the image file reads in
		// onCreate run on the main thread directly.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Logger.d(Tag,"oncreate");
		super.onCreate(savedInstanceState);

		// -------------------------------------------------------------------------------------------
		// -											 権限 											-
		// -------------------------------------------------------------------------------------------
		mPermission = new PermissionRequest(this, this);
		// The permission request is made before any layout or database work.
		mPermission.requestCheckPermission();

		// The keyboard stays closed when the screen opens, until the input field is tapped.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mContext = this;
		mDensity = getResources().getDisplayMetrics().density;

		Intent intent = getIntent();
		mPageForHTML = intent.getStringExtra("pageTarget");
		mURLParamForHTML = intent.getStringExtra("URLParam");
		mMode = intent.getIntExtra("mode",0);
		if(mMode == 2){
			aTargetUserID = intent.getStringArrayExtra("targetUserID");
			aTargetUserName = intent.getStringArrayExtra("targetUserName");
			aTargetBoardMsg = intent.getStringArrayExtra("targetBoardMsg");
		}else{
			mTargetUserID = intent.getStringExtra("targetUserID");
			mTargetUserName = intent.getStringExtra("targetUserName");
		}

		// 通常のチャット画面作成処理 \/\/\/
		if(mMode == 0)
		{
			if (getResources().getBoolean(R.bool.chat_show_subfooter)) {
				setContentView(R.layout.chat);
			} else {
				setContentView(R.layout.chat_nosubfooter);
			}

			mDB = new chatOpenHelper(getApplicationContext(), "chat.db", 1).getReadableDatabase();

			recieverBridge = new recieverBridge(getApplicationContext());
			recieverBridge.setActivity(this);

			// finish() does not return here. The rest of the setup is skipped only because it sits
			// in the else branches below. Keep that nesting if this block changes.
			if(mTargetUserID == null || mTargetUserName == null) {
				Logger.d(Tag,"finish due to targetID is disabled");
				finish();
			}else{
				mChatUserIdManager = new ChatUserIdManager(getApplicationContext());
				// The target ID must be a decimal integer, or parseInt throws and onCreate fails.
				// The same holds for the notification cancel below.
				mChatUserIdManager.setUserId(Integer.parseInt(mTargetUserID));
				mChatUserIdManager.setStatus("foreground");

				// The file is expected to hold "userID,Q". There must be at least one comma, or
				// reading index 1 of the split throws.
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

						// Placeholder views that are never attached. When the layout has no
						// subfooter, the colour, image and listener calls below act on these
						// detached views instead of failing on null.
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
						// A KakinMode that was never stored (-1) makes the settings task show its
						// dialog.
						if(mPreference.getInt("KakinMode", -1) == -1)
							isNeedDialog = true;
		            	InputFilter[] inputFilter = new InputFilter[1];
		            	// The byte limit comes from ChatMaxLength, with 100 as the default.
		            	inputFilter[0] = new ChatMaxLengthFilter(mPreference.getInt("ChatMaxLength", 100));
		            	mEditText.setFilters(inputFilter);

		            	mSDKManager = new SDKManager(this);
		            	mSDKManager.showPage("apl_chat");
		            	// -1 means Sum_Settle_Count was never stored.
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
						getProfImgTask getProfImgTask1 =  new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mTargetUserID,true);
						getProfImgTask1.execute();

						//自分のプロフ画像取得
						getProfImgTask getProfImgTask2 = new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mUserID,true);
						getProfImgTask2.execute();

						//自分のユーザ名を抜き出す
						mUserName = mPreference.getString("myUserName", "");

						mDeleteMode = mPreference.getInt("Chat_Delete_Mode",0);

						Logger.d(Tag, "start layout settings");

						// From here on, the cursor query and the send calls use the value returned
						// here, not the ID from the intent. The ChatUserIdManager above was
						// already given the intent value.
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
							// Selects messages in both directions between the two users, skipping
							// rows whose Del is not "0". DeviceChatID is aliased to _id because
							// cursor-backed list adapters require an _id column. Rows are sorted
							// by Status descending, then Date and DeviceChatID ascending. The
							// cursor is left on the last row.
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

						mLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View clickView, int position, long id) {
								Logger.d(Tag, "onItemClick");
								onItemClickForChatList(adapterView, clickView, position, id);
							}
						});

						//通知barのnotificationを消去
						NotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
						// The notification ID for a chat is the target ID times ten. For user 123
						// that is 1230.
						NotificationManager.cancel(new Integer(mTargetUserID) * 10);

						//音量ボタンで通知音量を調節する
						this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

						LinerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));
						LinerSubFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Header", "#FFFFFF")));

						try{
							// One drawable instance is shared by the header and the subfooter, so
							// both show the same tiled image.
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Header"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerHeader.setBackgroundDrawable(bitmapDrawable);
							LinerSubFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerHeader BGIMG fail");
						}
						try{
							// A missing file makes FileInputStream throw. An undecodable file
							// gives a null bitmap, so getHeight throws. Either way the catch shows
							// the text label instead of the image.
							Bitmap imgBtnReturn = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Back")));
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
							Bitmap imgBtnOption = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Option")));
							btn_option.setHeight(imgBtnOption.getHeight());
							btn_option.setWidth(imgBtnOption.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnOption);
							btn_option.setBackgroundDrawable(bitmapDrawable);
							btn_option.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_option's BGIMG fail");
							btn_option.setText(getString(R.string.chat_btn_option));
						}
						// INVISIBLE hides the button but keeps its space in the header.
						if(!getResources().getBoolean(R.bool.chat_show_header_option))
							btn_option.setVisibility(View.INVISIBLE);
						LinerFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Footer", "#FFFFFF")));
						try{
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Footer"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerFooter's BGIMG fail");
						}
						try{
							// Only the width follows the image. The parent LinearLayout is
							// narrowed to the same width so the button does not stretch.
							Bitmap imgBtnSend = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Send")));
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
							Bitmap imgBtnImgSend = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_SelectImage")));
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
							// If the image loads, it replaces the colour set just above.
							mLogList.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Body")))));
						} catch (Exception e) {
							Logger.d(Tag, "mScrollViewBGIMG Exception");
						}
						if(getResources().getBoolean(R.bool.chat_show_subfooter))
						{
							try{
								Display DeviceDisplay = getWindowManager().getDefaultDisplay();
								int dispWidth = 0;
								// getSize exists from API 13 on. Older devices use the deprecated
								// getWidth.
								if (Build.VERSION.SDK_INT >= 13) {
									Point size = new Point();
									DeviceDisplay.getSize(size);
									dispWidth = size.x;
								} else {
									dispWidth = DeviceDisplay.getWidth();
								}
								// Each move button gets a third of the screen width. Its height
								// keeps the image's aspect ratio, with integer division. On a 1080
								// px screen with a 120×60 image, the width is 360 and the height
								// is 60*360/120 = 180. Multiplying before dividing keeps the
								// fraction.
								int btnImgWidth = (dispWidth / 3);
								Bitmap imgBtnMove_Left = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Left")));
								Bitmap imgBtnMove_Center = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Center")));
								Bitmap imgBtnMove_Right = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Right")));
								imgBtnMove_Left = Bitmap.createScaledBitmap(imgBtnMove_Left, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
								imgBtnMove_Center = Bitmap.createScaledBitmap(imgBtnMove_Center, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
								imgBtnMove_Right = Bitmap.createScaledBitmap(imgBtnMove_Right, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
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

					        // Hides the keyboard when the field loses focus. On either focus
					        // change, the list jumps to its last item.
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
									// When a caller passed pageTarget, the page and params go back
									// to it as the result. Otherwise the App screen is started.
									// The activity finishes in both cases.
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
							// The drawer's right-hand content is the chat_option_slide layout,
							// which the "slide" option view relies on.
							option_menu = new ChatOptionMenu(this);
							mSlideMenu = new SimpleSideDrawer(this);
							mSlideMenu.setRightBehindContentView(R.layout.chat_option_slide);
							OnClickListener btnMovePage_LeftListener= new OnClickListener(){
								public void onClick(View v){
									// The stored value is parsed as a URI: its path becomes
									// pageTarget, and its query becomes the third entry of
									// urlParam. For example, id 5, Q abc and query x=1 give
									// ["id=5","Q=abc","x=1"].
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
							OnClickListener btnMovePage_RightListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("ChatMovePage_Right", mPageForHTML);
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
							OnClickListener btnOptionClickListener= new OnClickListener(){
								public void onClick(View v){
									Logger.d(Tag,"btn_option.onClick");
									// "simple" shows the menu anchored to the tapped view, "slide"
									// opens the right-hand drawer, and any other value uses the
									// default menu.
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
									// When the state check reports a change, the user is sent to
									// the latest-user page instead of sending. This activity stays
									// open.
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
													// Empty text does nothing. The keyboard stays up.
													if(!mEditText.getText().toString().equals("")){

														//###############################
														// Kakin check 
														///##############################

														int SendCondition = checkSendCondition(mEditText.getText().toString()); 

														// 1 and 2 show a dialog carrying the text instead of
														// sending. 3 sends with the flag false. Any other
														// value sends with the flag true.
														if (SendCondition == 1) {

															showDialog(mPreference.getString("KakinStringMsg", ""), "isShowKakinStringDialog", mEditText.getText().toString(),-1,mChatID,true);


														} else if (SendCondition == 2) {

															showDialog(mPreference.getString("KakinMsg", ""), "isShowKakinDialog", mEditText.getText().toString(),-1,mChatID,true);

														}else if (SendCondition == 3) {

															// The field is cleared only after a send returns. If
															// send throws RemoteException, the text stays for a
															// retry and a toast shows.
															chatReceiverServiceIf.send(mTargetUserID, mEditText.getText().toString(), false,-1,mChatID,targetSex,mMode);

															mEditText.getText().clear();
														} else {

															chatReceiverServiceIf.send(mTargetUserID, mEditText.getText().toString(), true,-1,mChatID,targetSex,mMode);

															mEditText.getText().clear();
														}

														// HIDE KEYBOARD
														InputMethodManager imm =  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
														imm.hideSoftInputFromWindow(v.getWindowToken() , 0);


													}

												} catch (RemoteException e) {
													Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
												}}finally{}}}
								}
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
							    		// The list adapter is emptied before the picker opens.
							    		chatListAdapter.clear();
                                		// 100 (camera) and 110 (gallery) are the request codes
                                		// that come back with the picked image.
                                		startActivityForResult(mImageCommon.launchCamera(), 100);
							    		break;
							    	case 1:
	                                	chatListAdapter.clear();
										Intent intentGallery = new Intent();
										intentGallery.setType("image/*");
										intentGallery.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(intentGallery, 110);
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

					btn_return.setOnClickListener(btnReturnClickListener);
					btn_option.setOnClickListener(btnOptionClickListener);
					// A move page value of "chat_option" makes that button open the option menu
					// instead of navigating. The same key also supplies the navigation target.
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
		else if(mMode == 2)
		{// 掲示板からの一斉送信画面を作成となる
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			setContentView(R.layout.bulksendchat);
			// Reset on every bulk screen, because a previous bulk send left it false.
			mDispAlertFlg = true;

			mSDKManager = new SDKManager(this);
        	mSDKManager.showPage("apl_send_bulkChat");

			mContext = this;
			mDensity = getResources().getDisplayMetrics().density;

			mDB = new chatOpenHelper(getApplicationContext(), "chat.db", 1).getReadableDatabase();

			recieverBridge = new recieverBridge(getApplicationContext());
			recieverBridge.setActivity(this);


			Boolean GetProfUserimage = true;
			// Every target needs both an ID and a name, and aTargetUserName must have at least as
			// many entries as aTargetUserID. A single missing pair closes the screen.
			int n = aTargetUserID.length;
			for(int i = 0; i<n;i++){
				if(aTargetUserID[i] == null || aTargetUserName[i] == null) {
					Logger.d(Tag,"finish due to targetID is disabled");
					finish();
					return; //１名でも抜けている場合は強制終了
				}

				Logger.d(Tag,"aTargetUserID98: " + aTargetUserID[i]);

				mChatUserIdManager = new ChatUserIdManager(getApplicationContext());
				// Each target ID must parse as an integer. Every target is marked foreground.
				mChatUserIdManager.setUserId(Integer.parseInt(aTargetUserID[i]));
				mChatUserIdManager.setStatus("foreground");
			}

			String Q = Utility.getProperty(getString(R.string.storage_path) + "Q.txt");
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
					for(int i = 0; i<n;i++){

						getProfImgTask getProfImgTask1 =  new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID,aTargetUserID[i],true);
						getProfImgTask1.execute();

						//自分のプロフ画像取得（初回のみ）
						getProfImgTask getProfImgTask2 = null;
						if(GetProfUserimage){
							getProfImgTask2 = new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mUserID,true);
							getProfImgTask2.execute();
							GetProfUserimage = false;
						}

						getProfImgTask getProfImgTask3 = new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, aTargetUserID[i],true);
						Logger.d(Tag,"prof:" + getProfImgTask3.toString());

					}

					//自分のユーザ名を抜き出す
					mUserName = mPreference.getString("myUserName", "");

					mDeleteMode = mPreference.getInt("Chat_Delete_Mode",0);

					Logger.d(Tag, "start layout settings");

					n = aTargetUserID.length;
					// One conversation query and one notification cancel per target. mCursor keeps
					// only the last target's cursor, while every cursor is handed to
					// startManagingCursor.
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
						// Same ID rule as the single chat: target ID × 10.
						NotificationManager.cancel(new Integer(aTargetUserID[i]) * 10);
					}

						//音量ボタンで通知音量を調節する
						this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

						// The bulk screen reads its own colour and image keys, separate from the
						// one-to-one chat keys.
						LinerHeader.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Header", "#FFFFFF")));
						LinerSubFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Header", "#FFFFFF")));

						try{
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Header_BulkChat"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerHeader.setBackgroundDrawable(bitmapDrawable);
							LinerSubFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerHeader BGIMG fail");
						}
						try{
							Bitmap imgBtnReturn = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Back_BulkChat")));
							btn_return.setHeight(imgBtnReturn.getHeight());
							btn_return.setWidth(imgBtnReturn.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnReturn);
							btn_return.setBackgroundDrawable(bitmapDrawable);
							btn_return.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_return's BGIMG fail");
							btn_return.setText(getString(R.string.chat_btn_return));
						}
						tv_chat_header.setText("一斉送信画面");
						tv_chat_header.setTextColor(Color.parseColor(mPreference.getString("Color_Font_BulkChat_Header", "#000000")));

						LinerFooter.setBackgroundColor(Color.parseColor(mPreference.getString("Color_BG_BulkChat_Footer", "#FFFFFF")));
						try{
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Footer_BulkChat"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerFooter's BGIMG fail");
						}
						try{
							Bitmap imgBtnSend = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Send_BulkChat")));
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
							Bitmap imgBtnImgSend = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_SelectImage_BulkChat")));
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
							mLogList.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Body_Bulkchat")))));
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
								Bitmap imgBtnMove_Left = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_BulkChat_MovePage_Left")));
								Bitmap imgBtnMove_Center = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_BulkChat_MovePage_Center")));
								Bitmap imgBtnMove_Right = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_BulkChat_MovePage_Right")));
								imgBtnMove_Left = Bitmap.createScaledBitmap(imgBtnMove_Left, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
								imgBtnMove_Center = Bitmap.createScaledBitmap(imgBtnMove_Center, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
								imgBtnMove_Right = Bitmap.createScaledBitmap(imgBtnMove_Right, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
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

							// On the bulk screen, return always opens App and ignores pageTarget.
							OnClickListener btnReturnClickBukSend = new OnClickListener() {
								public void onClick(View v)
								{
									Intent intent = new Intent(getBaseContext(), App.class);
									startActivity(intent);
									finish();
								}
							};

							OnClickListener btnMovePage_LeftListener= new OnClickListener(){
								public void onClick(View v){
									// The left key is "BulkChat_MovePage_Left", but center and
									// right use "BulkChatMovePage_…". The wiring checks below read
									// the same spellings.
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
							OnClickListener btnMovePage_RightListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("BulkChatMovePage_Right", mPageForHTML);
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
									// Set again before every send attempt on this screen.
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

														// Sends the same text to each target in array order.
														// The field is read again on every pass, so it is
														// cleared only after the loop.
														int n = aTargetUserID.length;
														for (int i = 0; i<n; i++)
														{
															// Replaces the array entry in place, so the mapped
															// ID is what remains in aTargetUserID.
															aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i] );
															chatReceiverServiceIf.send(aTargetUserID[i], mEditText.getText().toString(), false,-1,mChatID,targetSex,mMode);
															// The sleep runs on the UI thread, so a send to n
															// targets blocks for at least n×100 ms. For 20
															// targets that is 2 seconds.
															try {
																// 送信ごとに間隔を空ける
																Thread.sleep(100);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}
															mDispAlertFlg = false;
														}

														mEditText.getText().clear();
														// The send button stays disabled afterwards, so the
														// list can be sent to only once per screen.
														v.setEnabled(false);

													} else {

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
							    	// Unlike the one-to-one chat, the list adapter is not emptied
							    	// before the picker opens.
							    	switch (which){
							    	case 0:
                                		startActivityForResult(mImageCommon.launchCamera(), 100);
							    		break;
							    	case 1:
										Intent intentGallery = new Intent();
										intentGallery.setType("image/*");
										intentGallery.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(intentGallery, 110);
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

					// btnReturnClickListener above is built but not attached. Return here uses
					// btnReturnClickBukSend.
					btn_return.setOnClickListener(btnReturnClickBukSend);
					// Same rule as in the one-to-one chat: "chat_option" makes the move button
					// open the option menu. These are the bulk keys.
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

			// The random chat returns early on every failed check, unlike mode 0's nested else
			// branches.
			if(mTargetUserID == null || mTargetUserName == null) {
				Logger.d(Tag,"finish due to targetID is disabled");
				finish();
				return;
			}

			{

				mChatUserIdManager = new ChatUserIdManager(getApplicationContext());
				// The target ID must parse as an integer, as in mode 0.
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
					// Q.txt needs the same "userID,Q" form. Without a comma, index 1 throws.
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
						// The random chat reports access on its own API path.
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
						// The send form is a RelativeLayout. It takes the body background image
						// and is re-centred when the sex selector is hidden.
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

						getChatSettingsTask getChatSettingsTask = new getChatSettingsTask(this, mQ, mUserID, isNeedDialog, true,
								LinerHeader, tv_chat_header, LinerFooter,
								btn_return, btn_option,
								btn_send, btn_send_img,
								btn_move_Left, btn_move_Center, btn_move_Right,
								mLogList, mTargetUserID, mTargetUserName,this);
						getChatSettingsTask.execute();

						mExternalPath = Environment.getExternalStorageDirectory();

						getProfImgTask getProfImgTask1 =  new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mTargetUserID,true);
						getProfImgTask1.execute();

						getProfImgTask getProfImgTask2 = new getProfImgTask(new ImageView(mContext), mContext,mQ,mUserID, mUserID,true);
						getProfImgTask2.execute();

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
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Header"))));
							bitmapDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
							LinerHeader.setBackgroundDrawable(bitmapDrawable);
							LinerSubFooter.setBackgroundDrawable(bitmapDrawable);
						} catch (Exception e) {
							Logger.d(Tag, "LinerHeader BGIMG fail");
						}
						try{
							Bitmap imgBtnReturn = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Back")));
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
							// Only the send button is themed here. The random layout has no
							// send-image button setup or parent width change.
							Bitmap imgBtnSend = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Send_Randomchat")));
							btn_send.setWidth(imgBtnSend.getWidth());
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imgBtnSend);
							btn_send.setBackgroundDrawable(bitmapDrawable);
							btn_send.setText("");
						} catch (Exception e) {
							Logger.d(Tag, "btn_send BGIMG fail");
							btn_send.setText(getString(R.string.chat_btn_send));
						}
						try{
							// The body image goes on the send form rather than on the chat log.
							parentSendChatFrom.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Body_Randomchat")))));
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
								Bitmap imgBtnMove_Left = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Left")));
								Bitmap imgBtnMove_Center = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Center")));
								Bitmap imgBtnMove_Right = BitmapFactory.decodeStream(new FileInputStream(new File(mExternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Move_Right")));
								imgBtnMove_Left = Bitmap.createScaledBitmap(imgBtnMove_Left, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
								imgBtnMove_Center = Bitmap.createScaledBitmap(imgBtnMove_Center, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
								imgBtnMove_Right = Bitmap.createScaledBitmap(imgBtnMove_Right, btnImgWidth, (imgBtnMove_Left.getHeight() * btnImgWidth)/imgBtnMove_Left.getWidth(),true);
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
							OnClickListener btnMovePage_RightListener= new OnClickListener(){
								public void onClick(View v){
									String pageUrl = mPreference.getString("ChatMovePage_Right", mPageForHTML);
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

							// In random chat the option action only logs, so a move button set to
							// "chat_option" does nothing else.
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
													// No checked button returns -1, which falls to the
													// default case, so targetSex becomes 0. targetSex is
													// read again on every send, before the condition
													// branches use it.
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

														// The random chat shows its own charge message,
														// "RandomKakinMsg", instead of "KakinMsg".
														showDialog(mPreference.getString("RandomKakinMsg", ""), "isShowKakinDialog", mEditText.getText().toString(),-1,mChatID,true);

													}else if (SendCondition == 3) {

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

					// Unless UseSameSexControl is 1, the sex selector and its titles are hidden
					// and the send form is centred vertically. targetSex then stays 0 because
					// nothing is checked.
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
}
