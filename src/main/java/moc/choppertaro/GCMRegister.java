/*
 * Obtains a GCM registration ID for a sender, reports it to the app's server API along with the
 * user's Q and ID, and caches it in private preferences tagged with the app's versionCode. Regist
 * starts a timer that launches registerInBackground at once and then every minute until inRegist
 * turns true; the next tick after that cancels the timer. A successful server update sets the
 * "GCMReg" flag to true in the default preferences, closes the WebSocket and stops
 * ChatReceiverService, while any error sets that flag to false. Two preference stores are shared:
 * the default one for "GCMReg" and one named after App for the ID and version.
 */
package moc.choppertaro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import moc.choppertaro.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegister {
    private GoogleCloudMessaging gcm;
    /**
     * Last known registration ID; a new ID is sent to the server only when it differs from this
     * value.
     */
    private String tempRegID = "";
    private String senderID = "";

    private SharedPreferences sharedPreferences;
    private String UserQ="";
    private String UserID="";

    private Context context;
    /**
     * Written on the AsyncTask background thread and read on the Timer thread, hence volatile;
     * true ends the once-a-minute retry loop.
     */
    private volatile Boolean inRegist = false;

    String TAG = "GCMREGISTER";

    String PROPERTY_REG_ID = "REG_ID";
    String PROPERTY_APP_VERSION = "APP_VERSION";


    /**
     * application context.
     */
    public GCMRegister(Context context,String Q,String UserID) {
        this.context = context;
        this.UserQ = Q;
        this.UserID = UserID;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void Regist(String SenderID){
        // Empty when nothing is cached or the app version changed, so after an app update even an
        // unchanged GCM ID is sent to the server again.
        tempRegID = getRegistrationId();
        inRegist = false;
        senderID = SenderID;

        // An empty sender ID starts no timer, so no registration happens at all.
        if(!senderID.equals("")){
            try {
                gcm = GoogleCloudMessaging.getInstance(context);
                final Timer timer = new Timer();
                // Runs with delay 0 and period 1*60*1000 = 60000 ms; every tick that still sees
                // inRegist false starts another registration attempt.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Logger.d(TAG,"REGIST START:"+inRegist.toString());
                        if(inRegist){
                            Logger.d(TAG,"REGIST CANCEL");
                            timer.cancel();
                        }else{
                            Logger.d(TAG,"REGIST STARTED");
                            registerInBackground();
                        }
                    }
                } , 0, 1* 60 * 1000);
            }catch (Exception e){
            }
        }
    }

    /**
     * Sends an empty token to the server and, if accepted, caches the empty ID, so the next Regist
     * treats any GCM ID as new and reports it again.
     */
    public void UnRegist(){
        String regid = "";
        if(ServerRegist(regid)){
            storeRegistrationId(regid);
        }
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Blocking network call, which is why it sits in doInBackground.
                    String RegID = gcm.register(senderID);

                    // An ID equal to the cached one skips the server call and only ends the retry
                    // loop.
                    if (!tempRegID.equals(RegID)) {
                        //サーバ登録
                        if (ServerRegist(RegID)) {
                            // lastRegID更新
                            storeRegistrationId(RegID);
                            tempRegID = RegID;
                            // StartupReceiver reads this flag to decide whether
                            // ChatReceiverService must be started at boot.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("GCMReg",true);
                            editor.apply();

                            //WebSocket close
                            if(WebSocketManager.isOpend()){
                                // Once the server can push through GCM, the WebSocket connection
                                // and the chat service are shut down.
                                WebSocketManager.close();
                            }

                            //ChatService停止
                            if(Utility.isServiceRunning(context,ChatReceiverService.class)){
                                context.stopService(new Intent(context, ChatReceiverService.class));
                            }
                            // Set only after the server accepted the ID; on a server error it
                            // stays false, so the timer tries again a minute later.
                            inRegist = true;
                        } else {
                            //PALサーバーエラー
                            msg = "PAL ERROR:" + RegID;
                        }
                    }else{
                        inRegist = true;
                    }
                } catch (IOException ex) {
                    msg = "IOError :" + ex.getMessage();
                } catch (Exception e) {
                    msg = "Error :" + e.getMessage();
                }
                // An empty message means success or an unchanged ID; any text means failure.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Logger.d(TAG,msg);
                // Runs on the main thread; any failure text stores GCMReg false, so
                // StartupReceiver keeps starting ChatReceiverService.
                if(!msg.equals("")){
                    //登録できない場合はGCM未登録として保存
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("GCMReg",false);
                    editor.apply();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = context.getSharedPreferences(App.class.getSimpleName(),Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (null == registrationId) {
            Logger.i(TAG ,"Registration not found.");
            registrationId = "";
        }else{
            // Integer.MIN_VALUE is the default when no version was stored, which never matches a
            // real versionCode; e.g. stored 12 and installed 13 gives "".
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    public void storeRegistrationId(String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(App.class.getSimpleName(),Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID,regId);
        editor.putInt(PROPERTY_APP_VERSION,appVersion);
        // commit writes synchronously, so a getRegistrationId right after sees the new ID.
        editor.commit();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the app's own package failing is turned into an unchecked exception,
            // which callers do not catch.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * デバイストークン登録
     */
    private boolean ServerRegist(String RegId) {
        boolean result = false;
        Logger.d(TAG,UserID);
        // Without both UserID and UserQ no request is sent and the result stays false.
        if(!"".equals(UserID) && !"".equals(UserQ)) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("filename", "api_gateway");
            param.put("mode", "setdevicetoken");
            param.put("Q",UserQ);
            param.put("id", UserID);
            param.put("devicetoken", RegId);
            JSONObject json = Utility.getAPIResult(context, param);
            if (json != null) {
                try {
                    // True only when the response holds a boolean "result" of true; a null
                    // response, a missing field or a non-boolean value leaves false.
                    result = json.getBoolean("result");
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * インフォメーションエラー
     */
    public boolean ErrorHandle(String msg){
        boolean result = false;
        // Both values must be non-empty, but only UserID goes into the request, with msg sent as
        // "info".
        if(!"".equals(UserID) && !"".equals(UserQ)) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("filename", "api_alt_gateway");
            param.put("mode", "gcminfo");
            param.put("id", UserID);
            param.put("info", msg);
            JSONObject json = Utility.getAPIResult(context, param);
            if (json != null) {
                try {
                    result = json.getBoolean("result");
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }

    /**
     * GooglePlayサービス利用可能チェック
     **/
    private int checkPlayServices() {
        // If the availability check throws, the initial 0 is returned.
        int resultCode = 0;
        try {
            resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return resultCode;
    }
}
