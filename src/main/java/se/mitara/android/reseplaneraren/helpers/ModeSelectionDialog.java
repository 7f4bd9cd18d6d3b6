/*
 * Dialog fragment that lists transport modes with checkboxes. Its data lives in static fields set
 * by newInstance, so all instances share one configuration. The call order is newInstance, then
 * setListener, then show. show copies initialChecked into checkedModes, so ticks made in the
 * dialog stay separate until OK. OK sums the weights of the checked modes, counts them, joins
 * their names, reports the result to the listener and makes the edited array the new initial
 * state.
 */
package se.mitara.android.reseplaneraren.helpers;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import se.mitara.android.reseplaneraren.R;

@SuppressLint("NewApi")
public class ModeSelectionDialog extends DialogFragment implements
		DialogInterface.OnMultiChoiceClickListener {
	/**
	 * Static fields are shared by every instance and survive the fragment being recreated.
	 */
	static String[] modeNames;
	static Integer[] modeWeights;
	static boolean[] initialChecked;
	private static boolean[] checkedModes;
	private static ModeSelectionListener listener;

	public static int itemCount = 0;

	public static ModeSelectionDialog newInstance(String[] items,
			boolean[] checked, Integer[] weights) {
		initialChecked = checked;
		// checkedModes shares the caller's array until show replaces it with a copy.
		checkedModes = checked;
		modeNames = items;
		modeWeights = weights;
		itemCount = modeNames.length;
		return new ModeSelectionDialog();
	}

	public void setListener(ModeSelectionListener modeSelectionListener) {
		listener = modeSelectionListener;
	}

	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the index of the toggled item and isChecked its new state. The write goes
		// straight into the array bound to the list.
		checkedModes[which] = isChecked;

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// After recreation only the names and ticks are restored from the bundle, and the
			// weights and listener remain in the static fields.
			modeNames = savedInstanceState.getStringArray("items");
			checkedModes = savedInstanceState.getBooleanArray("checked");
		}
		setRetainInstance(true);
		Thread.currentThread().setName("UIThread");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog b = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.trafic_means_dialog_fragmetn_title_string)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						if (modeWeights != null) {
							int combo_weight = 0;
							int combo_desc = 0;
							// The loop bound is modeWeights, so checkedModes must be at least as
							// long. For example, checking modes with weights 1 and 4, named "Bus"
							// and "Train", gives combo_weight 5, combo_desc 2 and the name "Bus,
							// Train".
							for (int j = 0; j < modeWeights.length; j++) {
								if (checkedModes[j]) {
									combo_weight += modeWeights[j];
									combo_desc++;
								}
							}
							// With nothing checked, an error is shown, the listener is not called
							// and initialChecked stays as it was.
							if (combo_desc < 1) {
								DialogUtils.showErrorMessage(
										getActivity(),
										getActivity()
												.getString(
														R.string.choose_at_least_one_mode_of_transport),
										999);
							} else {
								String combo_name = "";
								for (int j = 0; j < modeNames.length; j++) {

									if (checkedModes[j]) {
										if (combo_name.length() == 0) {
											combo_name += modeNames[j];
										} else {
											combo_name += ", " + modeNames[j];
										}
									}
								}
								// setListener must have been called, because a null listener
								// throws NullPointerException here.
								listener.onModesSelected(modeNames, combo_desc,
										combo_weight, combo_name);
								// Commits the edited ticks, so the next show copies this array.
								initialChecked = checkedModes;
								dismiss();
							}
						} else {
							// Without weights, OK just closes the dialog and the listener is never
							// called.
							dismiss();
						}
					};
				})
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(false)
				.setMultiChoiceItems(modeNames, checkedModes, this).create();
		return b;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArray("items", modeNames);
		outState.putBooleanArray("checked", checkedModes);
		super.onSaveInstanceState(outState);
	}

	public static interface ModeSelectionListener {
		public void onModesSelected(String[] names, int selectedCount,
				int weightSum, String summary);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		// DialogFragment.show only commits a fragment transaction, so the dialog is built later in
		// onCreateDialog and binds to this copy. Changes discarded with Cancel are dropped at the
		// next show.
		checkedModes = initialChecked.clone();

	}
}
