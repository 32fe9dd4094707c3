/*
 * Carries a process name and the server chat ID of a message to delete, both as strings.
 */
package receiver.Bean;

public class DeleteMessageBean {

	private String process;
	private String serverChatId;

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getServerChatId() {
		return serverChatId;
	}

	public void setServerChatId(String serverChatId) {
		this.serverChatId = serverChatId;
	}

}
