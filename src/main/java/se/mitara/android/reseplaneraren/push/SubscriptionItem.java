/*
 * Defines the texts each list row takes from an item: title, subtitle, and from and to labels,
 * implemented by SubscriptionInfo.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.Context;

public abstract class SubscriptionItem {

    public abstract String getTitle();

    public abstract String getSubtitle(Context context);

    public abstract String getFrom(Context context);

    public abstract String getTo(Context context);
}
