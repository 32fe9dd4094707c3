/*
 * Builds the option list for the current chat (refresh, profile, friend and block toggles, report,
 * delete history) and shows it as a dialog, as a rebuilt slide drawer, or as a popup anchored to a
 * view. All three get their labels from get_option_strings. That method swaps the add-friend and
 * add-block labels for their remove texts when the TargetUser_Friend or TargetUser_Block
 * preference is nonzero. The click handlers read those same flags again to choose between add and
 * remove. The toggle methods rewrite a flag only when the Utility call returns true, so the next
 * menu shows the matching label.
 */
package moc.choppertaro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import moc.choppertaro.util.ListDialogBuilder;
import moc.choppertaro.util.Logger;

public class ChatOptionMenu {
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEditor;
	private Context mContext;
	private chatActivity chatActivity;
	private String mTargetUserID, mAuthToken, mUserID;

	public ChatOptionMenu (chatActivity activity){

		// Copies the activity's fields once, so later reassignments of those fields on the
		// activity are not seen by this instance.
		this.chatActivity = activity;
		this.mTargetUserID = this.chatActivity.mTargetUserID;
		this.mContext = this.chatActivity.mContext;
		this.mPreference = this.chatActivity.mPreference;
		this.mAuthToken = this.chatActivity.mQ;
		this.mUserID = this.chatActivity.mUserID;
        // One editor is shared by the four toggle methods, and each of them commits right after
        // its own put.
        this.mPreferenceEditor = mPreference.edit();
	}

	/*
	 * 処理名：チャット画面_オプションダイアログの表示
	 * 内容　：チャットオプションのダイアログを呼び出すメソッド
	 */
	public void view_option_default(){

		// Labels are passed alongside the array resource so the dialog can show remove texts where
		// a flag is set.
		String[] str_items = get_option_strings();

		ListDialogBuilder ListBuilder = new ListDialogBuilder(mContext);

		ListBuilder.SetItems(R.array.dialog_list_settings, str_items, new ListDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int resId) {
				// The switch matches string resource ids, so each add/remove pair shares a branch.
				switch (resId) {
				case  R.string.dialog_list_msg_refresh:
					refresh();
					break;
				case  R.string.dialog_list_msg_profile:
					showProfile();
					break;
				case  R.string.dialog_list_msg_add_friend:
				case  R.string.dialog_list_msg_remove_friend:
					// Deciding from the flag, not from which label was chosen, keeps the action in
					// line with the label that get_option_strings built from the same flag.
					if (mPreference.getInt("TargetUser_Friend", 0) == 0) {
						addFriend();
					}
					else {
						removeFriend();
					}
					break;
				case  R.string.dialog_list_msg_add_block:
				case  R.string.dialog_list_msg_remove_block:
					if (mPreference.getInt("TargetUser_Block", 0) == 0) {
						addBlock();
					}
					else {
						removeBlock();
					}
					break;
				case  R.string.dialog_list_msg_report:
					report();
					break;
				case R.string.dialog_list_msg_delete_chat_history:
					delete_chat_history();
					break;
				default:
					break;
				}
			}

		});

		ListBuilder.setPositiveButton(mContext.getString(R.string.dialog_close),
				new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int whichButton) {
				// Cancel
				dialog.dismiss();
			}
		});

		ListBuilder.show();

	}

	/**
	 * Rebuilds the drawer's item views from the current labels on every call, then toggles the
	 * drawer.
	 */
	public void view_option_slide () {

		String[] str_items = get_option_strings();

		View.OnClickListener option_click_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the drawer before running the action.
				chatActivity.mSlideMenu.toggleRightDrawer();
				// Items are matched by their displayed text, so a text that equals none of the
				// string resources does nothing.
				CharSequence option_text = ((TextView) v).getText();

				if (option_text.equals(mContext.getString(R.string.dialog_list_msg_refresh))){
					refresh();
				}
				else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_profile))){
					showProfile();
				}
				else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_add_friend))
						|| option_text.equals(mContext.getString(R.string.dialog_list_msg_remove_friend))) {
					if (mPreference.getInt("TargetUser_Friend", 0) == 0) {
						addFriend();
					}
					else {
						removeFriend();
					}
				}
				else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_add_block))
						|| option_text.equals(mContext.getString(R.string.dialog_list_msg_remove_block))) {
					if (mPreference.getInt("TargetUser_Block", 0) == 0) {
						addBlock();
					}
					else {
						removeBlock();
					}
				}
				else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_report))){
					report();
				}
				else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_delete_chat_history))){
					delete_chat_history();
				}
			}
		};

		LinearLayout slide = (LinearLayout) chatActivity.findViewById(R.id.slide);
		// Clearing first stops repeated calls from appending a second copy of every item.
		slide.removeAllViews();
		// Each label is followed by a divider image and a padding view, and only the label gets
		// the click listener.
		for(int i = 0; i < str_items.length; i++){
			Logger.d(str_items[i]);
			TextView dynamicTextView = new TextView(chatActivity);

	    	dynamicTextView.setTextAppearance(mContext, R.style.behindMenuItemTitle);
			dynamicTextView.setText(str_items[i]);
			slide.addView(dynamicTextView);


	        ImageView border = new ImageView(chatActivity);
	        border.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.divider_horizontal_textfield));
	        border.setScaleType(ImageView.ScaleType.FIT_XY);
	        slide.addView(border);

	        TextView PaddingView = new TextView(chatActivity);
	    	PaddingView.setTextAppearance(mContext, R.style.MenuItemPadding);
	    	slide.addView(PaddingView);

	    	dynamicTextView.setOnClickListener(option_click_listener);
		}

		chatActivity.mSlideMenu.toggleRightDrawer();
	}

	public void view_option_simple (View v) {
		// PopupMenu needs API 11, so older devices get the dialog instead.
		if (Build.VERSION.SDK_INT < 11) {
			view_option_default();
		}

		else {
			String[] str_items = get_option_strings();

			PopupMenu popup = new PopupMenu(chatActivity, v);
		    // Ids and order run from 1 to n, but clicks are identified by title, not id.
		    for(int i = 1; i <= str_items.length; i++){
		    	popup.getMenu().add(1, i, i, str_items[i-1]);
		    }
		    popup.show();
		    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					CharSequence option_text = item.getTitle();

					if (option_text.equals(mContext.getString(R.string.dialog_list_msg_refresh))){
						refresh();
					}
					else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_profile))){
						showProfile();
					}
					else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_add_friend))
							|| option_text.equals(mContext.getString(R.string.dialog_list_msg_remove_friend))) {
						if (mPreference.getInt("TargetUser_Friend", 0) == 0) {
							addFriend();
						}
						else {
							removeFriend();
						}
					}
					else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_add_block))
							|| option_text.equals(mContext.getString(R.string.dialog_list_msg_remove_block))) {
						if (mPreference.getInt("TargetUser_Block", 0) == 0) {
							addBlock();
						}
						else {
							removeBlock();
						}
					}
					else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_report))){
						report();
					}
					else if (option_text.equals(mContext.getString(R.string.dialog_list_msg_delete_chat_history))){
						delete_chat_history();
					}

					// Returning true marks the click as handled.
					return true;
				}
    		});
		}
	}

	/**
	 * Returns the settings array with flag-dependent labels. For example, if TargetUser_Friend is
	 * 1, the entry equal to the add-friend text becomes the remove-friend text; if it is 0, the
	 * entry is left as it is.
	 */
	public String [] get_option_strings(){
		String[] str_items = chatActivity.getResources().getStringArray(R.array.dialog_list_settings);
		String msg_add_friend = mContext.getString(R.string.dialog_list_msg_add_friend);
		String msg_add_block = mContext.getString(R.string.dialog_list_msg_add_block);

		for (int i= 0;i < str_items.length;i++) {
			if (str_items[i].equals(msg_add_friend) && mPreference.getInt("TargetUser_Friend", 0) != 0) {
				str_items[i] = mContext.getString(R.string.dialog_list_msg_remove_friend);
			}

			if (str_items[i].equals(msg_add_block)&&  mPreference.getInt("TargetUser_Block", 0) != 0) {
				str_items[i] = mContext.getString(R.string.dialog_list_msg_remove_block);
			}
		}

		return str_items;

	}

	/*
	 * 処理名：更新
	 * 内容　：未配信メッセージを再チェックします。
	 */
	public void refresh () {
		try {
			// Calls the bound service through chatReceiverServiceIf for this target user, and a
			// RemoteException only shows an error toast.
			chatActivity.chatReceiverServiceIf.checkunsend(mTargetUserID);
		}
		catch (RemoteException e) {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	public void showProfile() {
		chatActivity.showProfileDialog();
	}

	/*
	 * 処理名：友だち追加ボタン動作処理
	 * 内容　：お気に入り（友だち）への登録
	 */
	public void addFriend() {
		// The flag is set to 1 only on success, so on failure the menu keeps offering "add".
		if (Utility.addFriend(mContext, this.mAuthToken, this.mUserID, this.mTargetUserID)) {
			mPreferenceEditor.putInt("TargetUser_Friend", 1);
			mPreferenceEditor.commit();
			Toast.makeText(mContext, R.string.msg_added_friend, Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
		}
	}
	public void removeFriend() {
		// The flag is reset to 0 only when the remove call succeeds.
		if (Utility.removeFriend(mContext, this.mAuthToken, this.mUserID, this.mTargetUserID)) {
			mPreferenceEditor.putInt("TargetUser_Friend", 0);
			mPreferenceEditor.commit();
			Toast.makeText(mContext, R.string.msg_removed_friend, Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * 処理名：ブロックボタン動作処理
	 * 内容　：ブロックを設定
	 */
	public void addBlock() {
		// Same pattern as addFriend, but for the block flag.
		if (Utility.blockUser(mContext, this.mAuthToken, this.mUserID, this.mTargetUserID)) {
			mPreferenceEditor.putInt("TargetUser_Block", 1);
			mPreferenceEditor.commit();
			Toast.makeText(mContext, R.string.msg_blocked, Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
		}
	}
	public void removeBlock() {
		if (Utility.unBlockUser(mContext, this.mAuthToken, this.mUserID, this.mTargetUserID)) {
			mPreferenceEditor.putInt("TargetUser_Block", 0);
			mPreferenceEditor.commit();
			Toast.makeText(mContext, R.string.msg_unblocked, Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(mContext, R.string.msg_error, Toast.LENGTH_LONG).show();
		}
	}

	public void report() {
		chatActivity.show_report_dialog(0);
	}

	public void delete_chat_history() {
		// After the Utility call, the activity finishes and restarts with its own intent, so the
		// chat screen is rebuilt.
		Utility.deleteChatHistory(mContext, this.mAuthToken, this.mUserID, this.mTargetUserID);
		chatActivity.finish();
		chatActivity.startActivity(chatActivity.getIntent());
	}

}
