/*
 * Orders timetables by name. When both names start with a digit, it compares the integers formed
 * from all of their digits, and otherwise it compares case-insensitively.
 */
package se.mitara.android.reseplaneraren.helpers;

import java.util.Comparator;

import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetableNameComparator implements Comparator {

	public int compareNames(TimetableInfo o1, TimetableInfo o2) {

		int compareResult;
		if (o1.getName().matches("[0-9]+.*")
				&& o2.getName().matches("[0-9]+.*")) {
			try {
				// Removes every non-digit, so "2a3" becomes 23. For example, "10X" against "9"
				// gives 10-9 = 1. A digit string beyond the int range throws
				// NumberFormatException, and the catch falls back to text order.
				int int1 = Integer.parseInt(o1.getName().replaceAll("\\D+", ""));
				int int2 = Integer.parseInt(o2.getName().replaceAll("\\D+", ""));

				compareResult = int1 - int2;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				compareResult = o1.getName().compareToIgnoreCase(
						o2.getName());
			}
		} else {
			compareResult = o1.getName().compareToIgnoreCase(
					o2.getName());
		}
		return compareResult;
	}

	public int compare(Object arg0, Object arg1) {
		return compareNames((TimetableInfo) arg0, (TimetableInfo) arg1);
	}

}
