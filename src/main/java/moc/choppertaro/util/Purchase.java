/*
 * Holds one purchase, built either from the store's purchase JSON and its signature or from a
 * settlement log entry when there is no purchase data. The two constructors set the fields and the
 * getters return them; no setters are shown.
 */
package moc.choppertaro.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報
 * ストアの購入データ(JSON)と署名、または決済中の購入ログから作る
 */
public class Purchase {
	String mItemType = "";           // 商品種別 (inapp / subs)
	int mResponseCode;               // 購入結果
	int mSettleLogId;                // 購入ログID
	String mOrderId = "";
	String mPackageName = "";
	String mSku = "";                // プロダクトID
	/**
	 * 0 when the JSON has no purchaseTime.
	 */
	long mPurchaseTime;
	/**
	 * 0 when the JSON has no purchaseState.
	 */
	int mPurchaseState;
	String mDeveloperPayload = "";
	String mToken = "";
	String mAutoRenewing = "";       // サブスクリプションのみ "true" / "false"
	String mSignature = "";

	/**
	 * ストアの購入データから作成
	 *
	 * @param itemType     商品種別
	 * @param responseCode 購入結果
	 * @param json         購入データ(JSON)
	 * @param signature    署名
	 */
	public Purchase(String itemType, int responseCode, String json, String signature) throws JSONException {
		// Malformed json throws JSONException here, before any field is assigned; missing keys
		// become empty strings, 0 or false through the opt getters, and mSettleLogId stays 0 in
		// this form.
		JSONObject o = new JSONObject(json);
		mItemType = itemType;
		mResponseCode = responseCode;
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		// autoRenewing is kept only for subscriptions, as the string true or false with a missing
		// key read as false; for other item types it stays empty.
		if (SettleWallet.ITEM_TYPE_SUBS.equals(itemType)) {
			mAutoRenewing = o.optBoolean("autoRenewing") ? "true" : "false";
		}
		mSignature = signature;
	}

	/**
	 * 決済中の購入ログから作成(購入データなし、キャンセル時など)
	 *
	 * @param itemType     商品種別
	 * @param settleLogId  購入ログID
	 * @param productId    プロダクトID
	 * @param responseCode 購入結果
	 */
	public Purchase(String itemType, int settleLogId, String productId, int responseCode) {
		// Only type, log ID, product ID and result code are set; order ID, token, signature and
		// the other strings keep their empty defaults and the numbers stay 0.
		mItemType = itemType;
		mSettleLogId = settleLogId;
		mSku = productId;
		mResponseCode = responseCode;
	}

	public String getItemType() { return mItemType; }
	public int getResponseCode() { return mResponseCode; }
	public int getSettleLogId() { return mSettleLogId; }
	public String getOrderId() { return mOrderId; }
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getAutoRenewing() { return mAutoRenewing; }
	public String getSignature() { return mSignature; }
}
