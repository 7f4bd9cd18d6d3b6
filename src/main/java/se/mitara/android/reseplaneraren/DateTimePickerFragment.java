/*
 * Builds an alert dialog with a date picker above a 24-hour time picker and sends the user's
 * choice to a listener. newInstance puts the starting time in the arguments bundle and keeps the
 * listener in a field; when the listener is a Fragment, it is also set as the target fragment. At
 * click time, getListener decides which of these to call. The pickers start from the calendar that
 * Utils.getStockholmCalendar returns, moved to the given time when one parses. One formatter, set
 * to that calendar's time zone, both reads the starting time and writes the chosen one. Cancel
 * only dismisses the dialog.
 */
package se.mitara.android.reseplaneraren;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import se.mitara.android.reseplaneraren.helpers.Utils;

/**
 * Lets the user pick the travel date and time, or "just now". The answer goes to the listener
 * as "yyyy-MM-dd HH:mm" (Stockholm time), or "justnu" for just now.
 */
public class DateTimePickerFragment extends DialogFragment {

    public interface TimeSelectionListener {
        void onTimeSelected(String time);
    }

    /**
     * Key for the time string in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    private static final String ARG_TIME = "currentTime";

    /**
     * Only newInstance sets this, so a fragment the framework recreates from saved state has it
     * null; that is why getListener also looks at the target fragment and the activity.
     */
    private TimeSelectionListener listener;

    /**
     * @param currentTime "yyyy-MM-dd HH:mm", or null when "just now" is selected.
     */
    public static DateTimePickerFragment newInstance(String currentTime, TimeSelectionListener listener) {
        DateTimePickerFragment fragment = new DateTimePickerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TIME, currentTime);
        fragment.setArguments(args);
        fragment.listener = listener;
        // Only a Fragment listener can be restored this way after recreation; any other listener
        // lives only in the field.
        if (listener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) listener, 0);
        }
        return fragment;
    }

    /**
     * Checks the target fragment first, then the activity, and the activity only when the field is
     * null; otherwise it returns the field.
     */
    private TimeSelectionListener getListener() {
        if (getTargetFragment() instanceof TimeSelectionListener) {
            return (TimeSelectionListener) getTargetFragment();
        }
        if (listener == null && getActivity() instanceof TimeSelectionListener) {
            return (TimeSelectionListener) getActivity();
        }
        return listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Locale.US keeps the digits and pattern independent of the device locale, and the zone is
        // copied from the calendar so parse and format agree.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        final Calendar calendar = Utils.getStockholmCalendar();
        format.setTimeZone(calendar.getTimeZone());
        // A null string means "just now" was selected, so the pickers keep the calendar's own
        // time.
        String currentTime = getArguments().getString(ARG_TIME);
        if (currentTime != null) {
            try {
                calendar.setTime(format.parse(currentTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(getActivity());
        // DatePicker months are zero-based like Calendar.MONTH, so the value passes straight
        // through; the null means no change listener.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        final TimePicker timePicker = new TimePicker(getActivity());
        // The 24-hour view matches the HH field of the format.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        layout.addView(datePicker);
        layout.addView(timePicker);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_time)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seconds and milliseconds stay as they were in the calendar, but the
                        // format drops them anyway.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        getListener().onTimeSelected(format.format(calendar.getTime()));
                    }
                })
                .setNeutralButton(R.string.just_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the fixed marker instead of a formatted time, so receivers must
                        // check for it before parsing.
                        getListener().onTimeSelected("justnu");
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
