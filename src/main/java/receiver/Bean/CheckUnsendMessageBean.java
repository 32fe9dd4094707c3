/*
 * One message from an unsent-message check, made of target user, server and device chat IDs, text,
 * album ID and send time, with plain getters and setters that do no checking.
 */
package receiver.Bean;

public class CheckUnsendMessageBean {

	private int TargetUserID;
	private int ServerChatID;
	/**
	 * Chat IDs are ints here, while DeleteMessageBean and SendMessageBean hold chat IDs as
	 * strings.
	 */
	private int DeviceChatID;
	private String Msg;
	private int AlbumID;
	/**
	 * Kept as a string; no date parsing happens in this class.
	 */
	private String SendTime;

	public int getTargetUserID() {
		return TargetUserID;
	}

	public void setTargetUserID(int TargetUserID) {
		this.TargetUserID = TargetUserID;
	}

	public int getServerChatID() {
		return ServerChatID;
	}

	public void setServerChatID(int ServerChatID) {
		this.ServerChatID = ServerChatID;
	}

	public int getDeviceChatID() {
		return DeviceChatID;
	}

	public void setDeviceChatID(int DeviceChatID) {
		this.DeviceChatID = DeviceChatID;
	}

	public String getMsg() {
		return Msg;
	}

	public void setMsg(String Msg) {
		this.Msg = Msg;
	}

	public int getAlbumID() {
		return AlbumID;
	}

	public void setAlbumID(int AlbumID) {
		this.AlbumID = AlbumID;
	}

	public String getSendTime() {
		return SendTime;
	}

	public void setSendTime(String SendTime) {
		this.SendTime = SendTime;
	}
}
