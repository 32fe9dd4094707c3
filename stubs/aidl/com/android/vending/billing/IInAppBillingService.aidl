// Stand-in (stubs/): the app store's in-app billing interface, outside code that is not served.
// Only the members the app calls, written from SettleWallet's calls.
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type);
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
	int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
