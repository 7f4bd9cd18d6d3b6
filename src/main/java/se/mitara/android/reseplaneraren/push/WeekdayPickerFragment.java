/*
 * Shows a multi-choice dialog of weekday labels and reports the checked days along with the sum of
 * their dayValues entries. All state lives in static fields set by newInstance, so only one
 * picker's data exists at a time, and newInstance must run before show. show gives checked its own
 * copy of initialChecked, so toggling a row does not change the starting selection. The positive
 * button is rewired when the dialog appears. OK with nothing checked shows an error and leaves the
 * dialog open, while a valid choice notifies the listener and becomes the starting selection for
 * the next show.
 */
package se.mitara.android.reseplaneraren.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;

@SuppressLint("NewApi")
public class WeekdayPickerFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

	public interface OnWeekdaysChosenListener {
		void onWeekdaysChosen(String[] items, boolean[] checked, int daysValue);
	}

	/**
	 * Values added up for the checked days. Indices line up with items and checked.
	 */
	static Integer[] dayValues;
	static String[] items;
	static boolean[] initialChecked;
	private static boolean[] checked;
	private static OnWeekdaysChosenListener listener;
	
	public static WeekdayPickerFragment newInstance(FragmentActivity validater,
			int id, String[] items, boolean[] initialChecked, Integer[] dayValues) {
		WeekdayPickerFragment.initialChecked = initialChecked;
		// Until show runs, checked is the same array as initialChecked, not a copy of it.
		checked = initialChecked;
		WeekdayPickerFragment.items = items;
		WeekdayPickerFragment.dayValues = dayValues;
		return new WeekdayPickerFragment();
	}
	
	public void setListener(OnWeekdaysChosenListener listener) {
		WeekdayPickerFragment.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Cancel relies on the dialog's default dismissal. The positive button's click is replaced in
	 * onShow, so this method needs no action for either button.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the index of the toggled row, so items, checked and dayValues must all have the
		// same length.
		checked[which] = isChecked;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation, items and checked are restored from the values stored by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			items = savedInstanceState.getStringArray("items");
			checked = savedInstanceState.getBooleanArray("checked");
		}
		// The retained instance survives configuration changes instead of being recreated.
		setRetainInstance(true);
		Thread.currentThread().setName("UIThread");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.trafic_means_dialog_fragmetn_title_string)
		.setPositiveButton(R.string.ok, this)
		.setNegativeButton(R.string.cancel, this)
		.setCancelable(false)
		.setMultiChoiceItems(items, checked, this).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Replace the default positive handler so the dialog stays open when no day is selected
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dayValues != null) {
							// Example: with dayValues {1, 2, 4} and the first and third rows
							// checked, sum becomes 5 and selected becomes 2.
							int sum = 0;
							int selected = 0;
							// The loop runs over dayValues, so checked must be at least as long as
							// dayValues.
							for (int i = 0; i < dayValues.length; i++) {
								if (checked[i]) {
									sum += dayValues[i];
									selected++;
								}
							}
							// With nothing checked the dialog stays open and an error message is
							// shown instead of notifying the listener.
							if (selected < 1) {
								DialogUtils.showErrorMessage(getActivity(), getActivity().getString(R.string.no_day_chosen_error_message), 999);
							} else {
								listener.onWeekdaysChosen(items, checked, sum);
								// initialChecked now refers to the accepted array, and the next
								// show clones it, so later toggles leave it unchanged.
								initialChecked = checked;
								dismiss();
							}
						} else {
							// Without dayValues, OK just closes the dialog and the listener is
							// never called.
							dismiss();
						}
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArray("items", items);
		outState.putBooleanArray("checked", checked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		checked = initialChecked.clone();
	}
	
}
