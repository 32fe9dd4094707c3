package moc.choppertaro;

import moc.choppertaro.IChatReceiverServiceCallback;

// chatActivity -> ChatReceiverService
interface IChatReceiverService {
	void send(String targetUserID, String msg, boolean forced, int DeviceChatID, int ServerChatID, int targetSex, int mode);
	void sendImage(String targetUserID, String imgFilePath, boolean forced, int DeviceChatID, int ServeChatID, int AlbumID, boolean isDoUpload, int mode);
	void getImage(String targetUserID, boolean forced, int DeviceChatID, int SeverChatID);
	void auth(String targetUserID);
	void getmsg(String targetUserID, String myId, String myQ);
	void checkunsend(String TargetUserID);
	void deleteSend();
	void addUnSendList(int inComplatedID);
	void removeUnSendList(int inComplatedID);
	void clearUnSendList();
	void registerCallback(IChatReceiverServiceCallback callback);
	void unregisterCallback(IChatReceiverServiceCallback callback);
}
