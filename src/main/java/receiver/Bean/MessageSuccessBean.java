/*
 * JavaBean for the getMessageSuccess acknowledgement sent after messages arrive. It reports the
 * received IDs in three separate lists, messageIds, campaignMessageIds and supportIds, together
 * with the user fields, one device chat ID and the ID of the user being viewed. All IDs are
 * Strings, and the setters store each list as passed, without copying.
 */
package receiver.Bean;

import java.util.List;

/**
 * 受信完了通知 (process "getMessageSuccess")
 */
public class MessageSuccessBean {

	private String process;
	private String userId;
	private String userQ;
	/**
	 * Each list is null until set; the bean adds no empty default.
	 */
	private List<String> messageIds;
	private List<String> campaignMessageIds;
	private List<String> supportIds;
	private String deviceChatId;
	private String viewTargetId;	// 閲覧中のユーザID

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserQ() {
		return userQ;
	}

	public void setUserQ(String userQ) {
		this.userQ = userQ;
	}

	public List<String> getMessageIds() {
		return messageIds;
	}

	public void setMessageIds(List<String> messageIds) {
		this.messageIds = messageIds;
	}

	public List<String> getCampaignMessageIds() {
		return campaignMessageIds;
	}

	public void setCampaignMessageIds(List<String> campaignMessageIds) {
		this.campaignMessageIds = campaignMessageIds;
	}

	public List<String> getSupportIds() {
		return supportIds;
	}

	public void setSupportIds(List<String> supportIds) {
		this.supportIds = supportIds;
	}

	public String getDeviceChatId() {
		return deviceChatId;
	}

	public void setDeviceChatId(String deviceChatId) {
		this.deviceChatId = deviceChatId;
	}

	public String getViewTargetId() {
		return viewTargetId;
	}

	public void setViewTargetId(String viewTargetId) {
		this.viewTargetId = viewTargetId;
	}
}
