/*
 * Keeps a reference to ChatReceiverService while bound. On connect, the binder is cast to
 * ChatReceiverService.ServiceBinder to get the service, and on disconnect the reference is cleared
 * to null.
 */
package moc.choppertaro;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/*
 * 処理名：サービス接続クラス
 * 内容　：サービスとの接続を管理するクラス
 */
class ChatServiceConnection implements ServiceConnection {
	private ChatReceiverService myservice;

	public void onServiceConnected(ComponentName className, IBinder service) {
    	        myservice =
    	            ((ChatReceiverService.ServiceBinder)service).getService();
    	    }

	public void onServiceDisconnected(ComponentName className) {
    	        myservice = null;
    	    }
}
