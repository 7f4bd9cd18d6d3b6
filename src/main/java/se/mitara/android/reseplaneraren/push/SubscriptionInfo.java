/*
 * Holds one push subscription as shown in the list and passed between screens as a Serializable
 * extra. Weekdays are stored as bit flags in days, one bit per day from Monday=1 to Sunday=64, and
 * a new instance starts with Monday to Friday set, which is 31. The display methods required by
 * SubscriptionItem build the row texts from the route ends, the times and the enabled days.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.R;

public class SubscriptionInfo extends SubscriptionItem implements Serializable {
    static final int monday = 1;
	static final int tuesday = 2;
	static final int wednesday = 4;
	static final int thursday = 8;
	static final int friday = 16;
	static final int saturday = 32;
	static final int sunday = 64;

	public String from;
    public String to;
    public int seq;
    public String startTime;
    public String endTime;
    public int trafficMeansSum;
    public String selpointfr;
    public String selpointto;
    public int days = 0;

    public SubscriptionInfo() {
        days = monday | tuesday | wednesday | thursday | friday;
    }
	
	public String getDaysString(Context context) {
        // Index i of this array must name the day whose flag is dayValues[i], so the array needs
        // seven entries in Monday-to-Sunday order.
        String[] days = context.getResources().getStringArray(R.array.short_weekdays);

		int[] dayValues = new int[] {
				SubscriptionInfo.monday,
				SubscriptionInfo.tuesday,
				SubscriptionInfo.wednesday,
				SubscriptionInfo.thursday,
				SubscriptionInfo.friday,
				SubscriptionInfo.saturday,
				SubscriptionInfo.sunday };

		String dateString = "";
		
		// Joins enabled days with ", " in week order. For example, days = 1|4|32 = 37 picks
		// entries 0, 2 and 5, and no enabled days gives an empty string.
		for (int i=0; i < dayValues.length; i++) {
			if (isDayEnabled(dayValues[i])) {
				if (dateString.length() == 0) {
					dateString = days[i];
				} else {
					dateString = dateString + ", " + days[i]; 
				}
			}
		}
		
		return dateString;
	}

    public String getStartTimeAsParam() {
        return removeColons(startTime);
    }

    public String getEndTimeAsParam() {
        return removeColons(endTime);
    }

    private String removeColons(String s) {
        // "07:30" becomes "0730", and startTime and endTime must be non-null.
        return s.replace(":", "");
    }
	
	@Override
	public String toString() {
		return from + " - " + to;
	}

	private boolean isDayEnabled(int day) {
		// With days = 31, isDayEnabled(32) masks to 0 and so is false.
		return (days & day) > 0;
	}

    @Override
    public String getTitle() {
        return toString();
    }

    @Override
    public String getSubtitle(Context context) {
        return startTime + " - " + endTime + " " + getDaysString(context);
    }

    @Override
    public String getFrom(Context context) {
        return context.getString(R.string.subscription_from, from);
    }

    @Override
    public String getTo(Context context) {
        return context.getString(R.string.subscription_to, to);
    }
}
