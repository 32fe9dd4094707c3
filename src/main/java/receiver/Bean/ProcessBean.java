/*
 * Minimal JavaBean with only process and result, so a server message can be read for these two
 * fields alone.
 */
package receiver.Bean;

/**
 * サーバから受信した電文の種別 (process) と結果 (result)
 */
public class ProcessBean {

	private String process;
	private String result;

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
