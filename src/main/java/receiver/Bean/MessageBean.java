/*
 * Holds one chat message with every field as a string, including message, sender and target IDs,
 * body, send time and mode. Most getters return the field as stored. getAlbumID, getSupportID and
 * getSupportNo return "0" when their field is null, so callers of those three never see null.
 * Unlike SendMessageBean, it does not extend Bean and has no version.
 */
package receiver.Bean;

public class MessageBean {
	
	private String messageId;
	private String douhouID;
	private String sendUserId;
	private String sendUserName;
	private String messageBody;
	private String sendTime;
	private String deviceChatId;
	private String albumID;
	private String supportID;
	private String supportNo;
	private String reviewAlertID;
	private String mode;
	private String targetUserId;
	
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getDouhouID() {
		return douhouID;
	}
	public void setDouhouID(String douhouID) {
		this.douhouID = douhouID;
	}
	public String getSendUserId() {
		return sendUserId;
	}
	public void setSendUserId(String sendUserId) {
		this.sendUserId = sendUserId;
	}
	public String getSendUserName() {
		return sendUserName;
	}
	public void setSendUserName(String sendUserName) {
		this.sendUserName = sendUserName;
	}
	public String getMessageBody() {
		return messageBody;
	}
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	public void setDeviceChatId(String deviceChatId) {
		this.deviceChatId = deviceChatId;
	}
	public String getDeviceChatId() {
		return deviceChatId;
	}
	public String getAlbumID() {
		// Only null is replaced with "0"; an empty string is returned as it is.
		return albumID == null ? "0" : albumID;
	}
	public void setAlbumID(String albumID) {
		this.albumID = albumID;
	}
	public String getSupportID() {
		// Same rule as getAlbumID: null reads as "0".
		return supportID == null ? "0" : supportID;
	}
	public void setSupportID(String supportID) {
		this.supportID = supportID;
	}
	public String getSupportNo() {
		// Same rule as getAlbumID: null reads as "0".
		return supportNo == null ? "0" : supportNo;
	}
	public void setSupportNo(String supportNo) {
		this.supportNo = supportNo;
	}
	public String getReviewAlertID() {
		// No default here, so this returns null if never set.
		return reviewAlertID;
	}
	public void setReviewAlertID(String reviewAlertID) {
		this.reviewAlertID = reviewAlertID;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getTargetUserId() {
		return targetUserId;
	}
	public void setTargetUserId(String targetUserId) {
		this.targetUserId = targetUserId;
	}
}
