/*
 * A line subscription item identified by id whose row shows only its name. Its from, to and
 * subtitle are all null, so PushListAdapter displays the title alone.
 */
package se.mitara.android.reseplaneraren.push.data;

import android.content.Context;

import se.mitara.android.reseplaneraren.push.SubscriptionItem;

public class PushLine extends SubscriptionItem {
	public int id;
	public String name;

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getFrom(Context context) {
		return null;
	}

	@Override
	public String getTo(Context context) {
		return null;
	}

	@Override
	public String getSubtitle(Context context) {
		return null;
	}

}
