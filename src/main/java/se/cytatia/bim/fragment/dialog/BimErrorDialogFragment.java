/*
 * Shows an alert dialog whose title and message are ready-made strings rather than resource ids,
 * with an OK button and an optional second button, and reports button presses and dismissal to a
 * BimDialogFragmentListener. newInstance stores every value in the arguments bundle, and
 * onCreateDialog reads it back through getFragmentData, so the dialog is rebuilt from those
 * arguments each time it is created. The listener is not kept in the arguments and must be set
 * with setCallback, which is why every call to it is null-checked.
 */
package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class BimErrorDialogFragment extends DialogFragment {

	/**
	 * Holds the values read back from the arguments; onCreateDialog reads its fields directly.
	 */
	private static class DialogData {
		private String title;
		private String boody;
		private int positiveRes;
		private int negativeRes;

		public DialogData(String title, String boody, int positiveRes, int negativeRes) {
			this.title = title;
			this.boody = boody;
			this.positiveRes = positiveRes;
			this.negativeRes = negativeRes;
		}
	}

	// ================================================================================================
	// Private Constants
	// ================================================================================================

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "BimErrorDialogFragment";

	// ================================================================================================
	// Variables
	// ================================================================================================

	private BimDialogFragmentListener listener;

	/**
	 * titleRes and bodyRes hold text, not resource ids; posRes and negRes are string resource ids
	 * for the button labels, and a negRes of 0 leaves out the second button.
	 */
	public static BimErrorDialogFragment newInstance(final String titleRes, final String bodyRes, final int posRes,
			int negRes) {
		BimErrorDialogFragment f = new BimErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("BimDialogFragment-titiel-resource", titleRes);
		args.putString("BimDialogFragment-boody-resource", bodyRes);
		args.putInt("BimDialogFragment-pos-button-resource", posRes);
		args.putInt("BimDialogFragment-neg-button-resource", negRes);
		f.setArguments(args);
		return f;
	}

	/**
	 * Built anew on each call; a missing int key reads as 0, which hides the negative button.
	 */
	public DialogData getFragmentData() {
		return new DialogData(getArguments().getString("BimDialogFragment-titiel-resource"), getArguments()
				.getString("BimDialogFragment-boody-resource"), getArguments().getInt(
				"BimDialogFragment-pos-button-resource"), getArguments().getInt(
				"BimDialogFragment-neg-button-resource"));
	}

	/**
	 * newInstance never stores this key, so this is null unless a caller adds it to the arguments.
	 */
	public String getLanguage() {
		return getArguments().getString("application-language");
	}

	// ================================================================================================
	// Public methods.
	// ================================================================================================

	/**
	 * The system calls this to get the DialogFragment's layout, regardless of whether it's being displayed as a dialog
	 * or an embedded fragment.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		DialogData dialogData = getFragmentData();
		builder.setTitle(dialogData.title).setMessage(dialogData.boody).setPositiveButton(dialogData.positiveRes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener may be unset, so a press without one only closes the
						// dialog.
						if (listener != null) {
							listener.onPositiveButton();
						}
					}
				});
		
		// Only exactly 0 hides the button; any other value, even a negative one, adds it.
		if (dialogData.negativeRes != 0) {
			builder.setNegativeButton(dialogData.negativeRes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onNegativeButton();
					}
				}
			});
		}
		
		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();

		// Disable dismiss on touch outside since we control the behavior with a callback listener.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * Notify the listener when the dialog is dismissed.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Runs whenever the dialog closes, whether by a button, the back key or dismiss(), so the
		// listener gets onDismiss after a button callback too.
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onDismiss();
		}
	}

	/**
	 * Call this before the dialog is shown so that button presses are reported.
	 */
	public void setCallback(BimDialogFragmentListener listener) {
		this.listener = listener;
	}
}
