/*
 * Backs a ListView of subscription items and inflates a two-line row for each one. Rows are reused
 * through a ViewHolder kept in the row's tag. A row shows either its from and to texts or, when
 * both are null, the item's title, plus an optional subtitle, a delete icon, and an arrow for
 * enabled positions only. The delete icon carries the item as its tag, and its click listener
 * reads the item back, asks for confirmation and passes it to the hosting PushActivity. Subclasses
 * override setRemoveClickListener and isEnabled to change how removal and rows behave.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;

public class PushListAdapter extends BaseAdapter {

	/**
	 * Package-visible so that listeners in subclasses can cast it to their own hosting activity.
	 */
	Context context;
	private LayoutInflater inflater;
	private ArrayList<? extends SubscriptionItem> items;


	public PushListAdapter(Context context, ArrayList<? extends SubscriptionItem> items){
		// The constructor requires an Activity context, and any other Context throws
		// ClassCastException here.
		this.inflater = ((Activity)context).getLayoutInflater();
		this.context = context;
		this.items = items;
	}

	public ArrayList<? extends SubscriptionItem> getItems() {
		return items;
	}

	public SubscriptionItem getLine(int position){
		return items.get(position);
	}
	
	protected void setRemoveClickListener(View refreshIcon) {
		refreshIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cast assumes the base adapter holds SubscriptionInfo items, since getView
				// tags the icon with the row's item.
				final SubscriptionInfo subscription = (SubscriptionInfo)v.getTag();
				AlertDialog.Builder removeSubscriptionDialog = new AlertDialog.Builder(v.getContext());
				removeSubscriptionDialog.setTitle(R.string.remove_subscription);
				removeSubscriptionDialog.setMessage(R.string.remove_subscription_message);
				removeSubscriptionDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PushActivity)context).unregisterSubscription(subscription);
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
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return getLine(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Ids are plain positions, so an item's id changes when items before it are removed.
		return pos;
	}

	/**
	 * Caches a row's child views so that findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder {
		TextView fromText;
		TextView toText;
		TextView subtitleText;
		ImageView refreshIcon;
		ImageView arrowIcon;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// convertView is null when no recycled row is available. Otherwise its tag already holds
		// the ViewHolder set below.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.push_two_line_list_item, parent, false);
			holder = new ViewHolder();
			holder.fromText = (TextView) rowView.findViewById(R.id.from_text);
			holder.toText = (TextView) rowView.findViewById(R.id.to_text);
			holder.subtitleText = (TextView) rowView.findViewById(R.id.subtitle);
			holder.refreshIcon = (ImageView) rowView.findViewById(R.id.refresh);
			holder.arrowIcon = (ImageView) rowView.findViewById(R.id.arrow);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		SubscriptionItem item = getLine(pos);
		// For example, a PushLine returns null for both from and to, so its row shows only its
		// name and hides the second text.
		if(item.getFrom(context) == null && item.getTo(context) == null) {
			holder.fromText.setText(item.getTitle());
			holder.toText.setVisibility(View.GONE);
		} else {
			holder.fromText.setText(item.getFrom(context));
			holder.toText.setText(item.getTo(context));
			// Visibility is set in both branches because a recycled row may still have the text
			// hidden from a previous item.
			holder.toText.setVisibility(View.VISIBLE);
		}
		if (item.getSubtitle(context) == null)
			holder.subtitleText.setVisibility(View.GONE);
		else {
			holder.subtitleText.setVisibility(View.VISIBLE);
			holder.subtitleText.setText(item.getSubtitle(context));
		}
		holder.refreshIcon.setImageResource(R.drawable.ic_delete);
		// The tag is reset on every bind so that a recycled icon refers to the current item, not
		// the one the row first showed.
		holder.refreshIcon.setTag(item);
		// A fresh listener is attached on each bind, and the subclass decides what confirming
		// removal does.
		setRemoveClickListener(holder.refreshIcon);
		// Rows whose position isEnabled reports as false lose the arrow, and a recycled row gets
		// it back when enabled.
		holder.arrowIcon.setVisibility(isEnabled(pos) ? View.VISIBLE : View.GONE);
		return rowView;
	}
}
