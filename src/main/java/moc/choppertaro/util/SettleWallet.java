/*
 * Wraps the Google Play in-app billing service for one application context, and keeps the app's
 * server and a local subscription table in step with what Play reports. BindBillingService must
 * connect first, because every method that calls mBillingService needs the bound interface. A
 * purchase runs through getBuyIntent, then checkResponsePurchase, then updatePalSettleLog, and
 * consumeAsync follows when the server answer allows it. Failed server updates are retried on a
 * timer. CheckSubscription compares Play's owned subscriptions with the settlelog rows in mDB and
 * sends new, renewing and cancelled ones to the server. The shared state is the bound service, the
 * key used for signature checks, the item type remembered from the last buy intent, and the open
 * database.
 */
package moc.choppertaro.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import moc.choppertaro.R;
import moc.choppertaro.SettleOpenHelper;
import moc.choppertaro.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SettleWallet {
    // Debug tag, for logging
    private static final String TAG = "SettleWallet";
	
    /**********************************************
       購入結果関連
    ***********************************************/
	// 購入結果
    // 成功
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // ユーザによるキャンセル
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    // 課金不可
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // SKU商品なし
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    // 開発者エラー（不明なSKU、apiバージョン間違い）
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR  = 5;
    // プラットフォームエラー
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    // 購入済
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    // 未購入
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED    = 8;
    
    // 購入結果(API)
    public static final int RESPONSE_PAL_API_RESULT_OK = 0;      // API呼び出し成功、処理なし
    /**
     * updatePalSettleLog returns this value when the server's Result field is false, whether or
     * not a consume is started afterwards.
     */
    public static final int RESPONSE_PAL_API_SETTLE_OK = 1;      // API呼び出し成功、消費処理
    /**
     * Returned for a non-200 status, a network exception, an unreadable body or a missing JSON
     * field. checkResponsePurchase reacts to it by scheduling the timed retry.
     */
    public static final int RESPONSE_PAL_API_ERROR = 2;          // APIエラー
    
    // 購入状態
    // 購入済
    public static final int PURCHASE_STATE_ACTIVE = 0;
    // 取消済
    public static final int PURCHASE_STATE_CANCEL = 1;
    
    /**********************************************
       response関連
    ***********************************************/
    // application control 
    public static final String RESPONSE_CODE = "RESPONSE_CODE";                                // return code
    /**
     * Keys under which the billing service places values in the Bundles it returns and in the
     * buy-result Intent; the methods below read several of them.
     */
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";                 // get itemlist
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";                             // buy intent
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";           // purchase json array
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";              // signature
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";          // get item id list
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"; // get purchase data
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";    // signature
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";          // token
    public static final String RESPONSE_STATE_CHANGED = "PURCHASE_STATE_CHANGED";              // 状態変更
    
    /**********************************************
    　商品種別
    ***********************************************/
    public static final String ITEM_TYPE_INAPP = "inapp";   // アプリ内商品
    /**
     * getBuyIntent and BindBillingService pick this type only when producttype is 1; any other
     * value selects ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_SUBS = "subs";     // サブスクリプション商品
   
    /**
     * Because this is false, checkResponsePurchase sends the server update at once instead of
     * taking the branch that returns the error code directly.
     */
    private static final Boolean mRetryFlg = false;                   // 更新リトライするかどうか
    /**
     * 300000 ms is five minutes, used as both the first delay and the period of the retry timer.
     */
    private static final int UPDATE_SETTLE_LOG_RETRY_TIME = 300000;   // ログ更新リトライ
    /**
     * With 3, a purchase that keeps failing is retried at 5, 10 and 15 minutes, and the timer is
     * cancelled after the third failure.
     */
    private static final int UPDATE_SETTLE_LOG_RETRY_MAX_COUNT = 3;   // ログ更新リトライ最大回数
    /**
     * Holds the application context, not the caller's, so binding and database use outlive any
     * single activity.
     */
    private Context mContext;
    
    /**
     * UserID and UserQ hold the last values passed to CheckSubscription.
     */
    private String UserID;
    private String UserQ;
    
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or
     * UnbindBillingService; every billing call below dereferences it.
     */
    private IInAppBillingService mBillingService;
    /**
     * Kept so that UnbindBillingService can hand the same connection instance back to
     * unbindService.
     */
    private ServiceConnection mBillinServiceConnection;
    /**
     * Passed to Security.verifyPurchase by checkResponsePurchase and both query methods, so it has
     * to be set before any of them runs.
     */
    private String mBase64Key = null;
    /**
     * Only used when checkResponsePurchase builds a purchase from an Intent that carries no
     * purchase data.
     */
    private int mSettleLogId = 0;
    private String mSettleProductId = "";
    /**
     * Set by getBuyIntent to "inapp" or "subs", and used by checkResponsePurchase as the item type
     * of the Purchase it builds.
     */
    private String mPurchaseItemType = "";
    /**
     * Only stored and returned here; no billing step reads it.
     */
    private int mSettleMoney = 0;
    
    /**
     * Every outputDebugLog call in this class passes this flag, so those messages are written only
     * if it is changed to true. Logger.d calls do not go through it.
     */
    public final Boolean mOutputLogFlg = false;
    
    /**
     * Construction opens one writable database. That handle serves every settlelog insert, update,
     * delete and query below.
     */
    public SettleWallet(Context context)  {
    	mContext = context.getApplicationContext();
    	mDB = new SettleOpenHelper(mContext).getWritableDatabase();
    }
    
    /**
     * setSettleLogId.
     * 
     * @param setId
     *        購入ログID
     */
    public void setSettleLogId(int setId) {
    	mSettleLogId = setId;
    }
    
    /**
     * getSettleLogId.
     */
    public int getSettleLogId() {
    	return mSettleLogId;
    }
    
    /**
     * setProductId.
     * 
     * @param productId
     *        購入プロダクトID
     */
    public void setSettleProductId(String productId) {
    	mSettleProductId = productId;
    }
    
    /**
     * getProductId.
     */
    public String getSettleProductId() {
    	return mSettleProductId;
    }
    
    /**
     * setBase64EncodedKey.
     * 
     * @param key
     *        ライセンスキー
     */
    public void setBase64EncodedKey(String key) {
    	mBase64Key = key;
    	
    	outputDebugLog(mOutputLogFlg, TAG, "-billing " + "setBase64EncodedKey");
    }
    
    /**
     * getSettleMoney.
     */
    public int getSettleMoney() {
    	return mSettleMoney;
    }
    
    /**
     * setSettleMoney.
     */
    public void setSettleMoney(int mSettleMoney) {
        this.mSettleMoney = mSettleMoney;
    }
    
    /**
     * BillingService接続処理呼び出しリスナ
     *
     *
     */
    public interface OnBindServiceFinishedListener {
        // BillingService接続処理終了時に呼び出される
        //
        void onBindServiceFinished(Boolean bResult);
    }
    
    /**
     * BillingService接続処理
     * 
     * @param listener
     *        処理終了後に呼び出されるリスナ
     */
    public void BindBillingService(final OnBindServiceFinishedListener listener, int producttype) {
    	
    	// 接続するサービス設定
        mBillinServiceConnection = new ServiceConnection() {
            // Runs when bindService succeeds. Only then is mBillingService usable, and the support
            // check against API version 3 is made for the requested product type.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // 接続完了時処理
            	mBillingService = IInAppBillingService.Stub.asInterface(service);
            	
            	outputDebugLog(mOutputLogFlg, "ServiceConnection", "-billing " + 
            			"mBillingService onConnect:" + String.valueOf(mBillingService));
            	
            	try {
	            	// Google Play とアプリ内会計APIのバージョンを提供しているかを確認
            		int response = 1;
            		
            		// producttype 1 checks subscription support; any other value checks support
            		// for in-app items.
            		if (producttype == 1) {
            			response = mBillingService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_SUBS);
            		}else {
            			response = mBillingService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
            		}
            		
	    	        // Setup counts as complete only for response 0. For example, 3 (billing
	    	        // unavailable) makes the listener receive false.
	    	        Boolean IsCompleteSetUp = true;
	                if (response != BILLING_RESPONSE_RESULT_OK) {
	                	IsCompleteSetUp = false;
	                }
            	    
            	    // 初期化完了通知
	                if (listener != null) {
	                    // The listener hears the outcome from here, some time after
	                    // BindBillingService has already returned.
	                    listener.onBindServiceFinished(IsCompleteSetUp);
	                }
            	} catch (RemoteException e) {
            		// A remote failure during the support check still notifies the listener, with
            		// false.
            		e.printStackTrace();
            		if (listener != null) {
	                    listener.onBindServiceFinished(false);
	                }
            	}
            	
            }
    		
    		// Play dropped the connection. The interface is cleared and comes back only through
    		// another onServiceConnected.
    		@Override
    		public void onServiceDisconnected(ComponentName name) {
    			// サービス接続解除時
    			mBillingService = null;
    			
    			outputDebugLog(mOutputLogFlg, "ServiceConnection", "-billing " + 
    				"mBillingService onDisconnect:" + String.valueOf(mBillingService));
    		}
    	};
    	
    	// Billing Action を実行する Service 指定
    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    	// Restricting the intent to the Play Store package makes it explicit, which Android
    	// requires before it will bind a service by action.
    	serviceIntent.setPackage("com.android.vending");
    	
    	// Google Play のサービス検索実行
    	List<ResolveInfo> ResolveInfos = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
    	
        // 端末にinapp対応ライブラリがインストールされているかを確認する
        if (ResolveInfos != null && !ResolveInfos.isEmpty()) {
            // Binding is asynchronous. A true return here does not mean connected; the result
            // arrives through onServiceConnected.
            mContext.bindService(serviceIntent, mBillinServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            if (listener != null) {
                // No matching service is installed, so the listener is told false at once, inside
                // this call.
                listener.onBindServiceFinished(false);
           }
        }
    	
    }
    
    /**
     * BillingService接続解除処理
     * 
     */
    public void UnbindBillingService() {
    	
    	// unbindService throws IllegalArgumentException for a connection that is not bound; the
    	// catch keeps a second unbind from crashing.
    	try {
    		if (mContext != null && mBillinServiceConnection != null) {
		    	mContext.unbindService(mBillinServiceConnection);
		    	
		    	outputDebugLog(mOutputLogFlg, TAG, "-billing " + "unbind");
    		}
	    	// Both references are dropped even when no unbind ran, so BindBillingService has to
	    	// run again before further billing calls.
	    	mBillinServiceConnection = null;
	    	mBillingService = null;
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * アイテム購入インテントの取得
     *
     * @param productId アイテム商品ID
     * @return PendingIntent 決済画面表示用
     */
    public PendingIntent getBuyIntent(String productId, String payload, int producttype) {
    	// Stays null if the remote call fails, so callers have to handle a null result.
    	PendingIntent pendingIntent = null;

    	String sItemType = ITEM_TYPE_INAPP;
    	// Same producttype rule as in BindBillingService: 1 means subscription, anything else
    	// means in-app item.
    	if (producttype == 1) {
        	sItemType = ITEM_TYPE_SUBS;
        }
        
        try {
        	// Asks Play for a purchase flow under API version 3. The payload string is stored by
        	// Play with the purchase and comes back as its developer payload.
        	Bundle buyIntentBundle = mBillingService.getBuyIntent(3, mContext.getPackageName(),
        			productId, sItemType, payload);
        	// Remembered so that checkResponsePurchase can tag the resulting Purchase with the
        	// same type.
        	mPurchaseItemType = sItemType;
        	
    		outputDebugLog(mOutputLogFlg, TAG, "-billing " + "buyIntent:" + buyIntentBundle.toString());
    		
        	// The PendingIntent starts Play's purchase screen; its result Intent is what
        	// checkResponsePurchase expects as its data argument.
        	pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        	outputDebugLog(mOutputLogFlg, TAG, "-billing " + "pendingIntent:" + String.valueOf(pendingIntent));
        } catch (RemoteException e) {
        	outputDebugLog(mOutputLogFlg, TAG, "-billing " + "getBuyIntent error");

        	e.printStackTrace();
        	
        }
        
        return pendingIntent;
    }
    
    /**
     * 購入結果の確認
     *
     * @param data     購入インテント応答
     * @param userQ    エンコードされたユーザID、クエリ用
     * @param userId   ユーザID
     * @return 2 エラー / それ以外 API更新結果
     */
    public int checkResponsePurchase(Intent data, String userQ, String userId) {
    	// Starts as the error code, so every early return below reports 2 unless the server update
    	// runs.
    	int resultMode = RESPONSE_PAL_API_ERROR;
    	// An Intent without RESPONSE_CODE is treated as a user cancel (1), not as success.
    	int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
    	Purchase purchase = null;
    	
    	//購入完了時
    	//Intentに含まれる購入データ(JSON)、署名を取得
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        // The purchase JSON and its signature are used only when both are present; otherwise a
        // purchase is built from the stored log and product ids.
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        List<Purchase> purchases = new  ArrayList<Purchase>();
        
        // With both extras present, the Purchase is built from the JSON, and a parse failure lands
        // in the JSONException handler.
        if (purchaseData != null && dataSignature != null) {
            
	        try {
	        	//購入データJSONをPurchaseクラスに格納
		        purchase = new Purchase(mPurchaseItemType, responseCode, purchaseData, dataSignature);
		        purchases.add(purchase);
		        outputDebugLog(mOutputLogFlg, TAG, "--billing " + "purchaseData:" + purchaseData);
		        outputDebugLog(mOutputLogFlg, TAG, "--billing " + "dataSignature:" + dataSignature);
		        
	            //署名なしのレシート情報は解析しない。
	            if (!Security.verifyPurchase(mBase64Key, purchaseData, dataSignature)) {
	            	// When the signature does not verify, the service is unbound and 2 is returned
	            	// at once. Nothing is sent to the server and no retry is scheduled.
	            	outputDebugLog(mOutputLogFlg, TAG, "--billing " + "vertify sineddata error");
	            	
	            	resultMode = RESPONSE_PAL_API_ERROR;
	            	UnbindBillingService();
	                return resultMode;
	            }
	            
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	// Unparsable purchase JSON ends the same way as a failed signature check: unbind
	        	// and return 2, with no retry.
	        	resultMode = RESPONSE_PAL_API_ERROR;
	        	UnbindBillingService();
	        	return resultMode;
	        }
        }
        else {
        	// With no purchase data, the result is recorded under mSettleLogId and
        	// mSettleProductId with Play's response code, and the service is unbound on this path.
        	purchase = new Purchase(mPurchaseItemType, mSettleLogId, mSettleProductId, responseCode);
        	UnbindBillingService();
        }
        
        // Without both user values no server call is possible, so 2 is returned and no retry is
        // scheduled.
        if (userQ == null || userQ.equals("") || userId == null || userId.equals("")) {
        	resultMode = RESPONSE_PAL_API_ERROR;
        	return resultMode;
        }
        
        // A success code whose purchase state is not active, for example state 1 (cancelled),
        // gives 2 without a server call or a retry. Any other combination reaches the server
        // below, including cancels that carry no data.
        if (responseCode == BILLING_RESPONSE_RESULT_OK && purchase.getPurchaseState() != PURCHASE_STATE_ACTIVE) {
        	resultMode = RESPONSE_PAL_API_ERROR;
        }else {
        	// 購入データをチェック
            // 通信エラーでレスポンスも無い場合があるので
            // リトライ処理を用意しておく
            if (mRetryFlg == false) {
            	// This is a blocking HTTP request, so checkResponsePurchase has to run off the
            	// main thread.
            	resultMode = updatePalSettleLog(purchase, userQ, userId);
            } else {
            	resultMode = RESPONSE_PAL_API_ERROR;
            }
            
            outputDebugLog(mOutputLogFlg, TAG, "-billing " + "update api result:" + resultMode);
            
            // The caller still receives 2 while the background retry timer starts.
            if (resultMode == RESPONSE_PAL_API_ERROR) {
            	outputDebugLog(mOutputLogFlg, TAG, "-billing " + "set update retry");
            	retryUpdatePalSettleLog(purchase, userQ, userId);
            }

        }

    	return resultMode;
        
    }
    
    /**
     * 結果をAPIに送信してエラーの場合やり直し
     * 
     * @param purchase   購入結果
     * @param userQ      暗号化ユーザーID
     * @param userId     ユーザーID
     */
    public void retryUpdatePalSettleLog(final Purchase purchase, final String userQ, final String userId) {
        // A null purchase schedules nothing.
        if (purchase != null) {
            // データがある場合に処理を行う
            Timer retryTimer = new Timer();
            // The Timer runs on its own background thread: first after five minutes, then every
            // five minutes until it is cancelled.
            retryTimer.schedule(new TimerTask(){
                // Held in the task itself, so every scheduled retry counts its attempts from zero.
                int nRetryCount = 0;     // 現在のリトライ回数
                
                @Override
                public void run() {
                    nRetryCount++;
                    outputDebugLog(mOutputLogFlg, TAG, "-billing " + "update retry start count::" + nRetryCount);
                    
                    int resultMode = RESPONSE_PAL_API_RESULT_OK;
                    
                    if (purchase != null) {
                    	resultMode = updatePalSettleLog(purchase, userQ, userId);
                    }
                    
                    // Any non-error result, 0 or 1, stops the timer. An error stops it only once
                    // the count reaches UPDATE_SETTLE_LOG_RETRY_MAX_COUNT.
                    if ( resultMode == RESPONSE_PAL_API_ERROR) {
                        // 失敗したら一応最大回数まで再試行
                        if (nRetryCount >= UPDATE_SETTLE_LOG_RETRY_MAX_COUNT) {
                            // 最大リトライ回数まで再試行してみたので、タイマー終了
                            retryTimer.cancel();
                            
                            outputDebugLog(mOutputLogFlg, TAG, "-billing " + "update retry cancel");
                        }
                    } else {
                        // 再度チェック成功したので、タイマー終了
                        retryTimer.cancel();
                        
                        outputDebugLog(mOutputLogFlg, TAG, "-billing " + "update retry cancel");
                    }
                }
            }, UPDATE_SETTLE_LOG_RETRY_TIME, UPDATE_SETTLE_LOG_RETRY_TIME);
        }
    }
    
    /**
     * 購入結果を指定URLに送信する
     * 
     * @param purchase    購入結果
     * @param userQ       暗号化ユーザーID
     * @param userId      ユーザーID
     * @return 2 通信エラー / 1 API結果失敗 / 0 成功
     */
    private int updatePalSettleLog(Purchase purchase, String userQ, String userId) {
        // Remains 0 when the request succeeds, Result is true and no parse step fails. A null
        // purchase also returns 0.
        int resultMode = 0;
    	
        if (purchase != null) {
        	Calendar cal = Calendar.getInstance();
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        	// A local-time stamp of 14 digits, used only to build the OrderId sent for renewing
        	// purchases.
        	String strDate = sdf.format(cal.getTime());
        	
        	// Uri.Builder percent-encodes each query value, so ids, tokens and signatures can be
        	// passed as they are.
        	Uri.Builder uriBuilder = new Uri.Builder();
        	uriBuilder.scheme("https");
        	uriBuilder.authority(mContext.getString(R.string.domain));
        	uriBuilder.path("/app_gateway.php");
        	uriBuilder.appendQueryParameter("filename", "api_settle_common");
        	uriBuilder.appendQueryParameter("mode", "wallet_update");
	        uriBuilder.appendQueryParameter("Q", userQ);
	        uriBuilder.appendQueryParameter("id", userId);
	        uriBuilder.appendQueryParameter("LogId", String.valueOf(purchase.getSettleLogId()));
	        uriBuilder.appendQueryParameter("ResCode", String.valueOf(purchase.getResponseCode()));
	        // A non-empty auto-renew value gets a generated OrderId of the 14 timestamp digits
	        // followed by the log id. For example, log id 17 appends "17" to the timestamp.
	        // Otherwise Play's order id is sent.
	        if (!purchase.getAutoRenewing().equals("")) {
	        	uriBuilder.appendQueryParameter("OrderId", strDate + String.valueOf(purchase.getSettleLogId()));
	        }
	        else {
	        	uriBuilder.appendQueryParameter("OrderId", purchase.getOrderId());
	        }
	        
	        uriBuilder.appendQueryParameter("ProductID", purchase.getSku());
	        uriBuilder.appendQueryParameter("Payload", purchase.getDeveloperPayload());
	        uriBuilder.appendQueryParameter("AutoRenewing", purchase.getAutoRenewing());
	        uriBuilder.appendQueryParameter("Token", purchase.getToken());
	        uriBuilder.appendQueryParameter("PackageName", purchase.getPackageName());
	        uriBuilder.appendQueryParameter("PurchaseTime", String.valueOf(purchase.getPurchaseTime()));
	        uriBuilder.appendQueryParameter("PurchaseState", String.valueOf(purchase.getPurchaseState()));
	        uriBuilder.appendQueryParameter("Signature", purchase.getSignature());
	        // The signature was checked before this point in checkResponsePurchase, and this
	        // request sends a constant 1 for ValidSignature.
	        uriBuilder.appendQueryParameter("ValidSignature", "1");
	        String uri = uriBuilder.toString();
	        
	        outputDebugLog(mOutputLogFlg, TAG, "-billing " + "upate uri : " + uri);
	        
	        String json = null;
	        HttpURLConnection connection = null;
	        
	        try {
	            URL url = new URL(uri);
	            connection = (HttpURLConnection) url.openConnection();
	            // The connect timeout is 60 seconds and the read timeout 300 seconds, so one
	            // attempt can block for several minutes.
	            connection.setRequestMethod("GET");
	            connection.setConnectTimeout(60000);
	            connection.setReadTimeout(300000);
	            connection.connect();
	            
	            int status = connection.getResponseCode();
	            // Any status other than 200 is thrown so it is handled exactly like a network
	            // failure.
	            if (status != HttpURLConnection.HTTP_OK) {
	                // 失敗
	                throw new Exception();
	            }
	            
	            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            byte[] buff = new byte[1024];
	            int length = 0;
	            
	            // Reads the whole body in 1 KB chunks until end of stream, then decodes it once.
	            while ((length = in.read(buff)) != -1) {
	                if (length > 0) {
	                    out.write(buff, 0, length);
	                }
	            }
	            
	            // Decoded with the platform default charset, which is UTF-8 on Android.
	            json = new String(out.toByteArray());
	            
	        } catch (Exception e) {
	            // ネットワークでエラー
	            resultMode = RESPONSE_PAL_API_ERROR;
	        } finally {
	            // The connection is released whether the request succeeded or not.
	            if (connection != null) {
	                connection.disconnect();
	            }
	        }
	        
	        // After a network failure json is still null here. Parsing it then fails, and the
	        // handlers below keep the result at 2.
	        try {
	            JSONObject resObject = new JSONObject(json);
	            
	            // A missing Result field throws JSONException and gives 2, so nothing is inserted
	            // or consumed.
	            boolean result = resObject.getBoolean("Result");
	            
	            // A false Result returns 1 and writes no local row, but the consume check below
	            // still runs.
	            if (!result) {
	                // 消費不可
	                resultMode = RESPONSE_PAL_API_SETTLE_OK;
	            }else {
	            	// On a true Result, a purchase with a non-empty auto-renew value gets a
	            	// settlelog row. CheckSubscription later reads that row by its payload.
	            	if (!purchase.getAutoRenewing().equals("")) {
                    	// 更新
	            		long unixtime = System.currentTimeMillis() / 1000;
                        ContentValues cv = new ContentValues();
                        cv.put("Payload", purchase.getDeveloperPayload());
                        cv.put("Product", purchase.getSku());
                        cv.put("PurchaseDate", unixtime);
                        cv.put("ProductType", purchase.getItemType());
                        // Without a server EndDate, expiry is guessed from the SKU suffix: "year"
                        // adds 31,536,000 s and anything else adds 86,400 s. For example, at
                        // unixtime 1,000,000 that gives 32,536,000 or 1,086,400.
                        if (resObject.getString("EndDate").equals("")) {
                            String str = purchase.getSku().substring(purchase.getSku().length() - 4);
                            if (str.equals("year")) {
                                cv.put("ExpireDate", 3600 * 24 * 365 + unixtime);
                            } else {
                                cv.put("ExpireDate", 3600 * 24 + unixtime);
                            }
                        } else {
                            cv.put("ExpireDate", resObject.getString("EndDate"));
                        }
                        // ExpireDate holds Unix seconds when computed here, but the server's
                        // EndDate string when one is given. CheckSubscription parses this column
                        // as a long.
                        mDB.insert("settlelog", null, cv);
                    }
	            }
	            
	            // ErrorCode 4 以外で購入成功の場合のみ消費する
	            if (resObject.getInt("ErrorCode") != 4 && purchase.getResponseCode() == BILLING_RESPONSE_RESULT_OK) {
	                // 消耗アイテムいっこ購入のみ即座に消耗
	                List<Purchase> purchases = new ArrayList<Purchase>();
	                purchases.add(purchase);
	                // The consume runs on its own thread, and the empty listener means this method
	                // returns without waiting for it.
	                consumeAsync(purchases, new OnConsumeFinishedListener(){

						@Override
						public void onConsumeFinished(List<Purchase> purchases) {
							
						}
    					
    				});
	            }
	            
	        } catch (NullPointerException e) {
	            // 消費不可、しかしそれでは永久に消費されないので復旧が開始するのを待つ
	            resultMode = RESPONSE_PAL_API_ERROR;
	            
	            outputDebugLog(mOutputLogFlg, TAG, "NullPointerException:" + e.getMessage());
	        } catch (JSONException e) {
	            // 消費不可でリトライ
	            resultMode = RESPONSE_PAL_API_ERROR;
	            
	            outputDebugLog(mOutputLogFlg, TAG, "JSONException:" + e.getMessage());
	        }
        }

        return resultMode;
    }
    
    /**
     * アイテム消費リスナ
     */
    public interface OnConsumeFinishedListener {
        // アイテム消費処理終了時に呼び出される
        // @param purchases 消費したアイテム情報
        void onConsumeFinished(List<Purchase> purchases);
    }

    /*
     * アイテムの消費（非同期）
     * @param purchases  アイテムデータ
     * @param listener
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener listener) {
        // Every purchase in the list is consumed in order on one new thread, and afterwards the
        // listener is called on the main thread.
        outputDebugLog(mOutputLogFlg, TAG, "-billing " + "consumeAsync start");
    	
    	// UI Handler
        final Handler handler = new Handler(Looper.getMainLooper());
        
        new Thread(new Runnable() {
            public void run() {
                // 消費実行
            	if (purchases != null) {
    	        	// Null entries are skipped. A failed consume is only logged and does not stop
    	        	// the rest of the list.
    	        	for (Purchase purchase : purchases) {
    	        		 if (purchase != null) {
    	        			 consume(purchase);
    	        		 }
    	        	}
            	}
                
                // 終了通知
                if (listener != null) {
                    // UI Threadへ通知
                    handler.post(new Runnable() {
                        public void run() {
                            // The listener gets the same list it was given; it is not told which
                            // consumes succeeded.
                            listener.onConsumeFinished(purchases);
                        }
                    });
                }
            }
        }).start();
    }
    
    /*
     * アイテムの消費
     * @param itemInfo  アイテムデータ
     */
    void consume(Purchase itemInfo) {
    	// 消費可能な場合、トランザクションIDで消費
    	if (itemInfo.mItemType.equals(ITEM_TYPE_INAPP) || itemInfo.mItemType.equals(ITEM_TYPE_SUBS)) {
    		
    	 	// 消費アイテムのトランザクションID
            try {
            	// A purchase with no token cannot be consumed, so it is skipped without a remote
            	// call.
            	String token = itemInfo.getToken();

            	if (token == null || token.equals("")) {
            		return;
            	}
            	
            	// A blocking remote call, which is why consume runs on the worker thread of
            	// consumeAsync. The response code is only logged.
            	int response = mBillingService.consumePurchase(3, mContext.getPackageName(), token);

            	outputDebugLog(mOutputLogFlg, TAG, "-billing " + "consume response:" + response);
            	
            } catch (RemoteException e) {
            	
            	outputDebugLog(mOutputLogFlg, TAG, "-billing " + "consume error");
            	
                e.printStackTrace();
                
            }
    	}
    }
    
    /**
     * 購入済アイテムの取得
     *
     * @return 取得結果を返す
     * @throws RemoteException
     * @throws JSONException
     */
    public List<Purchase> queryPurchases(String itemType) throws JSONException, RemoteException {
    	// Verified purchases from all pages are collected here. Null is returned instead if any
    	// page fails.
    	List<Purchase> purchaseList =  new ArrayList<Purchase>();;
    	
    	String continueToken = null;
    	boolean verified = false;
    	// Play returns owned items in pages; each loop asks for the next page with the
    	// continuation token from the previous one.
    	do {
    		
            Bundle ownedItems = mBillingService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);

            // One non-OK page discards everything collected so far and returns null.
            if (response != BILLING_RESPONSE_RESULT_OK) {
            	purchaseList = null;
            	return purchaseList;
            }
            
            // A page that lacks any of the three lists is treated as a failure and returns null.
            if (ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) &&
                    ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) &&
                    ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
            	
            	ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);

                    // A purchase whose signature does not verify against mBase64Key is left out,
                    // and no error is raised.
                    verified = Security.verifyPurchase(mBase64Key, purchaseData, signature);
                    
                    if (verified) {
                    	
                    	Purchase purchase = new Purchase(itemType, response, purchaseData, signature);
                    	
                    	outputDebugLog(mOutputLogFlg, TAG, "-biling " + "getPurcahseData[" + i + "]:" + purchaseData);

                    	if (TextUtils.isEmpty(purchase.getToken())) {
                        }
                    	
                    	purchaseList.add(purchase);
                    }
                }
                
            	// A missing or empty token ends the loop after this page.
            	continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            	
            }else {
            	purchaseList = null;
            	return purchaseList;
            }
    		
    		
    	}while (!TextUtils.isEmpty(continueToken));
    	
    	return purchaseList;
    }
    
    /**
     * コード取得
     *
     * @param Bundle b
     * @return int
     */

    int getResponseCodeFromBundle(Bundle b) {
        // Play may store the code as an Integer or a Long, so both are accepted. A missing code
        // counts as 0, which is success.
        Object o = b.get(RESPONSE_CODE);
        int code = 0;
        
        if (o == null) {
        	code = 0;
        }else if (o instanceof Integer) {
        	code = ((Integer) o).intValue();
        }else if (o instanceof Long) {
        	// A Long is narrowed to int by the cast.
        	code = (int) ((Long) o).longValue();
        }else {
        	// Any other type throws a RuntimeException, which the RemoteException and
        	// JSONException handlers of the callers do not catch.
        	throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
        }
        
        return code;
    }
    
    /**
     * デバッグログ出力
     *
     * @param outputLogFlg 出力フラグ
     * @param tagName ログタグ
     * @param outputString 出力文字列
     */
    public void outputDebugLog(Boolean outputLogFlg, String tagName, String outputString){
    	
    	// Logs only when the flag is true and both strings are non-null.
    	if (outputLogFlg) {
    		if (tagName != null && outputString != null) {
    			Log.d(tagName, outputString);
    		}
    	}
    }
    
    /**
     * 未消費レシートの更新
     * 
     * @param Purchases : 未消費Purchase配列
     * @param userId : ユーザID
     * @param userQ : 暗号ユーザID
     * 
     */
    public void updateUnConsume(List<Purchase> Purchases, String userQ, String userId) {
    	
    	// Each non-null purchase is sent one after another on the calling thread. The results are
    	// ignored and no retry is scheduled, so this also needs a worker thread.
    	if (Purchases != null) {
	    	
			for (Purchase purchase : Purchases) {
				 if (purchase != null) {
					updatePalSettleLog(purchase, userQ, userId);
				}
	    	}
    	}
    }
    
    /**
     * 購入済アイテムの取得
     *
     * @return 取得結果を返す
     * @throws RemoteException
     * @throws JSONException
     */
    public HashMap<String, Purchase> queryMapPurchases() throws JSONException, RemoteException {
    	// Verified subscriptions keyed by developer payload. If two purchases share a payload, the
    	// later one replaces the earlier.
    	HashMap<String, Purchase> purchaseList =  new HashMap<String, Purchase>();
    	
    	String continueToken = null;
    	boolean verified = false;
    	do {
    		
            // Unlike queryPurchases, this always asks for subscriptions, which is the type
            // CheckSubscription compares against settlelog.
            Bundle ownedItems = mBillingService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);

            if (response != BILLING_RESPONSE_RESULT_OK) {
            	purchaseList = null;
            	return purchaseList;
            }
            
            if (ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) &&
                    ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) &&
                    ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
            	
            	ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    
                    outputDebugLog(mOutputLogFlg, TAG, "-biling " + "mBase64Key:" + mBase64Key);
                    
                    verified = Security.verifyPurchase(mBase64Key, purchaseData, signature);
                    
                    if (verified) {
                    	
                    	Purchase purchase = new Purchase(ITEM_TYPE_SUBS, response, purchaseData, signature);
                    	
                    	outputDebugLog(mOutputLogFlg, TAG, "-biling " + "getPurcahseData[" + i + "]:" + purchaseData);

                    	if (TextUtils.isEmpty(purchase.getToken())) {
                        }
                    	
                    	// The payload is the key because settlelog rows are identified by their
                    	// Payload column.
                    	purchaseList.put(purchase.getDeveloperPayload(), purchase);
                    }
                }
                
            	continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            	
            }else {
            	purchaseList = null;
            	return purchaseList;
            }
            
            // Written through Logger, so this line does not depend on mOutputLogFlg.
            Logger.d(TAG, "ContinueToken:" + continueToken);
    		
    	}while (!TextUtils.isEmpty(continueToken));
    	
    	return purchaseList;
    }
    
    /**
     * Opened once in the constructor; it holds the settlelog table used by the subscription
     * methods.
     */
    SQLiteDatabase mDB;
    
    /**
     * サブスクリプションの状態チェック
     * 
     * @param UserID  　: ユーザID
     * @param UserQ  　: 暗号ユーザID
     * 
     * */
    public void CheckSubscription(String UserID, String UserQ) {
    	this.UserID                             = UserID;
    	this.UserQ                             = UserQ;
    	
 		HashMap<String, Purchase> getPurchases = null;
 		HashMap<String, Purchase> cancelledPurchases = null;
     	HashMap<String, Purchase> continuePurchases = null;

 		//提供状況チェック
     	try{
	     	// Without subscription support the method returns quietly and changes nothing.
	     	int isBillingSupported = mBillingService.isBillingSupported(3, mContext.getPackageName(), "subs"); 
	     	if (isBillingSupported != BILLING_RESPONSE_RESULT_OK) { 
	     		return; 
	     	} 
     	} catch (RemoteException e) {
			return;
	    }
     	
		//購入済みアイテムの取得
		try {
			// Each Play subscription found in settlelog is removed from this map below, leaving
			// only purchases the app has no row for.
			getPurchases = queryMapPurchases();
		} catch (RemoteException e1) {
			e1.printStackTrace();
			return;
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
				
		// Columns come back in the order Payload, Product, PurchaseDate, ExpireDate, and are read
		// by index 0 to 3 below.
		Cursor cursor = getSubscriptionDataFromApp();
		
		outputDebugLog(mOutputLogFlg, TAG, "-billingbind " + "COUNTDB : " +  cursor.getCount());

	    if (cursor.getCount() > 0 ) {
	     	
	     	cancelledPurchases = new HashMap<String, Purchase>();
	     	continuePurchases = new HashMap<String, Purchase>();
	     	
			while(cursor.moveToNext()) {
				
				// A row whose payload Play no longer reports is put into cancelledPurchases with a
				// null value, and cancelPalSettleLog does nothing for null. A row still reported
				// is split by its auto-renew flag.
				if (getPurchases.get(cursor.getString(0)) != null) {
					if (getPurchases.get(cursor.getString(0)).mAutoRenewing == "false") {
						cancelledPurchases.put(cursor.getString(0), getPurchases.get(cursor.getString(0)));
					}else {
						long unixtime = System.currentTimeMillis() / 1000;
						
						// ExpireDate is read as Unix seconds. For example, a stored 1,086,400 with
						// the current time 1,100,000 has passed, so the purchase is queued for a
						// continue check.
						if (Long.parseLong(cursor.getString(3)) < unixtime) {
							continuePurchases.put(cursor.getString(0), getPurchases.get(cursor.getString(0)));
						}
					}
				}else {
					cancelledPurchases.put(cursor.getString(0), getPurchases.get(cursor.getString(0)));
				}
				
				// Removing each processed payload leaves in getPurchases only subscriptions with
				// no local row, which are handled as new purchases next.
				getPurchases.remove(cursor.getString(0));
			}
		}
		
		if (getPurchases != null && getPurchases.size() > 0) {
			//新規購入
			Iterator<Map.Entry<String, Purchase>> it = getPurchases.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry<String, Purchase> entry = it.next();
			    String key = entry.getKey();
			    Purchase val = entry.getValue();
			    
			    if (val.getAutoRenewing() == "true") {
			    	// For a new subscription, a true Result from updatePalSettleLog inserts its
			    	// settlelog row, so the next check finds it locally.
			    	updatePalSettleLog(val, UserQ, UserID);
			    }
			    
			}
		}

		if (continuePurchases != null && continuePurchases.size() > 0) {
			//継続購入
			Iterator<Map.Entry<String, Purchase>> it = continuePurchases.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry<String, Purchase> entry = it.next();
			    String key = entry.getKey();
			    Purchase val = entry.getValue();
			    // The continue check asks the server for a new end date, and cancelPalSettleLog
			    // stores it as the row's ExpireDate.
			    cancelPalSettleLog(val, UserQ, UserID, "continue");
			}
		}
		
		if (cancelledPurchases != null && cancelledPurchases.size() > 0) {
			//解約
			Iterator<Map.Entry<String, Purchase>> it = cancelledPurchases.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry<String, Purchase> entry = it.next();
			    String key = entry.getKey();
			    Purchase val = entry.getValue();
			    // The cancel check deletes the local row when the server answers true.
			    cancelPalSettleLog(val, UserQ, UserID, "cancel");
			}
		}
		
	}
    
    /**
     * アプリに保持しているサブスクリプションデータを取得
     * 
     * */
    
    public Cursor getSubscriptionDataFromApp(){
    	// Returns only subscription rows, with columns in the order CheckSubscription indexes
    	// them. The caller owns the cursor.
    	Cursor cursor = mDB.query(
				        		  "settlelog", 
				        		  new String[]{ "Payload", "Product", "PurchaseDate", "ExpireDate" }, 
				        		  "ProductType=?", 
				        		  new String[]{"subs"}, 
				        		  null, 
				        		  null, 
				        		  "");
		return cursor;
    	
    }
    
    /**
     * サブスクリプションの状態チェック
     * 
     * @param purchase : 購入情報
     * @param userQ : 暗号ユーザID
     * @param userId : ユーザID
     * @param ProcessType : 処理タイプ
     * 
     */
    private int cancelPalSettleLog(Purchase purchase, String userQ, String userId, String ProcessType) {
        // Same result codes as updatePalSettleLog: 0 when handled, 1 when Result is false, 2 on
        // network or parse failure.
        int resultMode = 0;

        if (purchase != null) {
        	Calendar cal = Calendar.getInstance();
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        	String strDate = sdf.format(cal.getTime());
        	
        	Uri.Builder uriBuilder = new Uri.Builder();
        	uriBuilder.scheme("https");
        	uriBuilder.authority(mContext.getString(R.string.domain));
        	uriBuilder.path("/app_gateway.php");
        	uriBuilder.appendQueryParameter("filename", "api_settle_common");
        	// The type parameter carries "continue" or "cancel", as passed by CheckSubscription.
        	uriBuilder.appendQueryParameter("mode", "wallet_continue_cancel_check");
	        uriBuilder.appendQueryParameter("Q", userQ);
	        uriBuilder.appendQueryParameter("id", userId);
	        uriBuilder.appendQueryParameter("LogId", String.valueOf(purchase.getSettleLogId()));
	        uriBuilder.appendQueryParameter("OrderId", purchase.getOrderId());
	        uriBuilder.appendQueryParameter("Payload", purchase.getDeveloperPayload());
	        uriBuilder.appendQueryParameter("Token", purchase.getToken());
	        uriBuilder.appendQueryParameter("type", ProcessType);
	        
	        String uri = uriBuilder.toString();
	        
	        outputDebugLog(mOutputLogFlg, TAG, "-billing " + "upate uri : " + uri);
	        
	        String json = null;
	        HttpURLConnection connection = null;
	        
	        try {
	            URL url = new URL(uri);
	            connection = (HttpURLConnection) url.openConnection();
	            connection.setRequestMethod("GET");
	            connection.setConnectTimeout(60000);
	            connection.setReadTimeout(300000);
	            connection.connect();
	            
	            int status = connection.getResponseCode();
	            // A non-200 status is thrown and handled like a network failure, so json stays
	            // null.
	            if (status != HttpURLConnection.HTTP_OK) {
	                // 失敗
	                throw new Exception();
	            }
	            
	            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            byte[] buff = new byte[1024];
	            int length = 0;
	            
	            while ((length = in.read(buff)) != -1) {
	                if (length > 0) {
	                    out.write(buff, 0, length);
	                }
	            }
	            
	            json = new String(out.toByteArray());
	            
	        } catch (Exception e) {
	            // ネットワークでエラー
	            resultMode = RESPONSE_PAL_API_ERROR;
	        } finally {
	            if (connection != null) {
	                connection.disconnect();
	            }
	        }
	        
	        // After a network failure, parsing the null json fails and the handlers set 2, leaving
	        // settlelog unchanged.
	        try {
	            JSONObject resObject = new JSONObject(json);
	            
	            boolean result = resObject.getBoolean("Result");
	            
	            // A false Result changes no local row and returns 1.
	            if (!result) {
	                // 消費不可
	                resultMode = RESPONSE_PAL_API_SETTLE_OK;
	            }else {
	            	// A confirmed cancel removes every row carrying this payload.
	            	if (ProcessType.equals("cancel")) {
	            		// 解約
	            		mDB.delete("settlelog", "Payload=?", new String[]{purchase.getDeveloperPayload()});
	            	}
	            }
	            
	            // For "continue" the new date is stored whenever EndDate is non-empty, whatever
	            // Result was. For "cancel", EndDate is never read because of the short circuit.
	            if (ProcessType.equals("continue") && !resObject.getString("EndDate").equals("")) {
	            	ContentValues cv = new ContentValues();
	            	cv.put("ExpireDate", resObject.getString("EndDate"));
	            	mDB.update("settlelog", cv, "Payload=?", new String[]{purchase.getDeveloperPayload()});
	            }
	            
	        } catch (NullPointerException e) {
	            // 消費不可、しかしそれでは永久に消費されないので復旧が開始するのを待つ
	            resultMode = RESPONSE_PAL_API_ERROR;
	            
	            outputDebugLog(mOutputLogFlg, TAG, "NullPointerException:" + e.getMessage());
	        } catch (JSONException e) {
	            // 消費不可でリトライ
	            resultMode = RESPONSE_PAL_API_ERROR;
	            
	            outputDebugLog(mOutputLogFlg, TAG, "JSONException:" + e.getMessage());
	        }
	        
	        // Written through Logger, so it does not depend on mOutputLogFlg.
	        Logger.d("resultMode", "resultMode" + resultMode);
        }
        
        return resultMode;
    }
    
    /**
     * 購入情報をapiに送信
     * 
     * @param purchase : 購入情報
     * @param UserID  : ユーザーID
     * @param UserQ  : 暗号ユーザーID
     * 
     * */
    public boolean restorePurchasesPAL(Purchase purchase, String UserID, String UserQ){
    	
    	boolean result = false;
    	// Reads the Purchase fields directly rather than through getters; the SKU is read again
    	// through getSku below.
    	String OrderId = purchase.mOrderId;
    	int ResCode = purchase.mResponseCode;
    	String productId = purchase.mSku;
    	String Payload = purchase.mDeveloperPayload;
    	
    	if(UserID != "" && UserQ != ""){
    		
    		//apiに送信してデータ復旧
    		HashMap<String, String> param = new HashMap<String, String>();
    		// The request is made by Utility.getAPIResult with ProductType "1" and AutoRenewing
    		// "true", so every purchase passed here is sent as a renewing subscription.
    		param.put("filename", "api_settle_common");
            param.put("Q", UserQ);
            param.put("mode", "wallet_restore");
            param.put("id", UserID);
            param.put("ProductID", productId);
            param.put("ResCode", String.valueOf(ResCode));
            param.put("ProductType", "1");
            param.put("OrderId", OrderId);
            param.put("Payload", Payload);
            param.put("AutoRenewing", "true");
            
            // A null answer leaves the result false and writes nothing.
            JSONObject json = Utility.getAPIResult(mContext, param);
            outputDebugLog(mOutputLogFlg, TAG, "id : " + UserID );
            
            try {
                if (json != null) {
	            	// The returned value is the server's Result. A local row is added only when it
	            	// is true.
	            	result = json.getBoolean("Result");
	            	outputDebugLog(mOutputLogFlg, TAG, "Result : " + result);
	            	//購入ログの登録はresultがtrueの時だけ
            		if(result){
                    	long unixtime = System.currentTimeMillis() / 1000;
                        ContentValues cv = new ContentValues();
                        cv.put("Payload", Payload);
                        cv.put("Product", productId);
                        cv.put("PurchaseDate", unixtime);
                        cv.put("ProductType", "subs");
                        if (json.getString("EndDate").equals("")) {
                            // The fallback here looks at the last two characters: "_y" adds 365
                            // days (31,536,000 s) and anything else adds one day (86,400 s).
                            String str = purchase.getSku().substring(purchase.getSku().length() - 2);
                            if (str.equals("_y")) {
                                cv.put("ExpireDate", 3600 * 24 * 365 + unixtime);
                            } else {
                                cv.put("ExpireDate", 3600 * 24 + unixtime);
                            }
                        } else {
                            cv.put("ExpireDate", json.getString("EndDate"));
                        }
                        // The row uses the same columns as in updatePalSettleLog, so
                        // CheckSubscription treats restored purchases like new ones.
                        mDB.insert("settlelog", null, cv);
                	}
                }
            } catch (JSONException e) {
            	
            }
            
    	}
    
    	return result;
    	
    }
}
