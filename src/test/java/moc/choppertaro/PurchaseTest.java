/*
 * Drives the app's in-app purchase flow under Robolectric against PaidStore, which reports
 * purchases signed with a key pair generated in this class, then checks the results in three
 * places: the user's settle count on the backend, the local settlelog table, and the purchase
 * tokens the store was asked to consume. Each test boots and signs in through start, installs the
 * store with Device.setBillingService before calling the app, and idles the main looper so queued
 * billing work runs. Consumption can finish later than the call that triggers it, so waitFor polls
 * for it.
 */
package moc.choppertaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingStoreStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moc.choppertaro.util.Purchase;
import moc.choppertaro.util.Security;
import moc.choppertaro.util.SettleWallet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * KEYS signs every purchase that must pass, and KEY is its public key in the Base64 form the
	 * app receives; OTHER_KEYS signs the purchases that must be refused.
	 */
	private static final KeyPair KEYS = keys();
	private static final KeyPair OTHER_KEYS = keys();
	private static final String KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
	/**
	 * The page target the bridge must report after a successful purchase.
	 */
	private static final String CONFIRM = "apl_settle_googlewallet_confirm";

	/** The store stand-in set to paid, here among the tests only: it owns what a test puts in, signed with the test's key. */
	static class PaidStore extends BillingStoreStandIn {
		/**
		 * Purchase JSON by type; both types the tests use are seeded empty so getPurchases can
		 * look them up.
		 */
		final Map<String, ArrayList<String>> owned = new HashMap<String, ArrayList<String>>();
		/**
		 * Synchronized because consumePurchase can run on a thread other than the test's, which
		 * reads this list in waitFor.
		 */
		final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());

		PaidStore() {
			super(RuntimeEnvironment.getApplication());
			owned.put("inapp", new ArrayList<String>());
			owned.put("subs", new ArrayList<String>());
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Keeps the base bundle and replaces only the two lists; signatures are built in the
			// same order, so index i of each list describes the same purchase.
			Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
			ArrayList<String> signatures = new ArrayList<String>();
			for (String data : owned.get(type)) {
				signatures.add(sign(KEYS, data));
			}
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned.get(type));
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Records the token and answers 0, the success response code.
			consumed.add(purchaseToken);
			return 0;
		}
	}

	@Test
	public void requestPurchaceSendsSignedPurchaseAndOpensConfirmPage() throws Exception {
		App app = start("1001", "q1001taro");
		PaidStore store = new PaidStore();
		Device.setBillingService(store);
		// The backend count lives beyond this test, so the assertion below compares against this
		// starting value rather than a fixed number.
		int before = settleCount("1001", "q1001taro");

		// The payload pay-100 must reappear as developerPayload in the returned purchase, whose
		// token purchase() derives as tok-pay-100.
		app.requestPurchace("point_100", 7, "pay-100", "q1001taro", "1001", KEY, 100, 0);
		idle();
		Intent buy = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("com.android.vending.billing.PURCHASE", buy.getAction());
		shadowOf(app).receiveResult(buy, Activity.RESULT_OK, result(purchase("point_100", "pay-100", null), KEYS));

		assertEquals(CONFIRM, app.recieverBridge.getPageTarget());
		assertTrue(app.recieverBridge.getUrlParam().contains("Result=OK"));
		assertEquals(before + 1, settleCount("1001", "q1001taro"));
		// The consume runs after the confirm page opens, so it is polled for.
		waitFor(store.consumed, "tok-pay-100");
	}

	@Test
	public void requestPurchaceRefusesWithoutKeyStoreOrValidSignature() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		App app = start("1001", "q1001taro");
		int before = settleCount("1001", "q1001taro");
		String error = context.getString(R.string.msg_error);

		// no key
		app.requestPurchace("point_100", 8, "pay-bad", "q1001taro", "1001", "", 100, 0);
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		// the device's unpaid store: a buy screen for each item, which ends without a purchase
		app.requestPurchace("coin_pack_250", 8, "pay-bad", "q1001taro", "1001", KEY, 100, 0);
		idle();
		Intent buy = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("coin_pack_250", buy.getStringExtra("sku"));
		// Response code 1 is the store's user-cancelled answer.
		shadowOf(app).receiveResult(buy, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		app.requestPurchace("gem_box_900", 8, "pay-bad", "q1001taro", "1001", KEY, 100, 0);
		idle();
		buy = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("gem_box_900", buy.getStringExtra("sku"));
		shadowOf(app).receiveResult(buy, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertNotEquals(CONFIRM, app.recieverBridge.getPageTarget());
		assertEquals(before, settleCount("1001", "q1001taro"));

		// a purchase signed with another key is refused
		app.requestPurchace("point_100", 8, "pay-bad", "q1001taro", "1001", KEY, 100, 0);
		idle();
		buy = shadowOf(app).getNextStartedActivityForResult().intent;
		// The data is signed by OTHER_KEYS but checked against KEY, so the bridge gets Result=NG
		// and the count stays unchanged.
		shadowOf(app).receiveResult(buy, Activity.RESULT_OK, result(purchase("point_100", "pay-bad", null), OTHER_KEYS));
		assertTrue(app.recieverBridge.getUrlParam().contains("Result=NG"));
		assertEquals(before, settleCount("1001", "q1001taro"));

		// no store to bind
		ShadowToast.reset();
		// With no billing service left to resolve, binding fails and the error toast appears only
		// after the looper runs.
		shadowOf(context.getPackageManager()).removeResolveInfosForIntent(Device.billingIntent(), "com.android.vending");
		app.requestPurchace("point_100", 8, "pay-bad", "q1001taro", "1001", KEY, 100, 0);
		idle();
		assertEquals(error, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreStoresSubscriptionsAndCheckConsumesAndRenewsOrCancels() throws Exception {
		App app = start("1003", "q1003jiro");
		PaidStore store = new PaidStore();
		Device.setBillingService(store);
		store.owned.get("subs").add(purchase("sub_month", "pay-a", true));
		store.owned.get("subs").add(purchase("sub_month", "pay-b", true));

		app.restorePurchases(KEY, 1, "1003", "q1003jiro");
		idle();
		assertEquals(app.getString(R.string.msg_settle_wallet_continue_restore), ShadowToast.getTextOfLatestToast());
		SQLiteDatabase db = new SettleOpenHelper(app).getWritableDatabase();
		// rows gives sorted payloads joined by commas, so both subscriptions were stored.
		assertEquals("pay-a,pay-b", rows(db));

		// pay-a has expired on the device, pay-b was cancelled in the store, an item is unconsumed
		db.execSQL("update settlelog set ExpireDate = '1' where Payload = 'pay-a'");
		store.owned.get("subs").set(1, purchase("sub_month", "pay-b", false));
		store.owned.get("inapp").add(purchase("point_50", "pay-c", null));
		int before = settleCount("1003", "q1003jiro");

		app.checkSettleConsumeInapp("1003", "q1003jiro", KEY);
		idle();
		waitFor(store.consumed, "tok-pay-c");
		assertEquals(before + 1, settleCount("1003", "q1003jiro"));
		assertEquals("pay-a", rows(db));
		// Only pay-a is left, so the first row is its renewed expiry, checked to lie in the
		// future.
		Cursor c = db.rawQuery("select ExpireDate from settlelog", null);
		c.moveToFirst();
		assertTrue(Long.parseLong(c.getString(0)) > System.currentTimeMillis() / 1000);
		c.close();

		// an item reported from a thread without a looper, as the retry timer's, is consumed too
		SettleWallet wallet = new SettleWallet(app);
		wallet.BindBillingService(null, 0);
		// Idling lets the binding started above complete before the wallet is used.
		idle();
		String data = purchase("point_70", "pay-d", null);
		List<Purchase> item = Collections.singletonList(new Purchase("inapp", 0, data, sign(KEYS, data)));
		// A plain Thread has no Looper, as the retry timer's does not; join returns before the
		// consume may finish, hence waitFor.
		Thread timer = new Thread(() -> wallet.updateUnConsume(item, "q1003jiro", "1003"));
		timer.start();
		timer.join();
		waitFor(store.consumed, "tok-pay-d");
	}

	@Test
	public void verifyPurchaseAcceptsOnlyTheKeysSignature() {
		String data = purchase("point_100", "pay-sec", null);
		// The cases in order are the matching signature, a signature by the other key, data
		// altered after signing, a key string that is not this key, and an empty signature; only
		// the first is accepted.
		assertTrue(Security.verifyPurchase(KEY, data, sign(KEYS, data)));
		assertFalse(Security.verifyPurchase(KEY, data, sign(OTHER_KEYS, data)));
		assertFalse(Security.verifyPurchase(KEY, data.replace("100", "900"), sign(KEYS, data)));
		assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, sign(KEYS, data)));
		assertFalse(Security.verifyPurchase(KEY, data, ""));
	}

	private static App start(String id, String q) throws Exception {
		Device.boot();
		Device.signIn(id, q);
		return Robolectric.buildActivity(App.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the store's purchase JSON; autoRenewing only for a subscription */
	private static String purchase(String product, String payload, Boolean autoRenewing) {
		try {
			// The token is tok- plus the payload, which is what consumePurchase later records.
			JSONObject o = new JSONObject().put("orderId", "GPA." + payload).put("packageName", "moc.choppertaro")
					.put("productId", product).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", payload).put("purchaseToken", "tok-" + payload);
			// In-app purchases leave out autoRenewing entirely rather than setting it false.
			return (autoRenewing == null ? o : o.put("autoRenewing", autoRenewing)).toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the store screen's answer for a completed purchase */
	private static Intent result(String data, KeyPair keys) {
		// Response code 0 plus the data and its signature, under the extra names the app reads.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", sign(keys, data));
	}

	private static String sign(KeyPair keys, String data) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(keys.getPrivate());
			s.update(data.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(s.sign());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static KeyPair keys() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			// 1024-bit RSA, generated anew each time the class loads.
			g.initialize(1024);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the user's purchase count as the backend answers it */
	private static int settleCount(String id, String q) throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("filename", "api_gateway");
		p.put("mode", "getAppActivitySettings");
		p.put("id", id);
		p.put("Q", q);
		// Asks the backend's getAppActivitySettings mode and reads data.Sum_Settle_Count.
		return Utility.getAPIResult(RuntimeEnvironment.getApplication(), p).getJSONObject("data").getInt("Sum_Settle_Count");
	}

	private static String rows(SQLiteDatabase db) {
		// Sorting in the subquery fixes the join order; with no rows SQLite's group_concat returns
		// null.
		Cursor c = db.rawQuery("select group_concat(Payload) from (select Payload from settlelog order by Payload)", null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	private static void waitFor(List<String> list, String item) throws InterruptedException {
		// Up to 100 waits of 100 ms, about 10 s, idling the main looper each time so posted work
		// can run; the final assert fails if the item never appears.
		for (int i = 0; i < 100 && !list.contains(item); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(list.contains(item));
	}
}
