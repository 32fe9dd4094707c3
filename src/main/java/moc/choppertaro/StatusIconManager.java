/*
 * Posts and removes one ongoing notification under the fixed ID 1119, with both methods also
 * exposed to WebView JavaScript. Because the ID is shared, putNotice replaces any earlier notice,
 * and removeNotice clears whichever notice is showing.
 */
package moc.choppertaro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.webkit.JavascriptInterface;

public class StatusIconManager {
    public static final int NOTIFICATION_ID = 1119;
    private Context myContext = null;


    public StatusIconManager( Context context ) {
        myContext = context;
    }

    private NotificationCompat.Builder createNotification() {
        // Tapping brings the existing App activity to the front through CLEAR_TOP and SINGLE_TOP;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0.
        NotificationCompat.Builder builder = new NotificationCompat.Builder( myContext );

        // PendingIntent 作成
        final PendingIntent pi = PendingIntent.getActivity( myContext,
                0,
                new Intent( myContext, App.class ).setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP ),
                PendingIntent.FLAG_CANCEL_CURRENT );

        // 情報をセット
        builder.setContentIntent( pi )
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(	myContext.getString(R.string.app_name) )
                .setContentText(myContext.getString(R.string.messageStay));

        return builder;
    }

    @JavascriptInterface
    public void putNotice(){
        NotificationManager nm = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = createNotification().build();
        // With NO_CLEAR and ONGOING_EVENT the notice survives "clear all" and swipes, so it goes
        // away only through removeNotice or the app's own cancel.
        notification.flags |= Notification.FLAG_NO_CLEAR; // 通知の消去操作では消えない
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.number = 0;
        nm.notify(NOTIFICATION_ID,notification);
    }

    @JavascriptInterface
    public void removeNotice(){
        NotificationManager nm = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }
}
