/*
 * Gives WebView JavaScript a way to start ChatReceiverService, keeping the ChatServiceConnection
 * created on each call in a field.
 */
package moc.choppertaro;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.webkit.JavascriptInterface;

public class SubStartReceiver {
    private ServiceConnection serviceConnection;
    private Context mainContext = null;

    public SubStartReceiver(Context context) {
        mainContext = context;
    }

    @JavascriptInterface
    public void startReceiver(){
        //サービスへの接続が完了したときに呼び出されるオブジェクトの生成
        serviceConnection = new ChatServiceConnection();

        //サービスの起動
        Intent intent = new Intent(mainContext, ChatReceiverService.class);
        // Repeated calls deliver another start request to an already running service instead of
        // creating a second instance.
        mainContext.startService(intent);
    }
}
