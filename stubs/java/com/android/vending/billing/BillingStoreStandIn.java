// Stand-in (stubs/) of the app store's billing service: answers unpaid (see the class comment).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in (stubs/) of the app store's billing service, the service behind
 * "com.android.vending.billing.InAppBillingService.BIND" (package com.android.vending), which is not
 * rebuilt. It answers UNPAID: billing is supported, the buy intent opens a store screen that nothing
 * answers with purchase data, so no purchase completes, nothing is owned, and a consume answers
 * "item not owned". Nothing in the app can switch it to paid. The device stand-in (stubs/host) hands
 * it to bindService.
 */
public class BillingStoreStandIn extends IInAppBillingService.Stub {
	// store response codes
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;

	public BillingStoreStandIn(Context context) {
		mContext = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		if (apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type))) {
			return RESULT_OK;
		}
		return RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// The store's buy screen, one for each item: no purchase is ever made from it.
		Intent buy = new Intent("com.android.vending.billing.PURCHASE");
		buy.setPackage("com.android.vending");
		buy.putExtra("sku", sku);
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// nothing is owned
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}
}
