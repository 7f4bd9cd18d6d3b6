/*
 * Shows a time picker dialog preset either to a given hour and minute or to the current time from
 * Utils.getStockholmCalendar. The dialog uses 12- or 24-hour mode to match the device setting.
 * When a time is set, it is formatted as HH:mm from a Stockholm calendar and passed to the
 * listener, along with the fragment's tag parsed as an integer id. setListener must be called, and
 * the fragment shown with a numeric tag, before a time is chosen.
 */
package se.mitara.android.reseplaneraren.push;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.helpers.Utils;

@SuppressLint("ValidFragment")
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {

	public interface OnTimeChosenListener {
		void onTimeChosen(int id, String time);
	}

	private OnTimeChosenListener listener;
	
	/**
	 * Hour (0-23) and minute that the dialog opens with; onTimeSet overwrites them with the last
	 * chosen time.
	 */
	int minute, hour;

	public TimePickerFragment() {
		Calendar calendar = Utils.getStockholmCalendar();
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
	}
	
	public TimePickerFragment(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}
	
	public void setListener(OnTimeChosenListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both buttons only dismiss. The chosen time reaches the listener through onTimeSet, not
		// through this method.
		switch(which) {
		case Dialog.BUTTON_NEGATIVE:
			dismiss();
			break;
		case Dialog.BUTTON_POSITIVE:
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		return timePickerDialog;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		this.minute = minute;
		this.hour = hourOfDay;
		Calendar calendar = Utils.getStockholmCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, this.minute);
		SimpleDateFormat format = Utils.createDateFormat("HH:mm");
		// getTag returns the tag passed when the fragment was shown, so tag "2" gives id 2. A null
		// or non-numeric tag makes parseInt throw, and so does calling this with no listener set.
		listener.onTimeChosen(Integer.parseInt(getTag()), format.format(calendar.getTime()));
	}
}
