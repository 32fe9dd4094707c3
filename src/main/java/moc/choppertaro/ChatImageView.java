/*
 * Shows one chat image by loading a server page into a WebView, under a header with the partner's
 * name, a back button and, for images the user did not send, a report button. onCreate reads the
 * chat and user identifiers from the launching intent and builds the page address; onStart styles
 * the header and buttons and starts the load. Skin images come from files under external storage,
 * and colours from default shared preferences are the fallback. A spinner dialog covers the load,
 * and the report button returns RESULT_OK with a "report" flag.
 */
package moc.choppertaro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import moc.choppertaro.sdk.SDKManager;
import moc.choppertaro.util.Logger;

public class ChatImageView extends Activity {
    /**
     * Page name given to SDKManager.showPage when the activity is created.
     */
    public final static String PAGE_NAME = "apl_chat_image";
    /* 読み込み中ダイアログのID */
    static final int CUSTOM_DIALOG = 1;
    /* ログタグ */
    static final String TAG = "ChatImageView";

    /**
     * Root of external storage; each skin image path is this plus the storage_path string plus a
     * fixed file name.
     */
    private File mEexternalPath;
    private String mChatID = "";
    private String mServerFilePath;
    private String mTargetUserName = "";
    private String mUserID = "";
    private String mUserQ = "";
    /**
     * True when the image is the user's own, which hides the report button; it stays true when the
     * isMyImage extra is absent.
     */
    private Boolean mMyImage = true;

    /* OBject */
    public recieverBridge recieverBridge;
    public Object WebSocketFactory;
    /* View */
    private Button  mBtnBack;
    private Button  mBtnReport;
    private WebView mWebImageView;

    /* 個人設定 */
    private SharedPreferences mPreference;
    /* SDK Manager */
    private SDKManager mSDKManager;

    /* コンストラクタ */
    public ChatImageView() {
        // A static lookup, so it can run in the constructor before the activity is attached.
        mEexternalPath = Environment.getExternalStorageDirectory();
    }

    /**
     * 以下、オーバーライド。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_image_view);

        mPreference          = PreferenceManager.getDefaultSharedPreferences(this);
        // ファイルサーバへの接続情報の取得
        mServerFilePath = "https://" + getString(R.string.domain, "") + "/p/apl_chat_view_image.asp";

        Intent intent = getIntent();
        mChatID = intent.getStringExtra("targetChatID");
        mTargetUserName = intent.getStringExtra("targetName");
        mUserID      = intent.getStringExtra("userID");
        mUserQ       = intent.getStringExtra("userQ");
        mMyImage     = intent.getBooleanExtra("isMyImage",true);

        Logger.d(TAG, mChatID);

        // Created here and used again in onResume, which always follows onCreate, so the field is
        // set by then.
        mSDKManager = new SDKManager(this);

        mSDKManager.showPage(PAGE_NAME);

    }

    /**
     * Runs on every start, including after onRestart, so each time the activity comes back into
     * view the header, buttons and WebView are restyled and the page is reloaded.
     */
    @Override
    public void onStart() {
        // ヘッダー部分の設定
        LinearLayout LinerHeader;
        LinerHeader = (LinearLayout)findViewById(R.id.chat_image_LinerHeader);
        // Any failure to read or decode the header skin, such as a missing file, falls through to
        // a plain colour from preferences, white by default.
        try{
            BitmapDrawable BDHeader =
                new BitmapDrawable(chatAdater.decodeAndClose(new FileInputStream(
                        new File(mEexternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Background_Header"))));
            // Tiling in both directions lets a small image fill the whole header.
            BDHeader.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            LinerHeader.setBackgroundDrawable(BDHeader);
        }catch(Exception e){
            LinerHeader.setBackgroundColor(
                Color.parseColor(mPreference.getString("Color_Background_Header",     "#FFFFFF")));
        }

        // ヘッダー部分の設定
        TextView headerText;
        headerText = (TextView)findViewById(R.id.chat_image_header);
        headerText.setText(mTargetUserName);
        headerText.setTextColor(
            Color.parseColor(mPreference.getString("Color_Font_Header",           "#000000")));

        // デフォルトの表示領域を取得
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

        // Buttons are 40 dp high and at most half the screen width minus that height; e.g. 720 px
        // wide at density 2.0 gives btnHeight 80 and btnMaxWidth 280.
        int dispWidth =   displayMetrics.widthPixels;
        int btnHeight = (int)(40 * displayMetrics.density);
        int btnMaxWidth = (dispWidth/2)-btnHeight;

        // 戻るボタン
        mBtnBack = (Button)findViewById(R.id.back_chat_btn);
        try{
            Bitmap bmap = chatAdater.decodeAndClose(new FileInputStream(
                       new File(mEexternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Back_Viewer")));

            mBtnBack.setBackgroundDrawable(new BitmapDrawable(getResources(), bmap));

            // Keeps the image's aspect ratio at the fixed height, multiplying before dividing to
            // keep integer precision: a 200x50 image gives 80*200/50 = 320, which the next check
            // caps to 280.
            int btnWidth = (btnHeight*bmap.getWidth())/bmap.getHeight();
            if(btnWidth > btnMaxWidth){
                btnWidth = btnMaxWidth;
            }

            mBtnBack.setLayoutParams(new LinearLayout.LayoutParams(
                btnWidth, btnHeight));
            mBtnBack.setText("");
            mBtnBack.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);

            // The parent must be a LinearLayout; if the cast fails, the catch below replaces the
            // image with the text fallback.
            LinearLayout btnParentLayout = (LinearLayout)mBtnBack.getParent();
            btnParentLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);

        }catch(Exception e){
            // Fallback drops any image already applied and shows the return label in the header
            // font colour over the footer background colour.
            mBtnBack.setBackgroundDrawable(null);
            mBtnBack.setText(getString(R.string.chat_image_view_btn_return));
            mBtnBack.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));
            mBtnBack.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Footer", "#FFFFFF")));
        }

        // Back only closes this screen and sets no result, so the caller receives RESULT_CANCELED.
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // 報告ボタン
        mBtnReport = (Button)findViewById(R.id.report_chat_btn);
        // Report is offered only for images the user did not send.
        if(!mMyImage){
            try{
                Bitmap bmap = chatAdater.decodeAndClose(new FileInputStream(
                            new File(mEexternalPath.getAbsolutePath()+getString(R.string.storage_path)+"Btn_Report")));
                mBtnReport.setBackgroundDrawable(new BitmapDrawable(getResources(), bmap));
                mBtnReport.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);

                int btnWidth = (btnHeight*bmap.getWidth())/bmap.getHeight();
                if(btnWidth > btnMaxWidth){
                    btnWidth = btnMaxWidth;
                }
                LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                    btnWidth, btnHeight);
                // A left margin of one button height, e.g. 80 px in the example above.
                llParam.setMargins(btnHeight, 0, 0, 0);

                mBtnReport.setLayoutParams(llParam);
            }catch(Exception e){
                mBtnReport.setBackgroundDrawable(null);
                mBtnReport.setText(getString(R.string.chat_image_view_btn_report));
                mBtnReport.setTextColor(Color.parseColor(mPreference.getString("Color_Font_Header", "#000000")));
                mBtnReport.setBackgroundColor(Color.parseColor(mPreference.getString("Color_Background_Footer", "#FFFFFF")));
            }

            mBtnReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The caller learns that this image should be reported by reading the boolean
                    // "report" extra from the result intent.
                    Intent intent = new Intent();
                    intent.putExtra("report",true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }else{
            // GONE rather than INVISIBLE, so the button takes no space in the header.
            mBtnReport.setVisibility(View.GONE);
        }

        // 画像表示Viewer
        mWebImageView = (WebView)findViewById(R.id.chat_img_view);
        // The spinner appears when a page starts and goes away when it finishes; both calls
        // swallow exceptions, because dismissDialog throws when no dialog with that id was shown.
        mWebImageView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView


                view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                try{
                    ChatImageView.this.showDialog(CUSTOM_DIALOG);
                }catch(Exception e){}

                Logger.d(TAG, "start load webview");
            }

            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);

                try{
                    ChatImageView.this.dismissDialog(CUSTOM_DIALOG);
                }catch(Exception e){}

                Logger.d(TAG, "end load webview");
            }
        });

        // The page address is the https path built in onCreate plus the chat, user and Q values
        // from the intent, appended as given; a null extra becomes the text "null".
        String displayURL = mServerFilePath +
            "?chatID=" + mChatID +
            "&id=" + mUserID +
            "&Q=" + mUserQ;

        Logger.d(TAG, "webview display:" + displayURL);
        mWebImageView.loadUrl(displayURL);
        mWebImageView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebImageView.setHorizontalScrollbarOverlay(true);
        // Overview mode with a wide viewport opens the page zoomed out to screen width, zoom
        // controls let the user enlarge the image, and no cache means every visit fetches the
        // image again.
        mWebImageView.getSettings().setLoadWithOverviewMode(true);
        mWebImageView.getSettings().setUseWideViewPort(true);
        mWebImageView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebImageView.getSettings().setSupportZoom(true);
        mWebImageView.getSettings().setBuiltInZoomControls(true);
        mWebImageView.setVerticalScrollbarOverlay(true);
        // Black behind the page keeps the area around the image dark.
        mWebImageView.setBackgroundColor(Color.BLACK);

        LinearLayout wvParentLayout = (LinearLayout)mWebImageView.getParent();
        wvParentLayout.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);

        // super.onStart must run or Android throws SuperNotCalledException; calling it last is
        // allowed.
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }
    @Override
    public void onPause() {
        // 読み込み中ダイアログを閉じる
        try{
            // Closes the spinner if the user leaves mid-load; if it was never shown, the exception
            // is ignored.
            ChatImageView.this.dismissDialog(CUSTOM_DIALOG);
        }catch(Exception e){}

        Logger.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reports each resume to the SDK manager under this screen's log tag.
        mSDKManager.onResume(TAG);

    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }
    /**
     * ダイアログ作成。
     */
    @Override
    protected Dialog onCreateDialog(int id){
        // super returns null for ids it does not handle, so any id other than CUSTOM_DIALOG yields
        // null.
        Dialog dialog = super.onCreateDialog(id);
        switch(id){
            case CUSTOM_DIALOG:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setIndeterminate(true);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancelable, so the back key hides the spinner without stopping the page load.
                pDialog.setCancelable(true);
                dialog = pDialog;
                break;
        }
        return dialog;
    }

    }
