package moc.choppertaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import moc.choppertaro.util.Callback;
import moc.choppertaro.util.ImageCommon;
import moc.choppertaro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class chatActivity extends Activity
    implements Callback, ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks{

	protected Context mContext;
	private String Tag = "chatAcitivity";
	protected String mTargetUserID, mTargetUserName;
	protected String mUserID;
	protected String mQ;
	private int mMode = 0;
	static boolean mDispAlertFlg  = true;
	protected SharedPreferences mPreference;
	private Bitmap mTargetProfImg; //相手画像を保存
	private File mExternalPath;
	private String mPageForHTML;
	private int mChatID = 0;
	private String mSendImagePath = ""; 	//送信用の画像ファイルパス
	private ImageCommon mImageCommon;
	private PermissionRequest mPermission;
	protected String[] aTargetUserID;
	private SQLiteDatabase mDB;

	public IChatReceiverService chatReceiverServiceIf;

	public void showProfileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater layInf = LayoutInflater.from(this);
		View alertV = layInf.inflate(R.layout.profile_dialog, null);

		//プロフィール詳細のリスト表示（start）
		ListView List1 = (ListView) alertV.findViewById(R.id.profileList);

		if(mTargetProfImg == null){
			String targetFilePath = mExternalPath.getAbsolutePath() + getString(R.string.storage_path) + "profimg" + mTargetUserID;
			try {
				mTargetProfImg = BitmapFactory.decodeStream(new FileInputStream(new File(targetFilePath)));

			} catch (FileNotFoundException e) {
				//何もしない
			}
		}
		//Bitmapの縮小
		try {
			int w = mTargetProfImg.getWidth();
			int h = mTargetProfImg.getHeight();
			// Fits the image inside 150x150 and keeps its aspect ratio. 300x600 gives scale 0.25,
			// so 75x150. Small images are enlarged: 100x50 gives 1.5, so 150x75.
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

			// Rows are tab-separated, each "title,content". A row without a comma throws
			// ArrayIndexOutOfBoundsException, and text after a second comma is dropped.
			String[] Prof = mPreference.getString("TargetUser_ProfileData", "").split("\t"); 
			for(String item : Prof) {
				String[] items = item.split(","); 
				Dialog_ProfileRow ProfileRowData = new Dialog_ProfileRow();
				ProfileRowData.setTitle(items[0]);
				ProfileRowData.setContent(items[1]);
				ProfileRowDatas.add(ProfileRowData);
			}

			// The adapter is set only when profile data exists, so the comment row is not listed
			// when that data is empty.
			Dialog_ProfileAdapter customAdapater=new Dialog_ProfileAdapter(this,0, ProfileRowDatas);
			//ListViewに項目を追加
			List1.setAdapter(customAdapater);
        
			//ListViewの高さ設定
			ViewGroup.LayoutParams params = List1.getLayoutParams();
			int totalHeight = 0;
			for (int i = 0; i < customAdapater.getCount(); i++) {
				View listItem = customAdapater.getView(i, null, List1);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			// Sums row heights plus dividers so the list is sized to show every row inside the
			// dialog. Three rows give two dividers.
			params.height = totalHeight + (List1.getDividerHeight() * (List1.getCount() - 1));
			List1.setLayoutParams(params);

		}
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
		// A changed chat partner takes precedence over the age check and image fetch. The user is
		// sent to the user list instead.
		if(IsCheckChangeChatData){
			// 変更されていればユーザ一覧画面へ移動
			Intent intent = new Intent(getBaseContext(), App.class);
			intent.putExtra("pageTarget","apl_latestuser");
			intent.putExtra("urlParam","[\"id=" + mUserID +  "\",\"Q=" + mQ + "\"]" );
			startActivity(intent);		
		} else if(!(Boolean)mPreference.getBoolean("isAgeCertify",false)) {//年齢認証していない場合は確認ダイアログを表示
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
				// Chat IDs of 0 mean the image is not known on both sides, so nothing is
				// requested.
				if(serverChatID != 0 && deviceChatID != 0){
					// Condition 1 asks for confirmation first. Condition 2 and any other value
					// fetch directly and differ only in the second argument.
					int SendCondition = checkViewImageCondition();
					if(SendCondition == 1){
						showDialogForViewImage(mPreference.getString("KakinViewImageMsg", "") , "isShowKakinDialog", deviceChatID, serverChatID, true);
					}else if(SendCondition == 2) {
						chatReceiverServiceIf.getImage(mTargetUserID, false, deviceChatID, serverChatID);
					}else{
						chatReceiverServiceIf.getImage(mTargetUserID, true, deviceChatID, serverChatID);
					}
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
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
		case 100:
			if (resultCode == Activity.RESULT_OK){
				Logger.d("App","return from Camera");
				mSendImagePath = mImageCommon.saveImageFromCameraIntent();
			}
			break;

			//ギャラリー画像が選択された場合
		case 110:
			Logger.d("App","return from Gallary");
			if (resultCode == Activity.RESULT_OK){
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

		case 200:
			if(data  != null && data.getExtras().getBoolean("report")){
				// Type 1 reports from the image-view page.
				show_report_dialog(1);
			}
			break;

		case 40:
			reload();//画面の更新
			break;

		default:
			Logger.d(Tag, "return from Activity requestCode:"  + requestCode);
			break;
		}
	}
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

		// List.toString joins with ", " inside brackets, giving ["Q=..", "id=..", "os=1"] plus
		// priorid when set. This is the same array form used for urlParam elsewhere.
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
		// Finishes in both branches. When opened for an HTML page, the caller receives the target
		// page as the result instead of a new App.
		finish();
	}

	public void show_report_dialog(int reportType){
		DialogInterface.OnClickListener report_listener;
		// Type 0 reports from the chat page. Any other value reports from the image-view page.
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

	AlertDialog adi = null;
	Handler mDialogHandler = new Handler();

	public void closeDialog(){
		if (adi != null){
			adi.dismiss();
			// Cleared so repeated calls do nothing.
			adi = null;
		}
	}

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
				// An empty path means no image was chosen. Nothing is sent.
				if("".equals(sendfilePath)){
					return;
				}
				SendCondition = checkSendImageCondition();
				if(SendCondition == 1){
					new Thread(new Runnable() {
						public void run() {
							// The dialog must be built on the thread that owns mDialogHandler,
							// which is the one that created the activity, not this worker thread.
							mDialogHandler.post(new Runnable() {
								public void run() {
									showDialogForSendImage(mPreference.getString("KakinSendImageMsg", ""), "isShowKakinDialog",-1 ,  mChatID, true, 0, sendfilePath);
								}
							});
						}
					}).start();
				}else if(SendCondition == 2){
					// Mode 2 sends the same image to every ID in aTargetUserID. Each ID is first
					// refreshed through TargetOfChangeChatState and written back into the array,
					// so later sends use the updated ID.
					if(mMode == 2) {
						int n = aTargetUserID.length;
						for (int i = 0; i < n; i++) {
							aTargetUserID[i] = TargetOfChangeChatState(aTargetUserID[i]);
							chatReceiverServiceIf.sendImage(aTargetUserID[i], sendfilePath,false,-1,0,0,true ,mMode);
							try {
								// Pauses 100 ms between consecutive sends to the service.
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Cleared after the first send, so later recipients are sent with the
							// flag already false.
							mDispAlertFlg = false;
						}
					}else{
						chatReceiverServiceIf.sendImage(mTargetUserID, sendfilePath,false,-1,0,0,true ,mMode);
					}
				} else {
					if(mMode == 2) {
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

    	HashMap<String,String> ChangeChatStateParam = new HashMap<String,String>();
		ChangeChatStateParam.put("filename", "api_gateway");
		ChangeChatStateParam.put("mode", "GetChangeChatState");
		ChangeChatStateParam.put("Q", mQ);
		ChangeChatStateParam.put("id",mUserID);
		ChangeChatStateParam.put("FreeUserID",mTargetUserID);
		JSONObject ChangeChatStateJson = Utility.getAPIResult(mContext,ChangeChatStateParam);
		JSONArray data = null;

		try {
			data = ChangeChatStateJson.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace(); 
			data = new JSONArray();
		}catch(NullPointerException e){
			data = new JSONArray();
		}
		String BeforeChangeTargetUserID = mTargetUserID;
			
	    // An API failure or a missing "data" array leaves data empty, so no rows are rewritten and
	    // false is returned.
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
			    // String.split always returns at least one element, so sForUserID holds at least
			    // ",?" and dropping the leading comma leaves it non-empty. For BeforeUserID "a,b"
			    // this gives "?,?".
			    sForUserID = sForUserID.substring(1);

			    // sParamの組み立て
			    String sParam = "(TargetUserID IN(" + sForUserID + ") AND UserID =?) AND Del=?";
			    // TargetUserIDが変更前ユーザIDのいずれかでUserIDが対象ユーザIDの行を更新
			    mDB.update("chatlog", values, sParam, aWhereParam);

			    //変更前ユーザIDのデータを変更後のユーザIDに入れ替え
			    ContentValues values1 = new ContentValues();
			    values1.put("UserID", sAfterUserID);
			    // sChangeParamの組み立て
			    String sChangeParam = "(UserID IN(" + sForUserID + ") AND TargetUserID =?) AND Del=?";
			    // UserIDが変更前ユーザIDのいずれかでTargetUserIDが対象ユーザIDの行を更新
			    mDB.update("chatlog", values1, sChangeParam, aWhereParam);
			    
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

				// Every matched row has TargetUserID equal to sAfterUserID, so mTargetUserID
				// becomes sAfterUserID if any row matches. With no rows it keeps its current
				// value.
				for(boolean isEof = SelectChangeChatData.moveToFirst(); isEof; isEof = SelectChangeChatData.moveToNext()){
					mTargetUserID = SelectChangeChatData.getString(0);
				}
				SelectChangeChatData.close();
				
				Logger.d(Tag, "mTargetUserID_tani:" + mTargetUserID);
				Logger.d(Tag, "BeforeChangeTargetUserID_tani:" + BeforeChangeTargetUserID);
			    
				// result is true only when mTargetUserID differs from its value on entry. If no
				// rows matched, it is still switched to sAfterUserID below, but result stays
				// false.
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

		String targetuserid = TargetUserID;
    	HashMap<String,String> ChangeChatStateParam = new HashMap<String,String>();
		ChangeChatStateParam.put("filename", "api_gateway");
		ChangeChatStateParam.put("mode", "GetChangeChatState");
		ChangeChatStateParam.put("Q", mQ);
		ChangeChatStateParam.put("id",mUserID);
		ChangeChatStateParam.put("FreeUserID",targetuserid);
		JSONObject ChangeChatStateJson = Utility.getAPIResult(mContext,ChangeChatStateParam);
		JSONArray data = null;

		try {
			data = ChangeChatStateJson.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace(); 
			data = new JSONArray();
		}catch(NullPointerException e){
			data = new JSONArray();
		}

	    // Same chatlog rewrite as IsChangeChatState, but mTargetUserID is not touched. Only the
	    // returned ID reflects the change.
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
			    sForUserID = sForUserID.substring(1);

			    // sParamの組み立て
			    String sParam = "(TargetUserID IN(" + sForUserID + ") AND UserID =?) AND Del=?";
			    // TargetUserIDが変更前ユーザIDのいずれかでUserIDが対象ユーザIDの行を更新
			    mDB.update("chatlog", values, sParam, aWhereParam);

			    //変更前ユーザIDのデータを変更後のユーザIDに入れ替え
			    ContentValues values1 = new ContentValues();
			    values1.put("UserID", sAfterUserID);
			    // sChangeParamの組み立て
			    String sChangeParam = "(UserID IN(" + sForUserID + ") AND TargetUserID =?) AND Del=?";
			    // UserIDが変更前ユーザIDのいずれかでTargetUserIDが対象ユーザIDの行を更新
			    mDB.update("chatlog", values1, sChangeParam, aWhereParam);
			    
			    Logger.d(Tag, "sParam:" + sParam);
			    Logger.d(Tag, "sChangeParam:" + sChangeParam);
			    Logger.d(Tag, "sAfterUserID:" + sAfterUserID);
			 	Cursor SelectChangeChatData = mDB.query(
						"chatlog", new String[] {"TargetUserID"},
						"(TargetUserID=? AND UserID=?) AND Del=?",
						new String[] {sAfterUserID,mUserID,"0"},null, null,
						"Status DESC, Date ASC, DeviceChatID ASC");

				// The parameter is overwritten only when a matching row exists. Otherwise the ID
				// passed in is returned unchanged.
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
    public void reload(){
        Intent intent = getIntent();
        // Disabling transitions around finish and restart makes the reload look in place. The same
        // intent is reused, so its extras are kept.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }    

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    public void PermissionCallback(int result) {
        if(result == 1){
            // Result 1 closes the screen.
            finish();
        }
    }

	class ChatMaxLengthFilter implements InputFilter{

		private int nMaxLength = 0;

		public ChatMaxLengthFilter(int nMax){
			super();
			nMaxLength = nMax;
		}

		// SJISのバイト数が上限を超える入力を拒否する
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			int nInputByte = 0;

			try {
				String sDestStr = dest.toString();
				// Measures the text as it would be after the edit, in Shift_JIS bytes. Half-width
				// characters count 1 and full-width count 2, so with a limit of 10, "abc" plus
				// four kana is 11 and is rejected.
				nInputByte = (sDestStr.substring(0,dstart)+source+sDestStr.substring(dend)).getBytes("SJIS").length;
			} catch (Exception e){

			}
			CharSequence Ret = null;

			// Returning "" rejects the whole insertion. Returning null keeps the input as typed.
			if (nMaxLength < nInputByte) {
				Ret = "";
			}
			return  Ret;
		}

	}
}
