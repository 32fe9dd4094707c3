/*
 * Plain holder of a title and a content string, both null until set.
 */
package moc.choppertaro;

/**
 * 登録情報一覧のダイアログの表示コンテンツ
 *
 */
public class Dialog_ProfileRow {
	private String title_;
	private String content_;
	public void setTitle(String text) {
		this.title_ = text;
	}
	public String getTitle() {
		return this.title_;
	}
	public void setContent(String text) {
		this.content_ = text;
	}
	public String getContent() {
		return this.content_;
	}
}
