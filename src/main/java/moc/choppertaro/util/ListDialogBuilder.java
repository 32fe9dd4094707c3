/*
 * Extends AlertDialog.Builder so that list items show plain strings while the click listener
 * receives the resource ID of the chosen entry, taken from a typed array resource. The position
 * clicked in the dialog is the only link between the two, so the strings and the typed array must
 * be in the same order.
 */
package moc.choppertaro.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ListDialogBuilder extends AlertDialog.Builder
{
	private final Context	mContext;

	public ListDialogBuilder( final Context context )
	{
		super( context );

		mContext	= context;
	}

	@SuppressLint("NewApi")
	public ListDialogBuilder( final Context context, int theme )
	{
		super( context, theme );

		mContext	= context;
	}

	public void SetItems( final int itemsId, final String[] itemsStr, final OnItemClickListener listener )
	{
		setItems( itemsStr, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// The clicked position indexes the typed array itemsId; for example, position 2
				// returns the third entry's resource ID, and an entry that is not a resource
				// yields 0.
				int itemResId	= mContext.getResources().obtainTypedArray( itemsId ).getResourceId( which, 0 );

				listener.onClick( dialog, itemResId );
			}
		} );
	}

	public interface OnItemClickListener
	{
		void onClick( final DialogInterface dialog, final int itemResId );
	}
}
