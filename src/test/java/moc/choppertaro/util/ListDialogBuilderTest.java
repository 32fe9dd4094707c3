/*
 * Shows a ListDialogBuilder dialog over the dialog_list_settings labels and taps the row whose
 * label is dialog_list_msg_report. It checks that the listener receives that string's resource id,
 * not the row index.
 */
package moc.choppertaro.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Arrays;

import moc.choppertaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListDialogBuilderTest {

	@Test
	public void tappedRowOfChatOptionsGivesItsStringId() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the labels as ChatOptionMenu shows them
		String[] labels = activity.getResources().getStringArray(R.array.dialog_list_settings);
		// A one-element array, because the anonymous listener can only write to a final local
		// through its contents.
		final int[] picked = {0};

		ListDialogBuilder builder = new ListDialogBuilder(activity);
		builder.SetItems(R.array.dialog_list_settings, labels, new ListDialogBuilder.OnItemClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int itemResId) {
				picked[0] = itemResId;
			}
		});
		builder.show();

		// The row is looked up by its label, so the test keeps working if the array's order
		// changes.
		int row = Arrays.asList(labels).indexOf(activity.getString(R.string.dialog_list_msg_report));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);

		assertEquals(R.string.dialog_list_msg_report, picked[0]);
	}
}
