/*
 * JavaBean used for two messages, the image viewing result and the server's request to delete a
 * thumbnail, so each message fills only the fields it needs. It carries the user fields, chat and
 * message IDs, an error code, a review alert ID, the thumbnail path to fetch, the server-side
 * thumbnail path and a flag for whether the thumbnail exists. Every String field is null until
 * set.
 */
package receiver.Bean;

/**
 * 画像閲覧結果 (viewChatImageResult) と、サーバのサムネイル削除要求 (deleteThumbnail)
 */
public class ViewChatImageResultBean {

	private String process;
	private String userId;
	private String userQ;
	private String errCode;
	private String deviceChatId;
	private String messageId;
	private String reviewAlertID;
	private String filePath;			// 取得するサムネイルのパス
	private String serverFilePath;		// サーバのサムネイル画像
	/**
	 * false until the JSON sets it; the setter below is how the key is bound.
	 */
	private boolean isThumbnailExisted;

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

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getDeviceChatId() {
		return deviceChatId;
	}

	public void setDeviceChatId(String deviceChatId) {
		this.deviceChatId = deviceChatId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getReviewAlertID() {
		return reviewAlertID;
	}

	public void setReviewAlertID(String reviewAlertID) {
		this.reviewAlertID = reviewAlertID;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getServerFilePath() {
		return serverFilePath;
	}

	public void setServerFilePath(String serverFilePath) {
		this.serverFilePath = serverFilePath;
	}

	public boolean getisThumbnailExisted() {
		return isThumbnailExisted;
	}

	// JSONの "isThumbnailExisted" をJSONICがこのsetterで設定する
	public void setIsThumbnailExisted(boolean isThumbnailExisted) {
		this.isThumbnailExisted = isThumbnailExisted;
	}
}
