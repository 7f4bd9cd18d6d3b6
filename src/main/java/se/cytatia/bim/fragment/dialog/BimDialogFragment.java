package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Alert dialog fragment extending support library DialogFragment.
 */
public class BimDialogFragment extends DialogFragment {

	/**
	 * Holds the values read back from the arguments bundle; the string keys must match those used
	 * by the newInstance methods.
	 */
	private static class DialogData {
		public static final String TITLE_RES = "BimDialogFragment-titiel-resource";
		public static final String BODY_RES = "BimDialogFragment-boody-resource";
		public static final String POS_BUTTON_RES = "BimDialogFragment-pos-button-resource";
		public static final String NEG_BUTTON_RES = "BimDialogFragment-neg-button-resource";
		public static final String HINT_RES = "BimDialogFragment-hint-resource";
		/**
		 * Text given as strings takes precedence over the matching resource ids in onCreateDialog.
		 */
		public static final String TITLE_STRING = "BimDialogFragment-title-string";
		public static final String BODY_STRING = "BimDialogFragment-boody-string";
		private int titleRes;
		private int boodyRes;
		private int positiveRes;
		private int negativeRes;
		private int hintRes;
		private String titleText;
		private String bodyText;

		public DialogData(int titleRes, int boodyRes, int positiveRes, int negativeRes, int hintRes,
				String titleText, String bodyText) {
			this.titleRes = titleRes;
			this.boodyRes = boodyRes;
			this.positiveRes = positiveRes;
			this.negativeRes = negativeRes;
			this.hintRes = hintRes;
			this.titleText = titleText;
			this.bodyText = bodyText;
		}

	}

	private BimDialogFragmentListener listener;
	private EditText editText;
	private boolean showEditText;

	/**
	 * Without a hint the HINT_RES key is absent and getInt reads it as 0.
	 */
	public static BimDialogFragment newInstance(int titleRes, int bodyRes, int posRes, int negRes) {
		BimDialogFragment f = new BimDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DialogData.TITLE_RES, titleRes);
		args.putInt(DialogData.BODY_RES, bodyRes);
		args.putInt(DialogData.POS_BUTTON_RES, posRes);
		args.putInt(DialogData.NEG_BUTTON_RES, negRes);
		f.setArguments(args);
		return f;
	}

	public static BimDialogFragment newInstance(int titleRes, int bodyRes, int posRes, int negRes, int hintRes) {
		BimDialogFragment dialog = new BimDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DialogData.TITLE_RES, titleRes);
		args.putInt(DialogData.BODY_RES, bodyRes);
		args.putInt(DialogData.POS_BUTTON_RES, posRes);
		args.putInt(DialogData.NEG_BUTTON_RES, negRes);
		args.putInt(DialogData.HINT_RES, hintRes);
		dialog.setArguments(args);
		return dialog;
	}

	public static BimDialogFragment newInstance(int titleRes, String bodyString, int posRes, int negRes) {
		BimDialogFragment f = new BimDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DialogData.TITLE_RES, titleRes);
		args.putString(DialogData.BODY_STRING, bodyString);
		args.putInt(DialogData.POS_BUTTON_RES, posRes);
		args.putInt(DialogData.NEG_BUTTON_RES, negRes);
		f.setArguments(args);
		return f;
	}

	public static BimDialogFragment newInstance(String title, String bodyString, int posRes, int negRes) {
		BimDialogFragment f = new BimDialogFragment();
		Bundle args = new Bundle();
		args.putString(DialogData.TITLE_STRING, title);
		args.putString(DialogData.BODY_STRING, bodyString);
		args.putInt(DialogData.POS_BUTTON_RES, posRes);
		args.putInt(DialogData.NEG_BUTTON_RES, negRes);
		f.setArguments(args);
		return f;
	}

	/**
	 * editText is assigned in onCreateDialog only when the edit text is shown, so this call needs that first.
	 */
	public String getEditTextInput() {
		return editText.getText().toString();
	}

	public DialogData getFragmentData() {
		// Missing int keys read back as 0 and missing strings as null.
		return new DialogData(getArguments().getInt(DialogData.TITLE_RES), getArguments().getInt(
				DialogData.BODY_RES), getArguments().getInt(DialogData.POS_BUTTON_RES), getArguments().getInt(
				DialogData.NEG_BUTTON_RES), getArguments().getInt(DialogData.HINT_RES), getArguments().getString(
				DialogData.TITLE_STRING), getArguments().getString(DialogData.BODY_STRING));
	}

	public String getLanguage() {
		return getArguments().getString("application-language");
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onDismiss();
		}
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

		DialogData data = getFragmentData();

		// An empty or null title string falls back to the title resource id.
		if (!TextUtils.isEmpty(data.titleText)) {
			builder.setTitle(data.titleText);
		} else {
			// The resource id must be valid, because 0 here comes from a missing key.
			builder.setTitle(data.titleRes);
		}

		if (!TextUtils.isEmpty(data.bodyText)) {
			builder.setMessage(data.bodyText);
		} else {
			builder.setMessage(data.boodyRes);
		}

		if (showEditText) {
			editText = new EditText(getActivity());
			if (data.hintRes != 0) {
				editText.setHint(data.hintRes);
			}
			builder.setView(editText);
		}

		// Remove listener from here, instead override the button click behaviour in onStart()
		// Otherwise the dialog will be dismissed whenever the button is pressed..
		builder.setPositiveButton(data.positiveRes, new DialogInterface.OnClickListener() {
			// Empty on purpose; the real handler is set in onStart so that a click does not
			// dismiss the dialog.
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		// Remove listener from here, instead override the button click behaviour in onStart()
		if (data.negativeRes > 0) {
			builder.setNegativeButton(data.negativeRes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}

		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();

		// Disable dismiss on touch outside since we control the behaviour with a callback listener.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * By overriding this method, we will get the button click behaviors, stopping the dialog from auto-dismiss.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// getDialog() is null when the fragment is not shown as a dialog, so the buttons are set
		// only when one exists.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog stays open on click; the listener must dismiss it itself.
					if (listener != null) {
						listener.onPositiveButton();
					}
				}
			});

			// Must use the same condition as onCreateDialog, or getButton returns no button to
			// attach to.
			if (getFragmentData().negativeRes > 0) {
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onNegativeButton();
						}
					}
				});
			}
		}
	}

	public void setCallback(BimDialogFragmentListener listener) {
		this.listener = listener;
	}

	public void setShowEditText(boolean showHideEdit) {
		this.showEditText = showHideEdit;
	}
}
