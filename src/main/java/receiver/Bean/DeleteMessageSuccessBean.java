/*
 * JavaBean for the deletion-finished notice. serverChatId stays one String even when it holds
 * several IDs, so a reader splits it on commas, e.g. 12,15 gives 12 and 15.
 */
package receiver.Bean;

/**
 * 削除完了通知。serverChatId はカンマ区切りで複数のこともある
 */
public class DeleteMessageSuccessBean {

	private String process;
	private String userId;
	private String userQ;
	private String serverChatId;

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

	public String getServerChatId() {
		return serverChatId;
	}

	public void setServerChatId(String serverChatId) {
		this.serverChatId = serverChatId;
	}
}
