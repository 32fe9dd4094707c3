/*
 * Keeps a WebSocket chat connection open through WebSocketManager, mirrors messages into the local
 * SQLite table chatlog, and reports each change to bound clients through an AIDL stub and a
 * RemoteCallbackList. Server frames arrive in the onMessage handler built by connectChatServer.
 * Each frame is decoded once to read its process name, then decoded again into the bean for the
 * matching branch. Client requests from the stub are held in per-type maps keyed by device row id
 * and flushed while the socket is open. When a send fails or the socket closes, reConnect retries
 * every 30 seconds until onOpen has set reconnectFlg, and a separate 60-second heartbeat can also
 * start it. Every client notification loop relies on registerCallback having left a broadcast
 * open, with its count stored in mCallBackListCnt.
 */
package moc.choppertaro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.roderick.weberknecht.WebSocketEventHandler;
import de.roderick.weberknecht.WebSocketMessage;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import moc.choppertaro.util.ImageCommon;
import moc.choppertaro.util.Logger;

import net.arnx.jsonic.JSON;

import receiver.Bean.CheckUnsendBean;
import receiver.Bean.CheckUnsendBeanResult;
import receiver.Bean.CheckUnsendMessageBean;
import receiver.Bean.ConnectReceiverBean;
import receiver.Bean.DeleteMessageBean;
import receiver.Bean.DeleteMessageSendBean;
import receiver.Bean.DeleteMessageSuccessBean;
import receiver.Bean.HeartbeatBean;
import receiver.Bean.MessageBean;
import receiver.Bean.MessageReceiveBean;
import receiver.Bean.MessageSuccessBean;
import receiver.Bean.ProcessBean;
import receiver.Bean.SendMessageBean;
import receiver.Bean.SettingsBean;
import receiver.Bean.ViewChatImageResultBean;

/**
 * State here is touched from binder calls, java.util.Timer threads and the WebSocket event
 * handler. The queue maps and mUserDeleteChatIDs are guarded by synchronizing on themselves, and
 * reConnect and its stop step synchronize on the service instance.
 */
public class ChatReceiverService extends Service {
	private String Tag = "ChatReceiverService";
	/**
	 * Operating mode from the App_Operate preference, default 1: 0 is offline and skips or closes
	 * the connection, 1 is online. onClose, reConnect and keepAlive act only when it equals 1.
	 */
	private Integer mAppOperate;
	/**
	 * Heartbeat period in milliseconds for keepAlive; the first beat is sent at once, then one
	 * every 60 seconds.
	 */
	private final static int HEARTBEAT_TIME = 60000;
	/**
	 * Delay in milliseconds between reConnect attempts; the first attempt runs with no delay.
	 */
	private final static int RECONNECT_TIME = 30000;
	/**
	 * Set true by onOpen and false by onClose; a reConnect run cancels its timer once it sees
	 * true.
	 */
	private boolean reconnectFlg = false;
	/**
	 * While this is non-null a retry timer is scheduled and reConnect returns at once, so at most
	 * one retry timer runs; the timer task sets it back to null when it stops.
	 */
	private Timer mReconnectTimer = null;	// 動作中の再接続タイマー
	private Timer mKeepAliveTimer = null;
	/**
	 * Number of callbacks returned by beginBroadcast in registerCallback. Every notify loop
	 * indexes getBroadcastItem from 0 up to this count, and unregisterCallback resets it to 0.
	 */
	private int mCallBackListCnt = 0;
	/**
	 * Device chat ids the client marked through addUnSendList; checkunsend leaves these rows out
	 * of its query. addUnSendList keeps the list free of duplicates.
	 */
	private ArrayList<Integer> m_UnSendID = new ArrayList<Integer>();
	/**
	 * Pending sendMessage beans keyed by device row id. An entry leaves the map only when
	 * WebSocketManager.send returns true, so a failed send stays for the next flush in send,
	 * sendImage or reConnect. Reusing a row id replaces the older bean.
	 */
	HashMap<Long, SendMessageBean> mSendMsgs = new HashMap<Long, SendMessageBean>();
	/**
	 * Pending getMessageSuccess acks keyed by the last inserted row id of their batch. Batches
	 * that insert nothing share key -1, so a newer such ack replaces an unsent older one. Flushed
	 * in the getMessageResult branch and in reConnect.
	 */
	HashMap<Long, MessageSuccessBean> mMessageSuccessDatas = new HashMap<Long, MessageSuccessBean>();
	/**
	 * Pending viewChatImage requests for album messages, keyed by row id and flushed the same way
	 * as the acks.
	 */
	HashMap<Long, SendMessageBean> mViewImageDatas = new HashMap<Long, SendMessageBean>();
	private SQLiteDatabase mDB;
	private ImageCommon mImageCommon;
	private SharedPreferences mSharedPreferences;
	/**
	 * Value of the Chat_Delete_Mode preference. Mode 0 resends user deletions on reconnect and
	 * asks the server for deletions; mode 1 only asks; other values do neither.
	 */
	private Integer mDeleteMode;
	/**
	 * Server chat ids from deleteSend that have not yet been sent. reConnect sends them in delete
	 * mode 0 and then swaps in an empty list.
	 */
	private ArrayList<Integer> mUserDeleteChatIDs = new ArrayList<Integer>();
	/**
	 * Client callbacks; see registerCallback for how its broadcast is kept open between calls.
	 */
	private final RemoteCallbackList<IChatReceiverServiceCallback> callbackList = new RemoteCallbackList<IChatReceiverServiceCallback>();
	/**
	 * Stays "-1" until getUserInfo reads a user; onStart does nothing while it is "-1".
	 */
	private String mUserId = "-1";
	/**
	 * Second comma-separated field of Q.txt, sent with most requests as userQ.
	 */
	private String mQ = "";
	/**
	 * Set by onCreate after it connected, so the first onStart skips re-reading the preferences
	 * and the user file; onStart then clears it.
	 */
	private Boolean mStartFlag = false;
	/**
	 * True once keepAlive has started; it keeps onStart from connecting again or starting a second
	 * heartbeat.
	 */
	private Boolean mSetKeepAlive = false;
	/**
	 * Review alert id from the last result; "0" means no alert is shown.
	 */
	private String mReviewAlertID = "0";
	/**
	 * Mode parsed from the last sendMessageResult, compared with chatActivity.CHAT_MODE_RANDOM and
	 * CHAT_MODE_BULK.
	 */
	private int mMode = 0;
	/**
	 * In bulk mode the error confirmation is passed on while this is true, and the flag is then
	 * cleared; nothing in this class sets it back.
	 */
	private Boolean mIsAlertFlag = true;

	/**
	 * Local binder that hands out the service itself; onBind returns the AIDL stub instead.
	 */
	class ServiceBinder extends Binder {
		ChatReceiverService getService() {
			return ChatReceiverService.this;
		}
	}

	@Override
	public void onCreate() {

		Logger.d(Tag, "onCreate");

		// Opens or creates chat.db at schema version 1. If the database can't be opened, the
		// method returns before preferences, the image helper or the connection are set up.
		chatOpenHelper helper = new chatOpenHelper(getApplicationContext(),"chat.db", 1);
		try {

			mDB = helper.getWritableDatabase();

		} catch (SQLiteException e) {
			Logger.d("ChatreciverService", "Failer to open DB");
			return;
		}

		mImageCommon = new ImageCommon(getApplicationContext());
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mDeleteMode = mSharedPreferences.getInt("Chat_Delete_Mode", 0);
		mAppOperate = mSharedPreferences.getInt("App_Operate",1); // アプリ動作設定(0:オフライン/1:オンライン)
		// WebSocketManager receives the mode before any connect is made.
		WebSocketManager.setAppOperate(mAppOperate);
		// Offline mode stops here: no connection and no heartbeat. mStartFlag stays false, so
		// onStart re-reads the settings.
		if ( mAppOperate != 0){
			if ( true == getUserInfo() ){
				try {
					// A SocketTimeoutException is only printed; the auth frame below is still
					// handed to WebSocketManager.send.
					connectChatServer();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				}
				// initial connection
				ConnectReceiverBean bean = new ConnectReceiverBean();
				// This auth carries only the user id, unlike the auth sent from the stub, which
				// also sends userQ and a target.
				bean.setProcess("auth");
				bean.setUserId(mUserId);
				WebSocketManager.send(JSON.encode(bean));
				// keep alive
				keepAlive();
				// Marking the heartbeat as started keeps onStart from opening a second connection
				// and a second timer.
				mSetKeepAlive = true;
				mStartFlag = true;
				// super.onCreate is reached only on this path: online mode with a known user.
				super.onCreate();
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.d(Tag, "onStart");
		// The start right after a successful onCreate uses the state just loaded. Later starts
		// re-read App_Operate and Q.txt, so a mode switch or a newly stored user takes effect
		// here.
		if(mStartFlag){
            mStartFlag = false;
		}else{
			// アプリ動作設定(0:オフライン/1:オンライン)
			mAppOperate = mSharedPreferences.getInt("App_Operate", 1);
			WebSocketManager.setAppOperate(mAppOperate);
			getUserInfo();
		}
		if("-1".equals(mUserId)){
			return;
		}else{
			// オフライン
			if(mAppOperate == 0){
				// Offline mode closes an open socket. onClose acts only when mAppOperate is 1, so
				// its handler does not reconnect.
				if(WebSocketManager.isOpend()){
					Logger.d(Tag, "connect close");
					WebSocketManager.close();
				}
			} // オンライン
			else{
				// websocket set
				if(!mSetKeepAlive){
					// Connects only when no heartbeat runs yet, that is, when onCreate did not
					// connect.
					try {
						connectChatServer();
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
					}
				}
				// Pulls every waiting message (toId "-1", getMode "all") when PushType is 0 or
				// GCMReg is false. With PushType set and GCMReg true, this start sends no
				// getMessage. The reply is handled in the getMessageResult branch.
				if((mSharedPreferences.getInt("PushType", 0) == 0 || !mSharedPreferences.getBoolean("GCMReg", false))) {
					// initial getmessage
					SendMessageBean getMessageBean = new SendMessageBean();
					getMessageBean.setProcess("getMessage");
					getMessageBean.setUserId(mUserId);
					getMessageBean.setUserQ(mQ);
					getMessageBean.setToId("-1");
					getMessageBean.setGetMode("all");
					WebSocketManager.send(JSON.encode(getMessageBean));
				}

				// A settings_icon value of 1 (default taken from resources) shows the status icon
				// notice.
				if( mSharedPreferences.getInt("settings_icon",getResources().getInteger(R.integer.default_value_by_icon_disp)) == 1 ) {
					StatusIconManager icon = new StatusIconManager(getApplicationContext());
					icon.putNotice();
				}
				// Delete mode is re-read here, so a changed preference applies to this start and
				// to the next reConnect. Modes 0 and 1 ask the server which messages to delete;
				// the answer arrives in checkDeleteMessageResult.
				mDeleteMode = mSharedPreferences.getInt("Chat_Delete_Mode", 0);
			    if (mDeleteMode == 0 || mDeleteMode == 1){
					DeleteMessageSendBean checkDeleteMessageBean = new DeleteMessageSendBean();
					checkDeleteMessageBean.setProcess("checkDeleteMessage");
					checkDeleteMessageBean.setUserId(mUserId);
					checkDeleteMessageBean.setUserQ(mQ);
					WebSocketManager.send(JSON.encode(checkDeleteMessageBean));
				}
				// Starts the heartbeat once, when onCreate did not.
				if (!mSetKeepAlive){
					// keep alive
					keepAlive();
					mSetKeepAlive = true;
				}
				super.onStart(intent,startId);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
        Logger.d(Tag, "onBind");
		// Foreground Service化
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setPriority(Notification.PRIORITY_MIN);
		Notification lNotification = builder.build();
		// Each onBind call makes the service foreground with a minimum-priority notification under
		// id 1, which onUnbind cancels.
		startForeground(1, lNotification);
		// The AIDL stub is returned only for intents whose action equals the IChatReceiverService
		// class name; any other intent gets null and no binding.
		IBinder binder = null;
		// サービス接続
		if (IChatReceiverService.class.getName().equals(
				intent.getAction())) {

			Logger.d(Tag, intent.getAction());
			Logger.d(Tag, "alive? " + mChatReceiverServiceIf.isBinderAlive());
			binder = mChatReceiverServiceIf;
		} else {
			Logger.d(Tag, "return null");
		}
        return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		Logger.d(Tag, "onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.d(Tag, "onUnbind");
		NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels notification id 1, the one posted by startForeground. Returning true makes the
		// system call onRebind on a later bind.
		NM.cancel(1);
		return true;
	}

	@Override
	public void onDestroy() {
		Logger.d(Tag, "onDestroy");
		// Stops the heartbeat and closes the database; onMessage reopens chat.db if a frame
		// arrives afterwards.
		if (mKeepAliveTimer != null) {
			mKeepAliveTimer.cancel();
		}
		mDB.close();
		super.onDestroy();
	}

	private void connectChatServer() throws SocketTimeoutException {

		Logger.d(Tag, "connect");

	    // Every server frame is processed in this handler; connect below attaches it to the
	    // socket.
	    WebSocketEventHandler eh = new WebSocketEventHandler() {

    		@Override
	        public void onOpen() {
    			// Setting the flag tells a running reConnect timer to stop after its current run.
    			reconnectFlg = true; // 再接続フラグをセット
			}

			@Override
			public void onMessage(WebSocketMessage message) {
				String str = message.getText();
				Logger.d(Tag,str);

				// The first decode reads only the process name and result; each branch decodes the
				// same text again into its own bean.
				ProcessBean processBean = JSON.decode(str, ProcessBean.class);
				// dbopen
				if (!mDB.isOpen()) {
					try {
						chatOpenHelper helper = new chatOpenHelper(
								getApplicationContext(), "chat.db", 1);
						mDB = helper.getWritableDatabase();
					} catch (SQLiteException e) {
						Logger.d("ChatreciverService", "Failer to open DB");
						return;
					}
				}

				// A batch of incoming messages. Each message is sorted by its sender id, then
				// stored or skipped and possibly notified. Afterwards one getMessageSuccess ack
				// for the whole batch lists the ids that were stored or already present.
				if ("getMessageResult".equals(processBean.getProcess())) {
					Logger.d(Tag,"getMessageResult");
					MessageReceiveBean messageReceiveBean = JSON.decode(str,MessageReceiveBean.class);
					List<String> IDs = new ArrayList<String>();
					List<String> CampaignIDs = new ArrayList<String>();
					List<String> SupportIDs = new ArrayList<String>();
					Boolean isNotice = true;
					// RowID is not reset per message, so it holds the last insert result of the
					// batch. For example, messages stored as rows 10 and 11 followed by a support
					// message leave it at 11, which becomes the ack's key and deviceChatId.
					long RowID = -1;
					for (Iterator<MessageBean> iterator = messageReceiveBean.getMessages().iterator(); iterator.hasNext(); ) {
						MessageBean msgBean = iterator.next();
						isNotice = true;
						// サポートの時
						if(Integer.parseInt(msgBean.getSendUserId()) == -2 ){
							SupportIDs.add(msgBean.getSupportID());
						}
						else
						{
							// マイニュースの時
							if(Integer.parseInt(msgBean.getSendUserId()) < -1){
								// Other senders below -1 are skipped entirely: not stored, not
								// acked and not notified.
								continue;
							}
							else{
								try{
									// campaignの時
									if(Integer.parseInt(msgBean.getSendUserId()) == -1){
										Logger.d(Tag,"campaign chatid="+ msgBean.getDouhouID());
										ContentValues cv = new ContentValues();
										cv.put("TargetUserID", mUserId);
										cv.put("UserID", msgBean.getSendUserId());
										cv.put("Msg", msgBean.getMessageBody());
										cv.put("Date", msgBean.getSendTime());
										cv.put("Status", 1);
										cv.put("ServerChatID", msgBean.getMessageId());
										RowID = mDB.insert("chatlog", null, cv);
										if(RowID >= 0){
											CampaignIDs.add(msgBean.getDouhouID());
										}
										Logger.d(Tag,"DB Inserted...RowID:" + RowID);
									}
									// 同報の時
									else{
										Logger.d(Tag,"douhou chatid="+msgBean.getMessageId());
										// Other senders: a row with the same ServerChatID means
										// the message is already stored. It is then acked again
										// but neither inserted twice nor notified.
										Cursor c = mDB.query("chatlog",new String[] { "ServerChatID" },"ServerChatID=?",new String[] { msgBean.getMessageId() },
										null, null, "Date ASC");
										if(c.getCount() == 0){
											ContentValues cv = new ContentValues();
											cv.put("TargetUserID", mUserId);
											cv.put("UserID", msgBean.getSendUserId());
											cv.put("Msg", msgBean.getMessageBody() == null ? "" : msgBean.getMessageBody());
											cv.put("Date", msgBean.getSendTime());
											cv.put("Status", 1);
											cv.put("ServerChatID", msgBean.getMessageId());
											// An AlbumID greater than 0 marks an image message,
											// whose thumbnail is requested below.
											cv.put("AlbumID", Integer.parseInt(msgBean.getAlbumID()));
											RowID = mDB.insert("chatlog", null, cv);
											if(RowID >= 0){
												IDs.add(msgBean.getMessageId());
											}
											Logger.d(Tag,"DB Inserted...RowID:" + RowID);
										} else {
											isNotice = false;
											IDs.add(msgBean.getMessageId());
										}
										c.close();
										// アルバム画像取得
										if( Integer.parseInt(msgBean.getAlbumID()) > 0 ){
											SendMessageBean bean = new SendMessageBean();
											bean.setProcess("viewChatImage");
											bean.setUserId(mUserId);
											bean.setUserQ(mQ);
											bean.setToId(msgBean.getSendUserId());
											bean.setServerChatID(String.valueOf(msgBean.getMessageId()));
											bean.setDeviceChatID(String.valueOf(RowID));
											bean.setForced(0);
											bean.setIsServiceExecute(1);

											Logger.d(Tag, "WebSocketManager.isOpend() == "+WebSocketManager.isOpend());

											synchronized (mViewImageDatas) {
												mViewImageDatas.put(RowID, bean);
												if (WebSocketManager.isOpend()) {
													Set<?> set = mViewImageDatas.entrySet();
													Iterator<?> iImage = set.iterator();
													while (iImage.hasNext()) {
														Map.Entry me = (Map.Entry) iImage.next();
														Logger.d(Tag, "viewChatImage send buff " + JSON.encode(me.getValue()));
														WebSocketManager.send(JSON.encode(me.getValue()));
														iImage.remove();
													}
												}
											}
										}
									}
								}catch (SQLiteDiskIOException e) {
									// A disk I/O error skips the rest of this message, including
									// its ack entry and notification.
									continue;
								}
							}
						}
						// Local notifications run when PushType is 0 or GCMReg is false, the same
						// condition under which onStart pulls messages. For example, PushType 2
						// with GCMReg true shows none here.
						if( !(mSharedPreferences.getInt("PushType", 0) != 0 && mSharedPreferences.getBoolean("GCMReg", false))) {
							if( mSharedPreferences.getInt("settings_notifer",getResources().getInteger(R.integer.default_value_by_msg_notice)) != 0 && isNotice){
								Logger.d(Tag,"setnotification");
								   ChatUserIdManager chatUserIdManager = new ChatUserIdManager(getApplicationContext());
								   // No notification is shown when the sender's chat is the one
								   // ChatUserIdManager reports as shown in the foreground.
								   if(!((chatUserIdManager.getUserId() == Integer.parseInt(msgBean.getSendUserId())) && chatUserIdManager.FOREGROUND_VALUE.equals(chatUserIdManager.getStatus()))){
									Logger.d(Tag,"msgBean.getDouhouId ----"+ msgBean.getDouhouID());
									AppNotification Notificate = new AppNotification(ChatReceiverService.this);
									Notificate.notificationMessage(msgBean,
											mSharedPreferences.getInt("settings_manner",getResources().getInteger(R.integer.default_value_by_sound_config)),
											mSharedPreferences.getInt("settings_vibration",getResources().getInteger(R.integer.default_value_by_vib_config))
									);
								   }
							}
						}
					}
					// One ack is built per batch, even for an empty batch or one where nothing was
					// stored.
					MessageSuccessBean bean = new MessageSuccessBean();
					bean.setProcess("getMessageSuccess");
					bean.setUserId(mUserId);
					bean.setUserQ(mQ);
					bean.setMessageIds(IDs);
					bean.setCampaignMessageIds(CampaignIDs);
					bean.setSupportIds(SupportIDs);
					// DeviceChatId is the last RowID as text, or "-1" when nothing was inserted.
					bean.setDeviceChatId(new Integer((int)RowID).toString());
					// 閲覧中のUser情報を付ける
					ChatUserIdManager chatUserIdManager = new ChatUserIdManager(getApplicationContext());
					// Adds the id of the chat currently shown when ChatUserIdManager holds one
					// other than its default.
					if( ! (ChatUserIdManager.DEF_ID_VALUE == chatUserIdManager.getUserId()) ){
						bean.setViewTargetId(String.valueOf(chatUserIdManager.getUserId()));
					}
					// The ack is queued first so it survives a closed socket. When the socket is
					// closed, the branch returns before the clients are told, and the ack waits
					// for the next flush.
					synchronized (mMessageSuccessDatas) {
						mMessageSuccessDatas.put(RowID, bean);
						if (WebSocketManager.isOpend()) {
							Set<?> set = mMessageSuccessDatas.entrySet();
							Iterator<?> i = set.iterator();
							while(i.hasNext()){
								Map.Entry me = (Map.Entry)i.next();
								Logger.d(Tag, "getMessageSuccess send buff " + JSON.encode(me.getValue()));
								WebSocketManager.send(JSON.encode(me.getValue()));
								i.remove();
							}
						} else {
							Logger.d(Tag, "getMessageResult/websocket not opened");
							return;
						}
					}
					// update(-1, 0) tells each client to refresh rather than naming one row.
					for (int i = 0; i < mCallBackListCnt; i++) {
						try {
								Logger.d(Tag, "callbackList.update(-1)");
								callbackList.getBroadcastItem(i).update(-1,0);

						} catch (RemoteException e) {
						}
					}
				}// メッセージ送信結果
				else if ("sendMessageResult".equals(processBean.getProcess())) {
					// Result of a sendMessage. On success only the first message in the result is
					// used: its row, matched by DeviceChatId, is marked sent with the server id
					// and time.
					Logger.d(Tag,"sendMessageResult");
					MessageReceiveBean sendResult = JSON.decode(str,MessageReceiveBean.class);
					if (!"NG".equals(processBean.getResult())) {
						Iterator<MessageBean> mbIterator = sendResult.getMessages().iterator();
						if (mbIterator.hasNext()) {
							MessageBean msgBean = mbIterator.next();
							Logger.d(Tag,"sendmsgret_ServerChatID"+ msgBean.getMessageId());
							Logger.d(Tag,"sendmsgret_DeviceChatId"+ msgBean.getDeviceChatId());
							mMode = Integer.parseInt(msgBean.getMode());
							ContentValues cv = new ContentValues();
							cv.put("Status", 1);
							cv.put("ServerChatID", msgBean.getMessageId());
							cv.put("Date", msgBean.getSendTime());
							// In random mode the row's TargetUserID is taken from the result.
							if (mMode == chatActivity.CHAT_MODE_RANDOM) {
								Logger.d(Tag,"TargetUserID = " + msgBean.getTargetUserId());
								cv.put("TargetUserID", msgBean.getTargetUserId());
							}
							Logger.d(Tag,"update"+ msgBean.getDeviceChatId());

							// 画面の有無によらず送信済みにする
							mDB.update("chatlog",cv,"DeviceChatId=?",new String[] { msgBean.getDeviceChatId() });

							// Clients are notified until one call sequence finishes without a
							// RemoteException. The break then skips the rest, so at most one
							// client gets update, the mode callback and the review alert.
							for (int i = 0; i < mCallBackListCnt; i++) {
								try {
									callbackList.getBroadcastItem(i).update(Integer.parseInt(msgBean.getDeviceChatId()),
											Integer.parseInt(msgBean.getMessageId()));

									if (mMode == chatActivity.CHAT_MODE_RANDOM) {
										callbackList.getBroadcastItem(i).sendRandomChat();
									} else if (mMode == chatActivity.CHAT_MODE_BULK) {
										callbackList.getBroadcastItem(i).sendBulkChat();
									}
									mReviewAlertID = msgBean.getReviewAlertID();
									Logger.d(Tag,"reviewAlertID = " + mReviewAlertID);
							    	if (!mReviewAlertID.equals("0")){
										callbackList.getBroadcastItem(i).showReviewAlert(mReviewAlertID);
								    }
									break;
								} catch (RemoteException e) {
								}
							}
						}
					} else {
							Logger.d(Tag,"ErrCode"+ sendResult.getErrCode());
							// Codes 708, 709 and 713 to 716 ask each client to confirm a text
							// message. In bulk mode, only errors that arrive while mIsAlertFlag is
							// still true are passed on.
							if ("708".equals(sendResult.getErrCode()) ||
								"709".equals(sendResult.getErrCode()) ||
								"713".equals(sendResult.getErrCode()) ||
								"714".equals(sendResult.getErrCode()) ||
								"715".equals(sendResult.getErrCode()) ||
								"716".equals(sendResult.getErrCode())){
								Logger.d(Tag,"on Error");
								Logger.d(Tag,"mCallBackListCnt" +mCallBackListCnt);
								for (int i = 0; i < mCallBackListCnt; i++) {
									try {
										Logger.d(Tag,"Loop" +i);
										Iterator<MessageBean> mbIterator = sendResult.getMessages().iterator();
										if (mbIterator.hasNext()) {
											MessageBean msgBean = mbIterator.next();
											mMode = Integer.parseInt(msgBean.getMode());
											if ((mMode == chatActivity.CHAT_MODE_BULK && mIsAlertFlag) || mMode != chatActivity.CHAT_MODE_BULK) {
											callbackList.getBroadcastItem(i).needConfirmMsg(
														sendResult.getErrCode(),
														msgBean.getSendUserId(),
														msgBean.getDeviceChatId(),
														msgBean.getMessageId(),
														msgBean.getMessageBody());
												mReviewAlertID = msgBean.getReviewAlertID();
												if (!mReviewAlertID.equals("0")) {
													try {
														// Pauses 10 ms between the confirmation callback and
														// the review-alert callback.
														Thread.sleep(10);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
													callbackList.getBroadcastItem(i).showReviewAlert(mReviewAlertID);
												}
												if (mMode == chatActivity.CHAT_MODE_BULK){
													mIsAlertFlag = false;
												}
											}
										}
									} catch (RemoteException e) {
									}
								}
							}else if("1708".equals(sendResult.getErrCode()) ||
									"1709".equals(sendResult.getErrCode()) ||
									"1714".equals(sendResult.getErrCode()) ||
									"1715".equals(sendResult.getErrCode())) {
								// Codes 1708, 1709, 1714 and 1715 are the image-send counterpart
								// and pass the album id with the confirmation; no bulk-mode filter
								// applies to them.
								Logger.d(Tag,"on Error");
								Logger.d(Tag,"mCallBackListCnt" +mCallBackListCnt);
								for (int i = 0; i < mCallBackListCnt; i++) {
									try {
										Logger.d(Tag,"Loop" +i);
										Iterator<MessageBean> mbIterator = sendResult.getMessages().iterator();
										if (mbIterator.hasNext()) {
											MessageBean msgBean = mbIterator.next();

											callbackList.getBroadcastItem(i).needConfirmMsgForSendImage(
													sendResult.getErrCode(),
													msgBean.getDeviceChatId(),
													msgBean.getMessageId(),
													Integer.parseInt(msgBean.getAlbumID()));
											mReviewAlertID = msgBean.getReviewAlertID();
											if (!mReviewAlertID.equals("0")) {
												try {
													Thread.sleep(10);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												callbackList.getBroadcastItem(i).showReviewAlert(mReviewAlertID);
											}
										}
									} catch (RemoteException e) {
									}
								}
						} else {
							// Any other error code reports a generic send error to each client.
							for (int i = 0; i < mCallBackListCnt; i++) {
								try {
										callbackList.getBroadcastItem(i).sendError();
								} catch (RemoteException e) {
									Logger.d(Tag,"error -sendError");
									e.printStackTrace();
								}
							}
						}
					}
				}
				else if("viewChatImageResult".equals(processBean.getProcess()))
				{
					// Result of a viewChatImage request. On NG, codes 1508 and 1509 ask for
					// confirmation, 1510 is ignored, and any other code reports
					// viewChatImageError(false).
					Logger.d(Tag,"viewChatImageResult");
					ViewChatImageResultBean viewResult = JSON.decode(str,ViewChatImageResultBean.class);
					Logger.d(Tag,"ErrCode:"+viewResult.getErrCode());
				    if ("NG".equals(processBean.getResult())){
				    	Logger.d(Tag,"getDeviceChatId:"+viewResult.getDeviceChatId());
						if ("1508".equals(viewResult.getErrCode()) ||
							"1509".equals(viewResult.getErrCode())) {
							Logger.d(Tag,"on Error");
							Logger.d(Tag,"mCallBackListCnt" +mCallBackListCnt);
							for (int i = 0; i < mCallBackListCnt; i++) {
								try {
									Logger.d(Tag,"Loop" +i);
										callbackList.getBroadcastItem(i).needConfirmMsgForViewImage(
												viewResult.getErrCode(),
												viewResult.getDeviceChatId(),
												viewResult.getMessageId());
										mReviewAlertID = viewResult.getReviewAlertID();
										Logger.d(Tag,"reviewAlertID = " + mReviewAlertID);
										if (!mReviewAlertID.equals("0")) {
											try {
												Thread.sleep(10);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											callbackList.getBroadcastItem(i).showReviewAlert(mReviewAlertID);
					                    }
								} catch (RemoteException e) {
								}
							}
						}
						else if (!"1510".equals(viewResult.getErrCode())) {
							for (int i = 0; i < mCallBackListCnt; i++) {
								try {
									callbackList.getBroadcastItem(i).viewChatImageError(false);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					}else {
						try {
							// On success the thumbnail is downloaded from the server path. An
							// empty file name means the download failed, and clients get
							// viewChatImageError(true).
							String saveFileName = mImageCommon.getThumbnailFileFromServer(viewResult.getFilePath());
							if (!"".equals(saveFileName)) {
								// DB保存
								ContentValues cv = new ContentValues();
								Logger.d(Tag,"update"+ viewResult.getDeviceChatId());
								cv.put("ThumbnailFileName", saveFileName);
								cv.put("IsShowThumbnail", 1);

								// The row gets the thumbnail name and is flagged to show it. A
								// RemoteException from any client call on this success path ends
								// the branch at the outer catch, skipping the steps after it.
								mDB.update("chatlog", cv, "DeviceChatId=?", new String[] { viewResult.getDeviceChatId() });

								for (int i = 0; i < mCallBackListCnt; i++) {
									callbackList.getBroadcastItem(i).updateViewImage(
											Integer.parseInt(viewResult.getDeviceChatId()),
											Integer.parseInt(viewResult.getMessageId()),
											saveFileName);
								}
								// サーバのサムネイル画像削除
								if (!viewResult.getisThumbnailExisted()) {
									// When getisThumbnailExisted is false, the server is asked
									// through deleteThumbnail to remove the file at
									// getServerFilePath.
									ViewChatImageResultBean bean = new ViewChatImageResultBean();
									bean.setProcess("deleteThumbnail");
									bean.setUserId(mUserId);
									bean.setUserQ(mQ);
									bean.setServerFilePath(viewResult.getServerFilePath());
									Logger.d(Tag, "deleteThumbnail send buff");
									WebSocketManager.send(JSON.encode(bean));
								}
								for (int i = 0; i < mCallBackListCnt; i++) {
										// Each client is shown the review alert when its id is not
										// "0".
										mReviewAlertID = viewResult.getReviewAlertID();
										Logger.d(Tag,"reviewAlertID = " + mReviewAlertID);
										if (!mReviewAlertID.equals("0")){
											callbackList.getBroadcastItem(i).showReviewAlert(mReviewAlertID);
									    }
								}
							} else {
								for (int i = 0; i < mCallBackListCnt; i++) {
									callbackList.getBroadcastItem(i).viewChatImageError(true);
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				else if("deleteMessage".equals(processBean.getProcess())){
					// Server-side deletion of one message. The thumbnail name is read before the
					// row is deleted so the local file can still be found; deleteMessageSuccess
					// then confirms the id.
					String serverChatID = JSON.decode(str,DeleteMessageBean.class).getServerChatId();
					Logger.d(Tag, "delete target(serverChatID) "+ serverChatID);
					String ThumbnailFileName = "";
					Cursor c = mDB.query("chatlog", new String[] {"ThumbnailFileName" }, "(ServerChatID=?)",
							new String[] { serverChatID }, null, null, "");
					// If several rows match, the name of the last one is kept; with no matching
					// row the name stays "".
					boolean isEof = c.moveToFirst();
					while (isEof) {
						ThumbnailFileName = c.getString(0);
						isEof = c.moveToNext();
					}
					c.close();
					mDB.delete("chatlog", "ServerChatID=?", new String[] { serverChatID });
					mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(ThumbnailFileName));
					DeleteMessageSuccessBean bean = new DeleteMessageSuccessBean();
					bean.setProcess("deleteMessageSuccess");
					bean.setUserId(mUserId);
					bean.setUserQ(mQ);
					bean.setServerChatId(serverChatID);
					Logger.d(Tag, "deleteMessage send buff");
					WebSocketManager.send(JSON.encode(bean));
				}
				else if("deleteMessageSendResult".equals(processBean.getProcess())){
					// Server list of ids to delete after a deleteMessageSend. Each row and
					// thumbnail is removed as in a single deletion, but no success message is
					// sent. A disk I/O error stops the rest of the list.
					ArrayList<Integer> deleteChatIDs = JSON.decode(str,DeleteMessageSendBean.class).getDataList();
					Logger.d(Tag, "delete target(serverChatID) "+ deleteChatIDs);
					try {
						int n = deleteChatIDs.size();
						for (int i = 0;i < n;i++){
							String ThumbnailFileName = "";
							Cursor c = mDB.query("chatlog", new String[] {"ThumbnailFileName" }, "(ServerChatID=?)",
									new String[] { String.valueOf(deleteChatIDs.get(i)) }, null, null, "");
							boolean isEof = c.moveToFirst();
							while (isEof) {
								ThumbnailFileName = c.getString(0);
								isEof = c.moveToNext();
							}
							c.close();
							mDB.delete("chatlog", "ServerChatID=?",new String[]{String.valueOf(deleteChatIDs.get(i))});
							mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(ThumbnailFileName));
						}

					} catch (SQLiteDiskIOException e) {
					}
				}
				else if("checkDeleteMessageResult".equals(processBean.getProcess())){
					// Answer to checkDeleteMessage. Rows are removed as above, and the ids are
					// confirmed in one checkDeleteMessageSuccess joined by commas, e.g. [5, 9, 12]
					// gives "5,9,12". An empty list sends nothing.
					ArrayList<Integer> deleteChatIDs = JSON.decode(str,DeleteMessageSendBean.class).getDataList();
					Logger.d(Tag, "checkdelete target(serverChatID) "+ deleteChatIDs);
					try {
						if(deleteChatIDs.size() > 0) {
							String strDeleteIDs = "";
							int n = deleteChatIDs.size();
							for (int i = 0; i < n; i++) {
								String ThumbnailFileName = "";
								Cursor c = mDB.query("chatlog", new String[]{"ThumbnailFileName"}, "(ServerChatID=?)",
										new String[]{String.valueOf(deleteChatIDs.get(i))}, null, null, "");
								boolean isEof = c.moveToFirst();
								while (isEof) {
									ThumbnailFileName = c.getString(0);
									isEof = c.moveToNext();
								}
								c.close();
								mDB.delete("chatlog", "ServerChatID=?", new String[]{String.valueOf(deleteChatIDs.get(i))});
								mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(ThumbnailFileName));
								// A comma goes before every id except the first.
								if (i > 0) {
									strDeleteIDs += ",";
								}
								strDeleteIDs += String.valueOf(deleteChatIDs.get(i));
							}
							DeleteMessageSuccessBean checkDeleteMessageSuccess = new DeleteMessageSuccessBean();
							checkDeleteMessageSuccess.setProcess("checkDeleteMessageSuccess");
							checkDeleteMessageSuccess.setUserId(mUserId);
							checkDeleteMessageSuccess.setUserQ(mQ);
							checkDeleteMessageSuccess.setServerChatId(strDeleteIDs);
							Logger.d(Tag, "checkDeleteMessageSuccess send buff");
							WebSocketManager.send(JSON.encode(checkDeleteMessageSuccess));
						}
					} catch (SQLiteDiskIOException e) {
					}
				}
				else if("settings".equals(processBean.getProcess())){
					// Server-pushed notification settings are copied into the preferences that the
					// notification code above reads.
					SettingsBean settingsBean = JSON.decode(str,SettingsBean.class);
					settings(settingsBean);
				}
				else if("checkUnSendResult".equals(processBean.getProcess())){
					// Answer to checkUnsend, handled once per client: each incomplete id is
					// reported with unsend, and each completed one is marked sent in chatlog and
					// reported with update. The database update sits inside the client loop, so
					// with no registered client nothing is written, and with two clients it runs
					// twice.
					CheckUnsendBeanResult CheckUnsendResult = JSON.decode(str,CheckUnsendBeanResult.class);
					int[] unsendids;
					for (int i = 0; i < mCallBackListCnt; i++) {
						try {
							unsendids=CheckUnsendResult.getInComplatedID();
							if(unsendids != null){
								for(int unsendid : unsendids){
								    Logger.d(Tag, "unsendid="+ unsendid);
									callbackList.getBroadcastItem(i).unsend(unsendid);
								}
							}
							List<CheckUnsendMessageBean> ComplatedList;
								ComplatedList = CheckUnsendResult.getComplatedList();
							if(ComplatedList != null){
								for (Iterator<CheckUnsendMessageBean> iterator = ComplatedList.iterator(); iterator.hasNext();) {
									CheckUnsendMessageBean msgBean = iterator.next();
									Logger.d(Tag, "sended="+ msgBean.getDeviceChatID());
									ContentValues cv = new ContentValues();
									cv.put("Status", 1);
									cv.put("ServerChatID", msgBean.getServerChatID());
									cv.put("Date", msgBean.getSendTime());
									Logger.d(Tag,"update"+ msgBean.getServerChatID());
									mDB.update("chatlog",cv,"DeviceChatId=?",new String[] { new Integer(msgBean.getDeviceChatID()).toString() });

									callbackList.getBroadcastItem(i).update(msgBean.getDeviceChatID(),0);
								}
							}
						} catch (RemoteException e) {
						}
					}
				}
			}

			@Override
			public void onClose() {
				if (mAppOperate == 1) {
					reconnectFlg = false; // 再接続フラグをセット
					Logger.d(Tag, "connection close");

					// Reconnects only when PushType is 0 or GCMReg is false. Otherwise the socket
					// stays closed until send, getImage or the heartbeat starts reConnect.
					if (mSharedPreferences.getInt("PushType", 0) == 0 || !mSharedPreferences.getBoolean("GCMReg", false)) {
						Logger.d(Tag, "PUSH connection reconnect");
						reConnect();
					}

					if (mSharedPreferences.getInt("settings_icon", getResources().getInteger(R.integer.default_value_by_icon_disp)) == 1) {
						StatusIconManager icon = new StatusIconManager(getApplicationContext());
						icon.putNotice();
					}
				}
			}
		};

        // Connects to the address in R.string.websocket_addr using this handler.
        WebSocketManager.connect(getString(R.string.websocket_addr), eh);
	}

	private void settings(SettingsBean param){
		// Each value is committed separately.
		mSharedPreferences.edit().putInt("settings_icon",param.getIcon()).commit();
		mSharedPreferences.edit().putInt("settings_manner",param.getManner()).commit();
		mSharedPreferences.edit().putInt("settings_vibration",param.getVibration()).commit();
		mSharedPreferences.edit().putInt("settings_notifer",param.getNotifer()).commit();
		mSharedPreferences.edit().putInt("settings_alert_point",param.getAlertPoint()).commit();
	}

	/**
	 * Synchronized on the service, as is the stop step inside the task, so checking and setting
	 * mReconnectTimer can't interleave with clearing it. Each run while online connects,
	 * authenticates and requests all messages. It then flushes the acks, sends and image requests,
	 * and handles deletions according to the delete mode.
	 */
	private synchronized void reConnect() {
		if (mReconnectTimer != null) {
			return;	// 再接続タイマー動作中
		}
		// The timer is held in a final local so the task can cancel its own timer.
		final Timer timer = new Timer();
		mReconnectTimer = timer;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (mAppOperate == 1){
					Logger.d(Tag,"reConnect");
					// websocket set
					Logger.d(Tag,"connectChatServer");
					try {
						// The frames below are handed to WebSocketManager right after connect,
						// whether or not the connect succeeded.
						connectChatServer();
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
					}
					// initial connection
					ConnectReceiverBean bean = new ConnectReceiverBean();
					bean.setProcess("auth");
					bean.setUserId(mUserId);
					WebSocketManager.send(JSON.encode(bean));


					// initial getmessage
					SendMessageBean getMessageBean = new SendMessageBean();
					getMessageBean.setProcess("getMessage");
					getMessageBean.setUserId(mUserId);
					getMessageBean.setUserQ(mQ);
					getMessageBean.setToId("-1");
					getMessageBean.setGetMode("all");
					WebSocketManager.send(JSON.encode(getMessageBean));


					// getmessagesuccess
					synchronized (mMessageSuccessDatas) {
						Set<?> SuccessCallback = mMessageSuccessDatas.entrySet();
						Iterator<?> mi = SuccessCallback.iterator();
					    while(mi.hasNext()){
					        Map.Entry me = (Map.Entry)mi.next();
							Logger.d(Tag, "getMessageSuccess");
						    WebSocketManager.send(JSON.encode(me.getValue()));
						    mi.remove();
					    }
					}
					// send
					synchronized (mSendMsgs) {
						Set<?> sendMsg = mSendMsgs.entrySet();
						Iterator<?> mi = sendMsg.iterator();
					    while(mi.hasNext()){
					        Map.Entry me = (Map.Entry)mi.next();
							Logger.d("再接続時送信メッセージ",JSON.encode(me.getValue()));
					        // A sendMessage entry is removed only when send returns true, so it is
					        // retried on the next run or flush.
					        if (WebSocketManager.send(JSON.encode(me.getValue()))) {
					            mi.remove();
					        }
					    }
					}

					synchronized (mViewImageDatas) {
						Set<?> sendViweImages = mViewImageDatas.entrySet();
						Iterator<?> iImage = sendViweImages.iterator();
						while (iImage.hasNext()) {
							Map.Entry me = (Map.Entry) iImage.next();
							Logger.d(Tag, "viewChatImage send buff " + JSON.encode(me.getValue()));
							WebSocketManager.send(JSON.encode(me.getValue()));
							iImage.remove();
						}
					}
					// Pending user deletions are resent only in delete mode 0. The list is then
					// replaced, so they are sent once.
					if (mDeleteMode == 0) {
						synchronized(mUserDeleteChatIDs){
							if ( mUserDeleteChatIDs.size() > 0 ){
								DeleteMessageSendBean deleteMsg = new DeleteMessageSendBean();
								deleteMsg.setProcess("deleteMessageSend");
								deleteMsg.setUserId(mUserId);
								deleteMsg.setUserQ(mQ);
								deleteMsg.setDataList(mUserDeleteChatIDs);
								Logger.d(Tag, "DeleteMessageSend:" + String.valueOf(mUserDeleteChatIDs));
								WebSocketManager.send(JSON.encode(deleteMsg));
								mUserDeleteChatIDs = new ArrayList<Integer>();
							}
						}
					}
					if (mDeleteMode == 0 || mDeleteMode == 1){
						// checkdeletesuccess
						DeleteMessageSendBean checkDeleteMessageBean = new DeleteMessageSendBean();
						checkDeleteMessageBean.setProcess("checkDeleteMessage");
						checkDeleteMessageBean.setUserId(mUserId);
						checkDeleteMessageBean.setUserQ(mQ);
						WebSocketManager.send(JSON.encode(checkDeleteMessageBean));
					}
				} // 接続できたら再接続タイマーを停止
                // Stops retrying once onOpen has set the flag. Until then the task repeats every
                // 30 seconds, also in offline mode, where it does nothing else.
                if ( reconnectFlg == true ){
					synchronized (ChatReceiverService.this) {
						timer.cancel();
						mReconnectTimer = null;
					}
				}
			}

		}, 0, RECONNECT_TIME);
	}

	private void keepAlive() {
		// Sends a HeartbeatBean at once and then every 60 seconds while online.
		final Timer timer = new Timer();
		mKeepAliveTimer = timer;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				boolean ret = true;
				if (mAppOperate == 1) {
					try {
						// An exception starts reConnect. ret stays true in that case, so the check
						// below does not start it a second time.
						ret = WebSocketManager.send(JSON.encode(new HeartbeatBean()));
					} catch (Exception e) {
						Logger.d(Tag, "keepAlive err reconnect");
						reConnect();
					}
					if (!ret) {
						Logger.d(Tag, "keepAlive ret err reconnect");
						// A failed send with PushType 2 and GCMReg true cancels this heartbeat
						// timer. mSetKeepAlive stays true, so onStart does not start another; in
						// every other case reConnect is started.
						if (mSharedPreferences.getInt("PushType", 0) == 2 &&
								mSharedPreferences.getBoolean("GCMReg", false)) {
							timer.cancel();
						} else {
							reConnect();
						}
					}
				}
			}
		}, 0, HEARTBEAT_TIME);
	}

	/**
	 * 会員情報取得
	 *
	 * @return true:取得済み / false:未取得
	 */
	private boolean getUserInfo(){
		// Q.txt holds "userId,Q": "123,abc" sets mUserId to "123" and mQ to "abc" and returns
		// true. A line with no comma throws on index 1, which clears userId and gives false. An
		// empty id or the text "null" also gives false, as does content equal to
		// Utility.CODE_ERROR or empty. When the result is false, the fields keep their previous
		// values.
		boolean isGetData = false;
		String userId = "";
		String Q = Utility.getProperty(getString(R.string.storage_path)+ "Q.txt");
		/* QCODEを取得する */
		if (!Q.equals(Utility.CODE_ERROR) && !Q.equals("")) {
			userId = Q.split(",")[0];
			try {
				Q = Q.split(",")[1];
			} catch (ArrayIndexOutOfBoundsException e) {
				userId = "";
			}
			if ((userId != null) && (!"".equals(userId)) && (!"null".equals(userId))) {
				mQ = Q;
				mUserId = userId;
				Logger.d(Tag,"userID="+userId);
				isGetData = true;
    		} else {
    		    Logger.d(Tag,"no user data");
    		}
 		}
		return isGetData;
	}

    /**
     * AIDL entry points called by bound clients on binder threads. Each forwards to the server
     * through WebSocketManager and shares the queues and the callback list with the handler above.
     */
    private IChatReceiverService.Stub mChatReceiverServiceIf = new IChatReceiverService.Stub() {

		@Override
		public void send(String targetUserID, String msg, boolean forced,int DeviceChatID,int ServerChatID,int targetSex,int mode)
				throws RemoteException {
			// A DeviceChatID of -1 means a new message: a row is inserted and its id keys the
			// queue. Any other value is a resend of that existing row, so nothing is inserted. If
			// the insert fails, the bean is still queued under -1.
			Logger.d(Tag, "IChatReceiverService.send__DeviceChatID" + DeviceChatID);
				ContentValues cv = new ContentValues();
				cv.put("UserID", mUserId);
				cv.put("TargetUserID", targetUserID);
				cv.put("Msg", msg);
				// Local time in the form "yyyy/MM/dd HH:mm:ss". This is fixed-width, so text order
				// matches time order, which the "Date ASC" queries sort by.
				cv.put("Date", (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())));
				long RowID = -1;
				if(DeviceChatID == -1){
					try {
						RowID = mDB.insert("chatlog", null, cv);
					} catch (SQLiteDiskIOException e) {
						Toast.makeText(ChatReceiverService.this.getBaseContext(),getString(R.string.msg_error),
							Toast.LENGTH_LONG).show();
					}
					Logger.d(Tag,"inserted RowID="+ RowID);
				}else{
					RowID = DeviceChatID;
				}
				SendMessageBean bean = new SendMessageBean();
				bean.setProcess("sendMessage");
				bean.setUserId(mUserId);
				bean.setUserQ(mQ);
				bean.setToId(targetUserID);
				bean.setMessage(msg);
				bean.setAlbumID("0");
				bean.setDeviceChatID(String.valueOf(RowID));
				bean.setServerChatID(String.valueOf(ServerChatID));
				bean.setTargetSex(targetSex);
				bean.setMode(mode);
				if (forced) {
					bean.setForced(1);
				} else {
					bean.setForced(0);
				}
				// Queue first, then flush every pending bean. A failed send or a closed socket
				// starts reConnect, which resends whatever is left.
				synchronized (mSendMsgs) {
					mSendMsgs.put(RowID, bean);
					Logger.d(Tag, "WebSocketManager.isOpend() == "+WebSocketManager.isOpend());
					if (WebSocketManager.isOpend()) {
						Set<?> set = mSendMsgs.entrySet();
						Iterator<?> i = set.iterator();
						Boolean isOK = true;
						while(i.hasNext()){
					        Map.Entry me = (Map.Entry)i.next();
							Logger.d(Tag,"WebSocketManager.send buff = " + JSON.encode(me.getValue()));
					        if (WebSocketManager.send(JSON.encode(me.getValue()))) {
					            i.remove();
					        } else {
					            isOK = false;
					        }
					    }
						if(isOK == false){
							reConnect();
						}
					} else {
						reConnect();
					}
				}
				// Clients get update with the DeviceChatID argument, which is -1 for a new
				// message, not the inserted row id.
				for (int i = 0; i < mCallBackListCnt; i++) {
					try {
						Logger.d(Tag,"callbackList.update(" + DeviceChatID + ")");
						callbackList.getBroadcastItem(i).update(DeviceChatID,0);
					} catch (RemoteException e) {
				}
			}
		}

		@Override
		public void sendImage(String targetUserID, String imgFilePath,
				boolean forced, int DeviceChatID, int ServeChatID,int AlbumID,boolean isDoUpload,int mode) throws RemoteException {
			// A non-empty path is first turned into a local thumbnail within the
			// ThumbnailImageMaxWidth and ThumbnailImageMaxHeight preferences. If that fails,
			// clients get sendImageError(false, true) and nothing is stored.
			Logger.d(Tag, "IChatReceiverService.sendImage__DeviceChatID" + DeviceChatID);
			String thumbnailFileName = "";
			int sendAlbumID = AlbumID;
			if (!"".equals(imgFilePath)) {
				thumbnailFileName = mImageCommon.saveThumbnailFromDevice(imgFilePath,
						mSharedPreferences.getInt("ThumbnailImageMaxWidth", 0),
						mSharedPreferences.getInt("ThumbnailImageMaxHeight", 0));
				if ("".equals(thumbnailFileName)) {
					for (int i = 0; i < mCallBackListCnt; i++) {
						try {
							Logger.d(Tag, "callbackList.sendImageError(" + DeviceChatID + ")");
							callbackList.getBroadcastItem(i).sendImageError(false,true);
						} catch (RemoteException e) {
						}
					}
					return;
				}
			}
			ContentValues cv = new ContentValues();
			cv.put("UserID",mUserId);
			cv.put("TargetUserID",targetUserID);
			cv.put("LocalFilePath", imgFilePath);
			cv.put("ThumbnailFileName", thumbnailFileName);
			cv.put("IsShowThumbnail", 1);
			cv.put("Msg", "");
			cv.put("Date", (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())));
			long RowID = -1;

			// Same rule as in send: -1 inserts a new row, and any other value reuses that row.
			if(DeviceChatID == -1){
				try {
					RowID = mDB.insert("chatlog", null, cv);
				} catch (SQLiteDiskIOException e) {
				}
				Logger.d(Tag,"inserted RowID="+ RowID);
			}else{
				RowID = DeviceChatID;
			}
			for (int i = 0; i < mCallBackListCnt; i++){
				try {
					Logger.d(Tag, "callbackList.update(" + DeviceChatID + ")");
					callbackList.getBroadcastItem(i).update(DeviceChatID, 0);
				} catch (RemoteException e) {
				}
			}
			// When either the path or the thumbnail name is empty, as on a resend, both are read
			// from the row matching DeviceChatID.
			if (isDoUpload){
				if ("".equals(imgFilePath) || "".equals(thumbnailFileName)) {
					Cursor c = mDB.query("chatlog", new String[] {
							"LocalFilePath", "ThumbnailFileName" },
							"DeviceChatID=?", new String[] { String.valueOf(DeviceChatID) },
							null, null, "Date ASC");
					if (c.moveToFirst()) {
						imgFilePath = c.getString(0);
						thumbnailFileName = c.getString(1);
					}
					c.close();
				}
				// 画像をアップロードする
				String postUrl = "https://"+ getResources().getString(R.string.domain)
						+ "/api_receive_album.php?id="+ mUserId +"&Q="+ mQ
						+ "&width="+ mSharedPreferences.getInt("UploadImageWidth", 0);
				// Uploads to api_receive_album.php on R.string.domain with id, Q and width as
				// query parameters. The returned album id is then sent with the message.
				int uploadAlbumID = mImageCommon.uploadAlbumImageFile(imgFilePath, postUrl,
						mSharedPreferences.getInt("UploadImageWidth", 0),mUserId);
				// An album id of 0 or less means the upload failed. The row and its thumbnail are
				// removed and clients are told to drop the view, so nothing is queued.
				if (uploadAlbumID <= 0) {
					// アップロードに失敗した場合は履歴に保存しない
					mDB.delete("chatlog", "DeviceChatID=?",
							new String[] { String.valueOf(RowID) });
					mImageCommon.deleteFile(mImageCommon.getThumbnailFilePath(thumbnailFileName));
					for (int i = 0; i < mCallBackListCnt; i++) {
						try {
							Logger.d(Tag, "callbackList.update(" + RowID + ")");
							callbackList.getBroadcastItem(i).deleteView((int)RowID);
							callbackList.getBroadcastItem(i).sendImageError(false,false);
						} catch (RemoteException e) {
						}
					}
					return;
				} else {
					Logger.d(Tag," insert --get albumID:" + uploadAlbumID);
					ContentValues values = new ContentValues();
					values.put("AlbumID", uploadAlbumID);
					mDB.update("chatlog", values,"DeviceChatId=?", new String[]{String.valueOf(RowID)});
					sendAlbumID = uploadAlbumID;
				}
			}
			SendMessageBean bean = new SendMessageBean();
			bean.setProcess("sendMessage");
			bean.setUserId(mUserId);
			bean.setUserQ(mQ);
			bean.setToId(targetUserID);
			bean.setMessage("");
			bean.setAlbumID(String.valueOf(sendAlbumID));
			bean.setDeviceChatID(String.valueOf(RowID));
			bean.setServerChatID(String.valueOf(ServeChatID));
			bean.setMode(mode);
			if (forced) {
				bean.setForced(1);
			} else {
				bean.setForced(0);
			}
			// Same queue-and-flush step as in send.
			synchronized (mSendMsgs) {
				mSendMsgs.put(RowID, bean);
				Logger.d(Tag, "WebSocketManager.isOpend() == "+WebSocketManager.isOpend());
				if (WebSocketManager.isOpend()) {
					Set<?> set = mSendMsgs.entrySet();
					Iterator<?> i = set.iterator();
					Boolean isOK = true;
					 while(i.hasNext()){
				        Map.Entry me = (Map.Entry)i.next();
				        Logger.d(Tag,"WebSocketManager.send buff = "+JSON.encode(me.getValue()));
				        if (WebSocketManager.send(JSON.encode(me.getValue()))) {
				            i.remove();
				        } else {
				            isOK = false;
				        }
				    }
					if(isOK == false) {
						reConnect();
					}
				} else {
					reConnect();
				}
			}
		}

		@Override
		public void getImage(String targetUserID, boolean forced, int DeviceChatID, int SeverChatID)
				throws RemoteException {
			// This request is not queued but sent once. A failed send or closed socket reports
			// viewChatImageError(false) and starts reConnect; a successful send is answered in
			// viewChatImageResult.
			Logger.d(Tag, "IChatReceiverService.getImage chatID:" + SeverChatID);
			SendMessageBean bean = new SendMessageBean();
			bean.setProcess("viewChatImage");
			bean.setUserId(mUserId);
			bean.setUserQ(mQ);
			bean.setToId(targetUserID);
			bean.setServerChatID(String.valueOf(SeverChatID));
			bean.setDeviceChatID(String.valueOf(DeviceChatID));
			bean.setIsServiceExecute(0);
			if (forced) {
				bean.setForced(1);
			} else {
				bean.setForced(0);
			}
			Boolean ret = true;
			Logger.d(Tag, "WebSocketManager.isOpend() == "+WebSocketManager.isOpend());
			if (WebSocketManager.isOpend()) {
				ret = WebSocketManager.send(JSON.encode(bean));
			} else {
				ret = false;
			}
			if (!ret) {
				for (int i = 0; i < mCallBackListCnt; i++) {
					try {
						Logger.d(Tag,"callbackList.viewChatImageError("+ DeviceChatID + ")");
						callbackList.getBroadcastItem(i).viewChatImageError(false);
					} catch (RemoteException e) {
					}
				}
				reConnect();
			}
		}

		@Override
		public void auth(String targetUserID) throws RemoteException {

			// Dropped when the socket is closed; no reconnect is started.
			if (WebSocketManager.isOpend()) {
				Logger.d(Tag, "auth");
				SendMessageBean bean = new SendMessageBean();
				bean.setProcess("auth");
				bean.setUserId(mUserId);
				bean.setUserQ(mQ);
				bean.setToId(targetUserID);
				WebSocketManager.send(JSON.encode(bean));
			}
		}

		@Override
		public void getmsg(String targetUserID, String myId, String myQ)
				throws RemoteException {

			// Uses the caller's id and Q rather than the stored ones and sets no getMode. The
			// request is dropped when the socket is closed.
			if (WebSocketManager.isOpend()) {
				Logger.d(Tag, "getmsg");
				SendMessageBean bean = new SendMessageBean();
				bean.setProcess("getMessage");
				bean.setUserId(myId);
				bean.setUserQ(myQ);
				bean.setToId(targetUserID);
				WebSocketManager.send(JSON.encode(bean));
			}
		}

		@Override
		public void checkunsend(String TargetUserID) {
			try {
				// Builds "Status=? AND TargetUserID=?" with Status "0", then one placeholder per
				// excluded id. With m_UnSendID [4, 7], the clause ends "AND DeviceChatID NOT
				// IN(?,?)" and the arguments are "0", the target, "4", "7". An empty list adds no
				// NOT IN.
				String where ="Status=? AND TargetUserID=?";
				ArrayList<String> DeviceChatIDValues = new ArrayList<String>();
				DeviceChatIDValues.add("0");
				DeviceChatIDValues.add(TargetUserID);
				if(!m_UnSendID.isEmpty()){
					where += " AND DeviceChatID NOT IN(";
				}
				int cnt=0;
				for(int ID : m_UnSendID){
					if(cnt>0) where +=",";
					where +="?";
					DeviceChatIDValues.add(String.valueOf(ID));
					cnt++;
				}
				if(cnt>0) where +=")";
				Cursor c = mDB.query("chatlog",new String[] { "TargetUserID", "DeviceChatID", "Msg", "Date","AlbumID"},
										where, DeviceChatIDValues.toArray(new String[]{}), null, null, "Date ASC");
				boolean isEof = c.moveToFirst();
				List<CheckUnsendMessageBean> list = new ArrayList<CheckUnsendMessageBean>();
				boolean exist = false;
				while (isEof) {
					CheckUnsendMessageBean listCheckUnsendMessageBean = new CheckUnsendMessageBean();
					listCheckUnsendMessageBean.setTargetUserID(c.getInt(0));
					listCheckUnsendMessageBean.setDeviceChatID(c.getInt(1));
					listCheckUnsendMessageBean.setMsg(c.getString(2));
					listCheckUnsendMessageBean.setSendTime(c.getString(3));
					listCheckUnsendMessageBean.setAlbumID(c.getInt(4));

					list.add(listCheckUnsendMessageBean);
					isEof = c.moveToNext();
					exist = true;
				}
				c.close();
				// checkUnsend is sent only when at least one row was found; the reply comes back
				// as checkUnSendResult.
				if (exist) {
					CheckUnsendBean bean = new CheckUnsendBean();
					bean.setProcess("checkUnsend");
					bean.setUserId(mUserId);
					bean.setUserQ(mQ);
					bean.setDataList(list);
					Logger.d(Tag, "unsendcheck");
					WebSocketManager.send(JSON.encode(bean));
				}
				}catch(SQLiteDiskIOException e){
			}
		}

		@Override
		public void deleteSend() throws RemoteException {
			Logger.d(Tag,"IChatReceiverService.deleteSend");
			ArrayList<Integer> list = new ArrayList<Integer>();
			try {
				// Rows flagged Del=1 that have a ServerChatID above 0 are collected in date order.
				Cursor c = mDB.query("chatlog",new String[] { "ServerChatID" }, "Del=?",
						new String[]{"1"}, null, null, "Date ASC");
				boolean isEof = c.moveToFirst();
				while (isEof) {
					if( c.getInt(0) > 0 ){
						list.add(c.getInt(0));
					}
					isEof = c.moveToNext();
				}
				c.close();
				if( list.size() != 0 ){
					DeleteMessageSendBean bean = new DeleteMessageSendBean();
					bean.setProcess("deleteMessageSend");
					bean.setUserId(mUserId);
					bean.setUserQ(mQ);
					bean.setDataList(list);
					// A copy is kept as pending before sending. It is cleared only when the socket
					// was open; otherwise reConnect resends it in delete mode 0.
					synchronized (mUserDeleteChatIDs) {
						mUserDeleteChatIDs = new ArrayList<>(list);

						Logger.d(Tag, "DeleteMessageSend:" + String.valueOf(mUserDeleteChatIDs));
						if (WebSocketManager.isOpend()) {
							WebSocketManager.send(JSON.encode(bean));
							mUserDeleteChatIDs = new ArrayList<Integer>();
						}
					}
				}
			} catch (SQLiteDiskIOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void addUnSendList(int inComplatedID) throws RemoteException {
			Logger.d(Tag,"addUnSendList");
			// Adds the id only when it is absent, so each value occurs at most once.
			if(m_UnSendID.indexOf(Integer.valueOf(inComplatedID)) == -1) m_UnSendID.add(Integer.valueOf(inComplatedID));
		}

		@Override
		public void removeUnSendList(int inComplatedID) throws RemoteException {
			Logger.d(Tag,"removeUnSendList");
			ArrayList<Integer> target = new ArrayList<Integer>();
			// Compares by value through unboxing, collects the indexes first, then removes them
			// with remove(int index). Since ids are unique there is at most one index, e.g. [3, 8,
			// 5] minus 8 removes index 1 and leaves [3, 5].
			for(int i=0;i<m_UnSendID.size();i++){
				if(m_UnSendID.get(i)==inComplatedID){
					target.add(i);
				}
			}
			for(int i:target){
				m_UnSendID.remove(i);
			}
		}

		@Override
		public void clearUnSendList() throws RemoteException {
			Logger.d(Tag,"clearUnSendList");
			m_UnSendID.clear();
		}

		@Override
		public void registerCallback(IChatReceiverServiceCallback callback)
				throws RemoteException {
			Logger.d(Tag, "registerCallback");
			Logger.d(Tag, "mCallBackListCnt" + mCallBackListCnt);
			// Before registering, every callback in the open broadcast is unregistered and the
			// broadcast finished, so only the newest client stays registered.
			if (mCallBackListCnt > 0){
				for (int i = 0; i < mCallBackListCnt; i++) {
					callbackList.unregister(callbackList.getBroadcastItem(i));
				}
				callbackList.finishBroadcast();
			}
			Logger.d(Tag, "mCallBackListCnt" + mCallBackListCnt);
			// The broadcast begun here stays open, so other methods can call getBroadcastItem(i)
			// for i below mCallBackListCnt. It is finished on the next register or unregister
			// call.
			callbackList.register(callback);
			mCallBackListCnt = callbackList.beginBroadcast();
			Logger.d(Tag, "mCallBackListCnt" + mCallBackListCnt);
		}

		@Override
		public void unregisterCallback(IChatReceiverServiceCallback callback)
				throws RemoteException {
			Logger.d(Tag,"unregisterCallback");
			Logger.d(Tag,"mCallBackListCnt" +mCallBackListCnt);
			// The argument is not used: every callback in the open broadcast is unregistered. The
			// count then drops to 0, so notify loops do nothing until the next registerCallback.
			if (mCallBackListCnt > 0){
				for (int i = 0; i < mCallBackListCnt; i++) {
					callbackList.unregister(callbackList.getBroadcastItem(i));
				}
				callbackList.finishBroadcast();
			}
		    mCallBackListCnt = 0;
		}
	};
}
