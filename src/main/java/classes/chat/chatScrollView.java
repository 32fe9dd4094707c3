package classes.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * チャットログのリスト（layout の list_chatlog）。
 * 行の中の吹き出し・サムネイル・プロフィール画像のクリックを受け（chatAdater / bulkchatAdater が
 * setOnClickListener / setOnLongClickListener で登録する）、リストの OnItemClickListener へ
 * 押された View のまま渡す。position には送信済みフラグを入れる：長押しは 1（送信済みの文の
 * 削除メニュー）、クリックは 0（未送信の文の再送メニュー）。
 */
public class chatScrollView extends ListView implements View.OnClickListener, View.OnLongClickListener {

	public chatScrollView(Context context) {
		super(context);
	}

	public chatScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public chatScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(View v) {
		performItemClick(v, 0, v.getId());
	}

	@Override
	public boolean onLongClick(View v) {
		performItemClick(v, 1, v.getId());
		return true;
	}
}
