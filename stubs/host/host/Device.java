/*
 * Stand-in for the Android device that hosts the app (Robolectric is the host here): what a device
 * gives the app before it starts, and no more. Used by the start command (Launcher) and the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;

import com.android.vending.billing.BillingStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import moc.choppertaro.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import backend.BackendServer;

public final class Device {

	private Device() {
	}

	/** Backend stand-in up, external storage mounted, the permissions the app asks for granted and the store installed. */
	public static Application boot() {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// the store's billing service (the unpaid stand-in) answers the app's bind
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = "com.android.vending";
		ri.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(billingIntent(), ri);
		setBillingService(new BillingStoreStandIn(app));
		return app;
	}

	/** The store's billing service that answers the app's bind intent. */
	public static void setBillingService(BillingStoreStandIn store) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billingIntent(),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
	}

	/** the intent the app binds the store's billing service with */
	public static Intent billingIntent() {
		return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	}

	/** The Q.txt ("id,Q") that a signed-in user has in the app's storage folder. */
	public static void signIn(String id, String q) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.storage_path) + "Q.txt");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write((id + "," + q).getBytes("UTF-8"));
		}
	}
}
