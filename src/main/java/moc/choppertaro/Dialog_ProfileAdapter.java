/*
 * Fills each row of the profile dialog's list with one Dialog_ProfileRow, putting its title and
 * content into two text views of the profile_dialog_row layout.
 */
package moc.choppertaro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 登録情報一覧のダイアログのAdapter
 *
 */
public class Dialog_ProfileAdapter extends ArrayAdapter<Dialog_ProfileRow> {
	private LayoutInflater layoutInflater_;
	public Dialog_ProfileAdapter(Context context, int textViewResourceId, List<Dialog_ProfileRow> objects) {
		super(context, textViewResourceId, objects);
		layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Dialog_ProfileRow item = getItem(position);
		// Reuses a recycled row view when one is given, and otherwise inflates a new one with no
		// parent.
		if (null == convertView)
			convertView = layoutInflater_.inflate(R.layout.profile_dialog_row, null);

		// Both text views are looked up again on every call.
		TextView titleView = (TextView)convertView.findViewById(R.id.profile_dialog_row_title);
		titleView.setText(item.getTitle());
		TextView contentView = (TextView)convertView.findViewById(R.id.profile_dialog_row_content);
		contentView.setText(item.getContent());
		return convertView;
	}
}
