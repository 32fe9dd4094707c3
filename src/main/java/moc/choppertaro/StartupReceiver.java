/*
 * Starts ChatReceiverService when PushType is 0 (also the default when unset) or when GCMReg is
 * not true. For example, PushType 1 with GCMReg true starts nothing, while PushType 1 with GCMReg
 * false starts the service.
 */
package moc.choppertaro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //通知タイプ0の場合 or GCM登録してない場合はChatReceiverService開始
        SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        if(mPreference.getInt("PushType",0)==0 || !mPreference.getBoolean("GCMReg",false)) {
            Intent SrvIntent = new Intent(context, ChatReceiverService.class);
            context.startService(SrvIntent);
        }
    }
}
