/*
 * On API 23 and above, checks READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE and requests the missing
 * ones with request code 1. The host activity must pass its onRequestPermissionsResult here. A
 * full grant calls back with 0; a partial grant shows a dialog that asks again or opens the app's
 * settings, and choosing No calls back with 1. ReRequestPermission reads the CheckPermission map
 * built by requestCheckPermission, so a check must come before any result is handled.
 */
package moc.choppertaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 権限設定について(target API 23以上)
 *
 * アンドロイド権限説明
 *
 * READ_PHONE_STATE
 * 電話の状態の読み取り
 *
 * WRITE_EXTERNAL_STORAGE
 * SDカードなど外部メディアへの書き込み操作を許可します。
 *
 *
 * **/

public class PermissionRequest {
    Activity activity;
    PermissionCallbacks callback;
    /**
     * Maps each permission name to the label shown in the re-request dialog.
     */
    HashMap<String,String> CheckPermission;

    public PermissionRequest(Activity activity,PermissionCallbacks callback){
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * 権限チェック
     *
     * true:問題なし、false:リクエスト中
     * **/
    public Boolean requestCheckPermission(){
        // Below API 23 permissions are granted at install time, so true is returned without
        // asking.
        if(Build.VERSION.SDK_INT >= 23) {
            //権限リスト設定
            CheckPermission = new HashMap <>();
            // Each call rebuilds the map, so a repeat check asks only for permissions still
            // missing.
            CheckPermission.put("android.permission.READ_PHONE_STATE","「電話」");
            CheckPermission.put("android.permission.WRITE_EXTERNAL_STORAGE","「ストレージ」");

            List<String> RequestPermission = new ArrayList<>();

            for (Map.Entry<String,String> entry : CheckPermission.entrySet()) {
                if(ContextCompat.checkSelfPermission(activity,entry.getKey()) != PackageManager.PERMISSION_GRANTED){
                    //まだ許可がない権限
                    RequestPermission.add(entry.getKey());
                }
            }

            // false means the answer comes later through onRequestPermissionsResult; the callback
            // is not invoked here.
            if(RequestPermission.size() > 0){
                //許可されていない権限がある場合確認を表示
                final String[] DisAllowPermission = new String[RequestPermission.size()];
                // Request code 1 matches the only case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity,RequestPermission.toArray(DisAllowPermission), 1);
                return false;
            }
        }//SDKバージョン判定
        return true;
    }

    /**
     *
     * 権限選択時処理
     *
     * **/
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // 返答の配列が空っぽの場合キャンセル
                int grantLength = grantResults.length;
                // An empty result array means the request was cancelled; no callback or dialog
                // follows.
                if (0 < grantLength) {
                    //許可されたかチェック
                    int GrantedCount =0;
                    for (int isGranted : grantResults) {
                        if (isGranted == PackageManager.PERMISSION_GRANTED) {
                            GrantedCount++;
                        }
                    }

                    // For example, 2 of 2 granted calls back with 0, while 1 of 2 shows the
                    // re-request dialog.
                    if(GrantedCount == grantLength) {
                        //全部許可されたとき
                        callback.PermissionCallback(0);
                    }else{
                        //一部許可されていない場合
                        ReRequestPermission(permissions, grantResults);
                    }
                }

                break;
            }
        }
    }

    /**
     *
     * 権限リクエスト　再度確認ダイヤログ
     *
     * @params String[] permissions
     * @params int[] grantResults
     * **/
    private void ReRequestPermission(String[] permissions,int[] grantResults){
        String DisplayPermissions = "";
        boolean intentSetting = false;

        for(int i = 0 ;i < permissions.length;i++){
            // Walks permissions and grantResults as parallel arrays, adding each denied label
            // without a separator in the order of the permissions array.
            if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                //許可されなかった
                DisplayPermissions = DisplayPermissions + CheckPermission.get(permissions[i]);

                // After a denial, false means the system will not prompt again, so one such
                // permission makes Yes open the settings screen instead of asking again.
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]) == false){
                    intentSetting = true;
                }
            }
        }

        // Every {Permission} placeholder in the resource string is replaced by the joined labels.
        String AlertMsg = activity.getString(R.string.dialog_permission_check).replaceAll("\\{Permission\\}",DisplayPermissions);
        DialogInterface.OnClickListener NoListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        };


        DialogInterface.OnClickListener YesListener;
        if(!intentSetting) {
            //再度リクエスト
            YesListener=new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // Asks again only for permissions still missing; the result returns through
                    // onRequestPermissionsResult.
                    requestCheckPermission();
                }
            };
        }else {
            //アプリの設定画面へ
            YesListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    // The result goes to the activity's onActivityResult with
                    // App.ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST; this class does not handle it.
                    activity.startActivityForResult(intent,App.ACTIVITY_REQUEST_CODE_PERMISSION_REQUEST);
                }
            };
        }

        // Not cancelable, so the user must choose Yes or No; only No calls back here, with status
        // 1.
        new AlertDialog.Builder(activity)
        .setTitle("")
        .setMessage(AlertMsg)
        .setPositiveButton(activity.getString(R.string.dialog_yes), YesListener)
        .setNegativeButton(activity.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.PermissionCallback(1);
            }
        })
        .setCancelable(false)
        .show();
    }

    /**
     * Status 0 means all permissions granted; 1 means the user declined at the re-request dialog.
     */
    public interface PermissionCallbacks {
        public void PermissionCallback(int status);
    }
}
