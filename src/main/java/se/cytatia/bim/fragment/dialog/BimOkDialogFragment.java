package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Alert dialog fragment extending support library DialogFragment.
 */
public class BimOkDialogFragment extends DialogFragment {

	private static class DialogData {
		private int titleRes;
		private int boodyRes;
		private int positiveRes;

		public DialogData(int titleRes, int boodyRes, int positiveRes) {
			this.titleRes = titleRes;
			this.boodyRes = boodyRes;
			this.positiveRes = positiveRes;
		}
	}

	private BimDialogFragmentListener listener;

	/**
	 * Uses BimDialogFragment's key strings, but inside its own arguments bundle, so the two
	 * classes do not share values.
	 */
	public static BimOkDialogFragment newInstance(int titleRes, int bodyRes, int posRes) {
		BimOkDialogFragment f = new BimOkDialogFragment();
		Bundle args = new Bundle();
		args.putInt("BimDialogFragment-titiel-resource", titleRes);
		args.putInt("BimDialogFragment-boody-resource", bodyRes);
		args.putInt("BimDialogFragment-pos-button-resource", posRes);
		f.setArguments(args);
		return f;
	}

	/**
	 * All three values must be valid resource ids; a missing key reads as 0.
	 */
	public DialogData getFragmentData() {
		return new DialogData(getArguments().getInt("BimDialogFragment-titiel-resource"),
				getArguments().getInt("BimDialogFragment-boody-resource"),
				getArguments().getInt("BimDialogFragment-pos-button-resource"));
	}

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
		// The positive button always dismisses the dialog once the listener has run.
		DialogData d = getFragmentData();
		builder.setTitle(d.titleRes).setMessage(d.boodyRes).setPositiveButton(d.positiveRes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// There is no null check here, so setCallback must be called before the
						// button can be pressed.
						listener.onPositiveButton();
					}
				});

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();

		// Disable dismiss on touch outside since we control the behaviour with a callback listener.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	public void setCallback(BimDialogFragmentListener listener) {
		this.listener = listener;
	}
}
