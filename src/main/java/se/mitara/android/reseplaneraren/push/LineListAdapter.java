/*
 * Specializes the subscription list adapter for line subscriptions. Every row is disabled, so
 * getView hides its arrow. The delete icon asks for confirmation before handing the PushLine from
 * the icon's tag to the hosting PushDetailActivity for removal.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.push.data.PushLine;

public class LineListAdapter extends PushListAdapter {

	public LineListAdapter(Context context, ArrayList<? extends SubscriptionItem> items) {
		super(context, items);
	}

	@Override
	protected void setRemoveClickListener(View refreshIcon) {
		refreshIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getView in the parent adapter tags the icon with the row's item, so this cast
				// holds only while the list contains PushLine objects.
				final PushLine line = (PushLine)v.getTag();
				AlertDialog.Builder removeSubscriptionDialog = new AlertDialog.Builder(v.getContext());
				removeSubscriptionDialog.setTitle(R.string.remove_subscription_line);
				removeSubscriptionDialog.setMessage(R.string.remove_subscription_line_message);
				// Confirming casts the adapter's context to PushDetailActivity, so the adapter
				// must have been built with that activity or this throws ClassCastException.
				removeSubscriptionDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PushDetailActivity)context).removeLine(line);
					}
				});
				removeSubscriptionDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				removeSubscriptionDialog.create().show();
			}
		});
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes getView hide the arrow icon on each row.
		return false;
	}
}
