/*
 * Lets the user enter an email address and hands it to the host activity through SetEmailView. The
 * activity must implement SetEmailFragmentListener, and onAttach casts it. onCreate reads
 * arguments that hide the clear button and set the description text. onCreateView then passes this
 * fragment to the listener's onAttachUI, so the activity can call validate, getEnteredEmail and
 * hideSoftInput. onResume refills the field from the stored preference each time the fragment
 * resumes.
 */
package se.cytatia.bim.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import se.cytatia.bim.R;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.util.PrefUtil;

public class SetEmailFragment extends SuperFragment implements SetEmailView
{
	private static final String TAG = "SetEmailFragment";
	private static final boolean DEBUG = false;

	public static final String ARGUMENT_HIDE_REMOVE_EMAIL_BUTTON = "argument_hide_remove_email_button";
	public static final String ARGUMENT_DESCRIPTION_STRING_RESOURCE = "argument_description_string_resource";

	/**
	 * Callback listener.
	 */
	private SetEmailFragmentListener mListener;

	private View mRoot;
	private EditText mEditText;
	private Button mClearButton;
	private TextView mDescriptionText;
	private boolean mHideRemoveEmailButton;
	private int mDescriptionStringResource;

	/**
	 * Host contract: receives the view once its layout exists, and supplies the fragment manager
	 * used to show the format-error dialog.
	 */
	public static interface SetEmailFragmentListener
	{
		void onAttachUI(SetEmailView v);

		void removeEmail();

		FragmentManager getSupportFragmentManager();
	}

	/**
	 * Builds a fragment with the clear button hidden and the receipt-email description shown.
	 */
	public static SetEmailFragment getInstance()
	{
		SetEmailFragment rtn = new SetEmailFragment();
		Bundle arg = new Bundle();
		arg.putBoolean(ARGUMENT_HIDE_REMOVE_EMAIL_BUTTON, true);
		arg.putInt(ARGUMENT_DESCRIPTION_STRING_RESOURCE, R.string.send_receipt_email_description);
		rtn.setArguments(arg);
		return rtn;
	}

	/**
	 * Replaces whatever is in the field with the stored email. The cursor is moved to the end, and
	 * this step is skipped when the preference returns null.
	 */
	private void updateViewWithStoredEmail()
	{
		String email = PrefUtil.getEmailPref(getActivity());
		mEditText.setText(email);
		if(email != null)
		{
			mEditText.setSelection(email.length());
		}
	}

	private boolean validateEmail(String email)
	{
		return EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The local part allows 1 to 256 characters from the listed set. The domain starts with an
	 * alphanumeric character followed by up to 64 alphanumerics or hyphens. The group must then
	 * repeat at least once, so a domain without a dot never matches; each dotted label holds 1 to
	 * 26 characters.
	 */
	private static final Pattern EMAIL_ADDRESS = Pattern.compile(
	// local part
			"[a-zA-Z0-9\\+" // all valid characters
					+ "\\." // dot
					+ "\\_" // underscore
					+ "\\%" // percent
					+ "\\-" // hypen
					+ "\\+" // plus
					+ "]{1,256}" // maximum length of local part
					+ "\\@"
					+ "["
					+ "a-zA-Z0-9"
					+ "]"
					+ "["
					+ "a-zA-Z0-9"
					+ "\\-"
					+ "]{0,64}"
					+ "(" // e.g. example.com or
							// subdomain.example.co.uk
					+ "\\."
					+ "[" // note first character cannot be hypen or dot
					+ "a-zA-Z0-9"
					+ "]"
					+ "[" // domain name
					+ "a-zA-Z0-9"
					+ "\\-"
					+ "]{0,25}" // maximum length of domain name
					+ ")+");

	@Override
	public String getEnteredEmail()
	{
		// Returns the text with surrounding whitespace removed, so a field of only spaces reads as
		// empty.
		return mEditText.getText().toString().trim();
	}

	@Override
	public void hideSoftInput()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
		{
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (SetEmailFragmentListener) activity;
		}
		catch(ClassCastException e)
		{
			// Fails fast when attached to an activity that cannot receive the callbacks used in
			// onCreateView and validate.
			throw new ClassCastException(activity.toString() + " must implement " + SetEmailFragmentListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without arguments the flags keep their defaults, false and 0, so the clear button is
		// shown and the layout's own description stays.
		if(getArguments() != null)
		{
			mHideRemoveEmailButton = getArguments().getBoolean(ARGUMENT_HIDE_REMOVE_EMAIL_BUTTON);
			mDescriptionStringResource = getArguments().getInt(ARGUMENT_DESCRIPTION_STRING_RESOURCE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRoot = inflater.inflate(R.layout.set_email_fragment_view, container, false);
		mEditText = (EditText) mRoot.findViewById(R.id.set_email_input);
		mClearButton = (Button) mRoot.findViewById(R.id.remove_email_button);
		mDescriptionText = (TextView) mRoot.findViewById(R.id.description);

		if(mHideRemoveEmailButton)
		{
			mClearButton.setVisibility(View.GONE);
		}
		else
		{
			mClearButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Only empties the field; the stored preference is left unchanged.
					mEditText.setText("");
				}
			});
		}

		// Zero means no resource was given, because getInt returns 0 for a missing key.
		if(mDescriptionStringResource != 0)
		{
			mDescriptionText.setText(mDescriptionStringResource);
		}

		// Relies on onAttach having set mListener, which the fragment lifecycle guarantees before
		// this call.
		mListener.onAttachUI(this);
		return mRoot;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume, so text typed before a pause is replaced by the stored value.
		updateViewWithStoredEmail();
	}

	@Override
	public boolean validate()
	{
		boolean rtn = false;
		String email = getEnteredEmail().trim();
		// An empty entry counts as valid, so the user may leave the email blank; only non-empty
		// text must match the pattern.
		if(TextUtils.isEmpty(email) || validateEmail(email))
		{
			rtn = true;
		}
		else
		{
			// The dialog only informs the user, and its callbacks do nothing. The caller still
			// receives false.
			final BimOkDialogFragment okDialog = BimOkDialogFragment.newInstance(R.string.register_email_wrong_format_title_str,
					R.string.register_email_wrong_format_body_str, R.string.dialog_ok_label);
			okDialog.setCallback(new BimDialogFragmentListener()
			{
				@Override
				public void onPositiveButton()
				{
				}

				@Override
				public void onNegativeButton()
				{
				}

				@Override
				public void onDismiss()
				{
				}
			});
			okDialog.show(mListener.getSupportFragmentManager(), "wrong_email");
		}
		return rtn;
	}

}
