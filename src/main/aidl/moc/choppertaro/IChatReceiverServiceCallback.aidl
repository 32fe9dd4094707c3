package moc.choppertaro;

// ChatReceiverService -> chatActivity
interface IChatReceiverServiceCallback {
	void update(int DeviceChatID, int ServerChatID);
	void updateViewImage(int DeviceChatID, int ServerChatID, String FileName);
	void needConfirmMsg(String ErrCode, String UserID, String DeviceChatID, String ServerChatID, String Msg);
	void needConfirmMsgForSendImage(String ErrCode, String DeviceChatID, String ServerChatID, int AlbumID);
	void needConfirmMsgForViewImage(String ErrCode, String DeviceChatID, String ServerChatID);
	void sendError();
	void sendImageError(boolean isServerSuccess, boolean isFileExists);
	void viewChatImageError(boolean isServerSuccess);
	void unsend(int inComplatedIDs);
	void deleteView(int DeviceChatID);
	void showReviewAlert(String ReviewAlertID);
	void sendRandomChat();
	void sendBulkChat();
}
