/*
 * Handles two broadcasts. An install referrer is saved in the default preferences and the intent
 * is passed on to SDKReceiver. An airplane-mode change removes the ongoing status notification.
 * getInstallReferrerValue reads the saved referrer back URL-decoded, but only after a non-empty
 * referrer has been received in this process.
 */
package moc.choppertaro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import moc.choppertaro.sdk.SDKReceiver;

public class MyReceiver extends BroadcastReceiver {
    /**
     * Set only when a non-empty referrer arrives; while it is null, getInstallReferrerValue
     * returns "".
     */
    private static Context ReceiverContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getStringExtra("referrer");

            if(referrer != null && !referrer.equals("")){
                //インストールリファラーをメインを起動するまで保持しておく。
                ReceiverContext = context;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("install_referrer",referrer);
                editor.commit();
            }
            Log.d("[REFERRER]", String.valueOf(referrer));


            SDKReceiver SDKRec = new SDKReceiver();
            // Forwarded even when the referrer is null or empty.
            SDKRec.onReceive(context,intent);
        }else if(action.equals("android.intent.action.AIRPLANE_MODE")){
            //機内モードON/OFFで通知機能を消す
            new StatusIconManager(context).removeNotice();
        }
    }

    public static String getInstallReferrerValue() {
        String getValue = "";
        if(ReceiverContext!=null){
            getValue = PreferenceManager.getDefaultSharedPreferences(ReceiverContext).getString("install_referrer","");
            try {
                // If decoding fails, for example on a malformed % escape, the raw stored value is
                // returned.
                getValue = URLDecoder.decode(getValue, "UTF-8");
            } catch (UnsupportedEncodingException e) {

            } catch (IllegalArgumentException e) {

            }
        }
        return getValue;
    }
}
