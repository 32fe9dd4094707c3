/*
 * Wraps calls to an ad and analytics tracking SDK behind a switch read from the boolean resource
 * use_fox_sdk; when that switch is false, every method does nothing. The constructor maps the
 * app's conversion point IDs to the SDK's conversion IDs, which it reads from integer resources,
 * and keeps only the positive ones. launchApp reports the first launch with a thanks-page URL.
 * sendCVPoint sends a conversion for a mapped point, while sendStartSession and sendEvent report
 * sessions and settlement amounts.
 */
package moc.choppertaro.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

import moc.choppertaro.R;

/**
 * 解析等する場合はこのクラスを作り替えてください
 *
 */
public class ForceOperationX {
	/**
	 * Set only by launchApp; sendCVPoint builds its own AdManager instead of reusing this one.
	 */
	private AdManager mAdManager;

	protected boolean mUseSDK = false;

	/**
	 * Keys are SDKManager point IDs and values are the positive conversion IDs from resources; a
	 * point with no entry is never sent.
	 */
	private SparseArray<Integer> cvidSettings = new SparseArray<Integer>();

	private Context mContext;
	private Activity mActivity;

	/** インスタ生成 **/
	public ForceOperationX(Activity activity) {
		mContext = activity.getApplicationContext();
		mActivity = activity;
		mUseSDK = mContext.getResources().getBoolean(R.bool.use_fox_sdk);

		if (mUseSDK) {
			// A resource value of 0 or less leaves the point unmapped, so sendCVPoint later skips
			// it.
			if (mContext.getResources().getInteger(R.integer.fox_cvid_for_registered) > 0) {
				cvidSettings.put(SDKManager.CV_POINT_ID_FOR_USER_REGISTERD, mContext.getResources().getInteger(R.integer.fox_cvid_for_registered));
			}
			if (mContext.getResources().getInteger(R.integer.fox_cvid_for_settle) > 0) {
				cvidSettings.put(SDKManager.CV_POINT_ID_FOR_SETTLE, mContext.getResources().getInteger(R.integer.fox_cvid_for_settle));
			}
		}
	}

	/**
	 * 初回起動を送信
	 *
	 */
	protected void launchApp() {
		if (mUseSDK) {
			mAdManager = new AdManager(mActivity);
			String thanksPage = "http://"+ mContext.getResources().getString(R.string.domain);
			thanksPage += "/p/apl_thankspage.asp?";
			thanksPage += "os=1&appid="+ mContext.getResources().getInteger(R.integer.app_id); // OS：Android → 1
			mAdManager.sendConversion(thanksPage);
		}
	}

	/**
	 * CVポイントを送信する
	 *
	 * @param cvPointID
	 * @param price
	 */
	protected void sendCVPoint(final int cvPointID, int price) {
		if (mUseSDK) {
			int cvSetting = 0;
			try {
				// SparseArray.get returns null for an unmapped key, so checking first avoids
				// unboxing null and leaves cvSetting at 0, which sends nothing.
				if (cvidSettings.get(cvPointID) != null) {
					cvSetting = cvidSettings.get(cvPointID);
				}

				if (cvSetting > 0) {
					AdManager ad = new AdManager(mActivity);
					LtvManager ltv = new LtvManager(ad);

					if (cvPointID == SDKManager.CV_POINT_ID_FOR_SETTLE) {
						// The price parameter is added only for settlement with a positive price;
						// a settlement with price 0 is still sent, just without it.
						if (price > 0) {
							ltv.addParam("_price", price); // 価格
						}
					}

					ltv.sendLtvConversion(cvSetting);
				}

			} catch (Exception e) {
				// Any SDK failure is printed and swallowed, so the caller's flow continues.
				e.printStackTrace();
			}
		}
	}

	/**
	 * アクティブユーザー
	 *
	 */
	protected void sendStartSession() {
		if (mUseSDK) {
			AnalyticsManager.sendStartSession(mActivity); // セッションカウント
		}
	}

	/**
	 * 決済詳細
	 *
	 * @param price
	 */
	protected void sendEvent(int price) {
		if (mUseSDK) {
			// Sends the settle event name from resources with the price as the event value and
			// priority 1; all category and value slots are null.
			AnalyticsManager.sendEvent(mActivity, // Activityオブジェクト
					mContext.getResources().getString(R.string.fox_tracing_settle_eventname), // イベント名(定数)
					null, // Category1
					null, // Category2
					null, // Category3
					null, // Category4
					null, // Value1
					price, // EventValue
					1, // Priority
					null); // 予備
		}
	}

}
