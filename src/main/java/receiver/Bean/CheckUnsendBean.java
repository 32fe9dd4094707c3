/*
 * Plain JavaBean for the checkUnsend request, with the sender's user fields and a list of
 * CheckUnsendMessageBean entries, read and filled through its getters and setters.
 */
package receiver.Bean;

import java.util.List;

/**
 * 未送信メッセージの確認要求 (process "checkUnsend")
 */
public class CheckUnsendBean {

	private String process;
	private String userId;
	private String userQ;
	/**
	 * Stored as passed to the setter, without a copy; null until set.
	 */
	private List<CheckUnsendMessageBean> dataList;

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

	public List<CheckUnsendMessageBean> getDataList() {
		return dataList;
	}

	public void setDataList(List<CheckUnsendMessageBean> dataList) {
		this.dataList = dataList;
	}
}
