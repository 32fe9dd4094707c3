/*
 * Builds and posts a status-bar notification for one incoming MessageBean. The sender id picks one
 * of four kinds: -1 is a campaign, -2 a support reply, a positive album id an image in a chat, and
 * anything else a chat text. Each kind takes its ticker, title and text from string resources. The
 * two system kinds open App when tapped, while chats open chatActivity for the sender. The sender
 * id also keys both the PendingIntent and the notification id, so a new message from the same
 * sender replaces the earlier one.
 */
package moc.choppertaro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import moc.choppertaro.util.Logger;

import receiver.Bean.MessageBean;

public class AppNotification {
    private String TAG = "Notificate";
	public Context context;
    public AppNotification(Context _context){
    	this.context = _context;
    }

	/**
	 * isNoticeSound and isNoticeCodec take effect only when exactly 1, and any other value leaves
	 * sound or vibration off; getSendUserId must parse as an int, or new Integer throws
	 * NumberFormatException.
	 */
	public void notificationMessage(MessageBean messageBean, int isNoticeSound, int isNoticeCodec) {
		String ns = Context.NOTIFICATION_SERVICE;
		String titleTmp = "";
		String contentTitle = "";
		String contentText = "";
		Logger.d(TAG, "messageBean.getSendUserId() " + messageBean.getSendUserId());

		if ( new Integer(messageBean.getSendUserId()).intValue() == -1 ) {
			// {AppName} is escaped for replaceAll because braces are regex syntax; the
			// {TargetName} cases use literal replace instead.
			titleTmp = context.getString(R.string.notification_ticker_text_for_campagin).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
			contentTitle = context.getString(R.string.notification_content_title_for_campagin).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
			contentText = messageBean.getMessageBody();
			// The body is cut to the configured length; e.g. a limit of 20 keeps the first 20
			// characters of a 30-character body.
			if ( contentText.length() > context.getResources().getInteger(R.integer.notice_receive_chat_content_length) ) {
				contentText = contentText.substring(0, context.getResources().getInteger(R.integer.notice_receive_chat_content_length));
			}
		} else if ( new Integer(messageBean.getSendUserId()).intValue() == -2 ) {
			titleTmp = context.getString(R.string.notification_ticker_text_for_support_reply).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
			contentTitle = context.getString(R.string.notification_content_title_for_support_reply).replaceAll("\\{AppName\\}", context.getString(R.string.app_name));
			contentText = messageBean.getMessageBody();
			if ( contentText.length() > context.getResources().getInteger(R.integer.notice_support_reply_content_length) ) {
				contentText = contentText.substring(0, context.getResources().getInteger(R.integer.notice_support_reply_content_length));
			}
		} else if(messageBean.getAlbumID() != null && Integer.valueOf(messageBean.getAlbumID()) > 0) {
			titleTmp = context.getString(R.string.notification_ticker_text_for_chat_image).replace("{TargetName}", messageBean.getSendUserName());
			contentTitle = context.getString(R.string.notification_content_title_for_chat_image).replace("{TargetName}", messageBean.getSendUserName());
			contentText = context.getString(R.string.notification_content_text_for_chat_image).replace("{TargetName}", messageBean.getSendUserName());
		} else {
			titleTmp = context.getString(R.string.notification_ticker_text_for_chat).replace("{TargetName}", messageBean.getSendUserName());
			contentTitle = context.getString(R.string.notification_content_title_for_chat).replace("{TargetName}", messageBean.getSendUserName());
			contentText = messageBean.getMessageBody();
			if ( contentText.length() > context.getResources().getInteger(R.integer.notice_receive_chat_content_length) ) {
				contentText = contentText.substring(0, context.getResources().getInteger(R.integer.notice_receive_chat_content_length));
			}
		}

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(ns);
        
        // 新建意图。且指定当点击通知行View之后，自启本身
        Intent intent;
        if (messageBean.getSendUserId().equals("-1")){
            intent = new Intent(this.context, App.class);
            intent.putExtra("userId", messageBean.getSendUserId());
            intent.putExtra("douhouID",messageBean.getDouhouID());
        }else if (messageBean.getSendUserId().equals("-2")){
            intent = new Intent(this.context, App.class);
            intent.putExtra("userId", messageBean.getSendUserId());
            intent.putExtra("MailId",messageBean.getSupportID());
            intent.putExtra("MailNo",messageBean.getSupportNo());
        } else {
            intent = new Intent(this.context, chatActivity.class);
            intent.putExtra("targetUserID", messageBean.getSendUserId());
            intent.putExtra("targetUserName", messageBean.getSendUserName());
        }
        
        // The request code is the sender id, so with FLAG_UPDATE_CURRENT a later message from the
        // same sender rewrites the extras of the existing PendingIntent rather than adding
        // another.
        final PendingIntent contentIntent = PendingIntent.getActivity(
        		this.context, new Integer(messageBean.getSendUserId()).intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder.setContentIntent(contentIntent);
        builder.setTicker(titleTmp);
        builder.setSmallIcon(R.drawable.status_msg_icon);
        builder.setContentText(contentText);
        builder.setContentTitle(contentTitle);
        builder.setWhen(System.currentTimeMillis());
        if ( isNoticeSound == 1 ) {
        	builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        if ( isNoticeCodec == 1 ) {
          // No delay, then 500 ms of vibration.
          long[] vibratePattern = {0, 500};
          builder.setVibrate(vibratePattern);
        }
        // Removed from the status bar once tapped.
        builder.setAutoCancel(true);
        // The id is the sender id times 10: sender 123 uses 1230, a campaign -10 and a support
        // reply -20, so each sender has one slot.
        notificationManager.notify((new Integer(messageBean.getSendUserId()).intValue() * 10), builder.build());
	}
}
