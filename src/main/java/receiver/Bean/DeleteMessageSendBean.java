/*
 * JavaBean shared by the delete request and its result, holding the user fields and a list of
 * server chat IDs; process tells which of the two messages it is.
 */
package receiver.Bean;

import java.util.ArrayList;

/**
 * 削除要求 (deleteMessageSend / checkDeleteMessage) とその結果。dataList はサーバのチャットID
 */
public class DeleteMessageSendBean {

	private String process;
	private String userId;
	private String userQ;
	/**
	 * Integer IDs here, unlike the String ID lists of MessageSuccessBean; stored as passed without
	 * a copy.
	 */
	private ArrayList<Integer> dataList;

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

	public ArrayList<Integer> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<Integer> dataList) {
		this.dataList = dataList;
	}
}
