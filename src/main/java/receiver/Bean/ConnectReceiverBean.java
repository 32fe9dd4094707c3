/*
 * JavaBean for the auth request sent right after connecting, holding only the process name and the
 * user ID.
 */
package receiver.Bean;

/**
 * 接続直後の認証要求 (process "auth")
 */
public class ConnectReceiverBean {

	private String process;
	private String userId;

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
}
