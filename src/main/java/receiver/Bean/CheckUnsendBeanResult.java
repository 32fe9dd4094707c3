/*
 * Holds the result of checking unsent chat messages: a process name, the messages listed as
 * completed, the IDs listed as incomplete, and a result string.
 */
package receiver.Bean;

import java.util.List;

public class CheckUnsendBeanResult {
	private String process;
	/**
	 * Each entry carries the target user, chat IDs, text, album and send time of one message.
	 */
	private List<CheckUnsendMessageBean> complatedList;
	private int[] inComplatedID;
	private String result;

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public List<CheckUnsendMessageBean> getComplatedList() {
		return complatedList;
	}

	public void setComplatedList(List<CheckUnsendMessageBean> complatedList) {
		this.complatedList = complatedList;
	}

	public int[] getInComplatedID() {
		return inComplatedID;
	}

	public void setInComplatedID(int[] inComplatedID) {
		this.inComplatedID = inComplatedID;
	}
}
