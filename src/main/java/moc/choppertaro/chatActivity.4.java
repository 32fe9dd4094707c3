package moc.choppertaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import classes.chat.chatScrollView;
import moc.choppertaro.util.Callback;
import moc.choppertaro.util.Logger;

/**
 * Chat screen. showDialog drives the send confirmation and the point-balance checks that can come
 * before a message is sent.
 */
public class chatActivity extends Activity implements Callback,ActivityCompat.OnRequestPermissionsResultCallback, PermissionRequest.PermissionCallbacks {
    /**
     * Static, so it is shared by every instance. After a loop send it is left false for all of
     * them.
     */
    static boolean mDispAlertFlg = true;
    private String Tag = "chatAcitivity";
    protected Context mContext;
    protected SharedPreferences mPreference;
    private EditText mEditText;
    private SharedPreferences.Editor mPreferenceEditor;
    private String mPageForHTML;
    private SQLiteDatabase mDB;
    private Cursor mCursor;
    public  chatScrollView mLogList;
    protected String mQ;
    protected  String mUserID;
    protected String mTargetUserID;
    private int mMode = 0;
    private int targetSex = 0;
    /**
     * Mirrors the "don't show again" checkbox. Both dialog buttons reset it to true, so each
     * dialog starts from true unless its default sets it false.
     */
    private boolean isCheckedConfirmCheckbox = true;
    public IChatReceiverService chatReceiverServiceIf;
    AlertDialog adi = null;

    //ループ送信用の送信先ユーザIDリスト
    protected String[] aTargetUserID;

    Handler mUpdateHandler = new Handler();

    /**
     * Shows the bitmap at half the display size. Any touch inside the dialog, or outside it,
     * closes it.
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
        // Older API levels read the size through the deprecated getters. Newer ones fill a Point
        // instead.
        if ( Build.VERSION.SDK_INT <= 11 ) {
            /** APIレベル11以前の処理 **/
            DisplayWidth = DeviceDisplay.getWidth();
            DisplayHeight = DeviceDisplay.getHeight();
        } else {
            /** APIレベル12以降の処理 **/
            Point size = new Point();
            DeviceDisplay.getSize(size);
            DisplayWidth = size.x;
            DisplayHeight = size.y;
        }

        ProfImageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature must run before setContentView, or the window throws.
        ProfImageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ProfImageDialog.setContentView(iv);
        // Set after the content view. For example, a 1080x1920 display gives a 540x960 dialog.
        ProfImageDialog.getWindow().setLayout( (DisplayWidth / 2), (DisplayHeight / 2) );

        //ダイアログ外をタッチした時にダイアログのキャンセルを行う
        ProfImageDialog.setCanceledOnTouchOutside(true);
        //表示
        ProfImageDialog.show();
    }

    /**
     * Builds a yes/no dialog for a message. Yes may open another screen, chain a second dialog,
     * delete the unsent row and go to the settle menu, or send. The send arguments are passed
     * through unchanged to any chained dialog.
     */
    private void showDialog(final String DialogMsg, final String DialogOffType, final String SendMsg, final int DeviceChatID, final int ServerChatID, final boolean forced) {
        Logger.d(Tag, "showDialog");

        AlertDialog.Builder ad = new AlertDialog.Builder(mContext)
        .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // When this returns true, no sending happens and the latest-user page opens
                // instead.
                if(chatActivity.this.IsChangeChatState()){
                    Intent intent = new Intent(getBaseContext(), App.class);
                    intent.putExtra("pageTarget", "apl_latestuser");
                    // Gives, for example, ["id=U1","Q=abc"] with the values placed in as they are.
                    intent.putExtra("urlParam", "[\"id=" + mUserID + "\",\"Q=" + mQ + "\"]");
                    startActivity(intent);
                }else {
                    // カキコミポイント残存確認ロジック
                    Logger.d(Tag, "KakinPoint:"+mPreference.getInt("KakinPoint", 0));
                    Logger.d(Tag, "isShowKakinStringDialog:"+ (DialogOffType.equals("isShowKakinStringDialog")));
                    Logger.d(Tag, "settings_alert_point:"+ mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)));
                    Logger.d(Tag, "KakinMode:"+ mPreference.getInt("KakinMode", 0));
                    // With a zero balance, the next three branches are skipped. Only 713-715 or
                    // sending remain possible.
                    int point = mPreference.getInt("KakinPoint", 0);
                    String msg = mPreference.getString("KakinMsg", "");

                    // ランダム書き込み機能が有効時はそのポイントを見る
                    if(mMode == 1){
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
                    }else if((point != 0)
                            && (DialogMsg.equals(getString(R.string.chat_confirm_708)))
                            && (mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)) == 1)){
                        // A chained dialog carries the same send arguments, so the send waits for
                        // that dialog's yes. Order matters: the isShowKakinStringDialog branch
                        // above is tested first.
                        Logger.d(Tag, "708 OK");
                        showDialog(msg, "Kakin", SendMsg, DeviceChatID, ServerChatID, forced);
                    }else if((point != 0) && (DialogMsg.equals(getString(R.string.chat_confirm_709)))){
                        // The unsent row is removed before leaving for the settle menu. A caller
                        // that set mPageForHTML gets the target back as a result; otherwise App is
                        // started.
                        Logger.d(Tag, "709 OK");
                        // メッセージを送信できなかったログを削除する
                        if (DeviceChatID > 0) {
                            // Only positive IDs refer to a local row, so zero or below deletes
                            // nothing.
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
                        chatActivity.this.finish();
                    }else if((DialogMsg.equals(getString(R.string.chat_confirm_713)))
                            || (DialogMsg.equals(getString(R.string.chat_confirm_714)))
                            || (DialogMsg.equals(getString(R.string.chat_confirm_715)))){
                        // Same as 709, but no balance check is made, and loop mode (mMode 2)
                        // always starts App instead of returning a result.
                        Logger.d(Tag, "713~715 OK");
                        // メッセージを送信できなかったログを削除する
                        if (DeviceChatID > 0) {
                            mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
                        }
                        // ポイント購入分岐
                        if (mPageForHTML != null && mMode != 2) {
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
                            // The checkbox means "don't show again". For the balance dialog,
                            // checked stores 0 into the int setting. Other dialogs store the
                            // inverse as a boolean under their own key.
                            if(DialogOffType.equals("isShowKakinDialog")){
                                // 残高確認ダイアログ(書き込み回しか選択してない時)

                                Logger.d(Tag, "udpate-->showalert:"+(isCheckedConfirmCheckbox ? 0 : 1));
                                mPreferenceEditor.putInt("settings_alert_point", isCheckedConfirmCheckbox ? 0 : 1);
                            }else{
                                mPreferenceEditor.putBoolean(DialogOffType, !isCheckedConfirmCheckbox);
                            }
                            // Committed synchronously, so the settings_alert_point read just below
                            // sees the value written here.
                            mPreferenceEditor.commit();
                            
                            // 書き込み回しか選択してない時の「残高ないよ」ダイアログの出現判定で特殊なことしてる
                            if ((mPreference.getInt("KakinMode", 0) == 1 
                                    || mPreference.getInt("KakinMode", 0) == 3 
                                    ) && mPreference.getInt("settings_alert_point", getResources().getInteger(R.integer.default_value_by_point_exception)) == 1 
                                        && DialogMsg.equals(mPreference.getString("KakinStringMsg", ""))) 
                            {
                                // In this case forced is always false, whatever was passed in.
                                if (mMode == 2) {
                                    // ループ送信
                                    int n = aTargetUserID.length;
                                    for (int i = 0; i < n; i++) {
                                        chatReceiverServiceIf.send(aTargetUserID[i], SendMsg, false, DeviceChatID, ServerChatID, targetSex, mMode);
                                        try {
                                            // The pause runs inside the click handler. For
                                            // example, 20 recipients add about 2 seconds before it
                                            // returns.
                                            Thread.sleep(100);  // 1/10 sleep
                                        } catch (InterruptedException e) {
                                            // An interrupt is only logged, and the loop goes on to
                                            // the next recipient.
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
                                if (mMode == 2) {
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
                            // Mode 1 keeps the typed text. Other modes clear it once every send
                            // call has returned.
                            if(mMode != 1) {
                                mEditText.getText().clear();
                            }
                        }catch (RemoteException e){
                            // The preference written above stays committed, and the text is not
                            // cleared.
                            Toast.makeText(getApplicationContext(), R.string.msg_error, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                    // Reset whichever branch ran, so the next dialog starts from the default.
                    isCheckedConfirmCheckbox = true;
                }
            }
        }).setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Logger.d(Tag, "Cancel click Of DeviceChatID=" + DeviceChatID);
                // Only single sends (mode 0) drop the pending row on cancel. Other modes keep it.
                if (DeviceChatID > 0 && mMode == 0) {
                    mDB.delete("chatlog", "DeviceChatID=?", new String[]{new Integer(DeviceChatID).toString()});
                    // The worker thread only posts back. Requery and scrolling run on the
                    // handler's thread.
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

        // The checkbox row is added only for dialogs whose type names a preference to switch off.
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
                    // The field is only updated on click, so it keeps the default until the user
                    // taps the box.
                    isCheckedConfirmCheckbox = checkBox.isChecked();
                }
            });
            DialogLayout.addView(CheckBox1);
            DialogLayout.addView(TextView1);

            ad.setView(DialogLayout);
        }
        Logger.d(Tag, "ad.show()");
        // Holds the most recently created dialog.
        adi = ad.create();
        adi.show();
    }

}
