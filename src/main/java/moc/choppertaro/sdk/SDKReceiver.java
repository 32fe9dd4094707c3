/*
 * Passes each broadcast it receives, context and intent unchanged, to
 * SDKManager.onReceiveByInstallReferrer and keeps no state of its own.
 */
package moc.choppertaro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * MyReceiver から受けたインストールリファラーを SDKManager に渡す
 */
public class SDKReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SDKManager.onReceiveByInstallReferrer(context, intent);
	}
}
