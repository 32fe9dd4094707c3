/*
 * JavaBean for messages from getMessageResult, sendMessageResult or a push: a MessageBean list and
 * an error code, with no process field of its own.
 */
package receiver.Bean;

import java.util.List;

/**
 * getMessageResult / sendMessageResult / GCMのメッセージ
 */
public class MessageReceiveBean {

	private List<MessageBean> messages;
	private String errCode;

	public List<MessageBean> getMessages() {
		return messages;
	}

	public void setMessages(List<MessageBean> messages) {
		this.messages = messages;
	}

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
}
