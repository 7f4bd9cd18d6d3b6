package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.klarna.ondemand.Context;

import se.cytatia.bim.OnRegisterActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * View for the account registration and activation screens.
 */
public class RegisterFragment extends SuperFragment implements OnHttpModelControlListener
{
	/**
	 * States of the two-step flow: phone entry, then code entry, each with an in-progress state
	 * while a server call is pending.
	 */
	protected enum RegisterFragmentState
	{
		INIT, REGISTER_PHONE_IN_PROGRESS, REGISTER_PHONE, REGISTER_CODE, REGISTER_CODE_IN_PROGRESS
	}

	/**
	 * Screen ids passed to setScreen and to the listener's onRegisterPhoneNumberScreenShown.
	 */
	public static final int INIT_SCREEN = 0;
	public static final int REGISTER_CODE_SCREEN = 1;

	/**
	 * Message id for mHandler; arg1 carries the screen id to show after a reset to INIT.
	 */
	protected static final int ON_MSG = 257;
	protected EditText userInput;
	private TextView contentTxt;
	private TextView titleTxt;
	private View mRoot;
	protected RegisterFragmentState state;
	protected OnRegisterActivityFragmentListener listener;
	/**
	 * Posts the back-to-phone-screen switch through the main looper instead of running it inside
	 * onMessage.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case ON_MSG:
				int which = msg.arg1;
				// Reset to INIT before redrawing, so the next onNext runs phone validation again.
				state = RegisterFragmentState.INIT;
				setScreen(which);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Default Constructor.
	 */
	public RegisterFragment()
	{
	}

	/**
	 * Use this method to get an Instance of RegisterFragment
	 * 
	 * @param language
	 *            application language
	 * @return RegisterFragment
	 */
	public static RegisterFragment newInstance(String language)
	{
		RegisterFragment fragment = new RegisterFragment();

		Bundle bundel = new Bundle();
		bundel.putSerializable("application-language", language);
		fragment.setArguments(bundel);
		return fragment;
	}

	/**
	 * Helper method to clear the text input field in case of failure when confirming the registration code.
	 */
	protected void clearRegisterCodeView()
	{
	}

	/**
	 * Show a ok dialog.
	 * 
	 * @param titleTxtResource
	 *            (R.string)
	 * @param bodyTxtResource
	 *            (R.string)
	 */
	private void showDialog(int titleTxtResource, int bodyTxtResource)
	{
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(titleTxtResource, bodyTxtResource, R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener()
		{

			@Override
			public void onPositiveButton()
			{
				dialog.dismiss();
			}

			@Override
			public void onNegativeButton()
			{
				dialog.dismiss();
			}

			@Override
			public void onDismiss()
			{
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
	}

	public String getLanguage()
	{
		Bundle arguments = getArguments();
		// Reads the key written by newInstance; a fragment created another way has no arguments
		// here.
		return arguments.getString("application-language");
	}

	/**
	 * Get the current registered phone number.
	 * 
	 * @return phone number as user input in the keypad
	 */
	protected String getRegistredPhoneNumber()
	{
		return PrefUtil.getRegistredPhoneNumber(getActivity());
	}

	/**
	 * Hide the soft keyboard in case its visible.
	 */
	protected void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// hiding the soft keyboard in case its visible
		if(imm != null)
		{
			View view = getActivity().getCurrentFocus();
			if(view != null)
			{
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The hosting activity must implement the listener; any other host fails fast when
			// attached.
			listener = (OnRegisterActivityFragmentListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnRegisterActivityFragmentListener");
		}
	}

	@Override
	public void onCancel()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The instance is retained across configuration changes, so state and listener outlive
		// view recreation.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		// Every new view starts at INIT, even when a retained instance was mid-flow.
		state = RegisterFragmentState.INIT;
		mRoot = inflater.inflate(R.layout.register_fragment_view, container, false);
		titleTxt = (TextView) mRoot.findViewById(R.id.register_title);
		contentTxt = (TextView) mRoot.findViewById(R.id.register_main_content);
		userInput = (EditText) mRoot.findViewById(R.id.register_fragment_number_input);
		// Raw input type sets the numeric keyboard without changing how the text is shown.
		userInput.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);

		userInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the Done action moves the flow on; returning false leaves the default IME
				// handling in place.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					onNext();
				}
				return false;
			}
		});
		setScreen(INIT_SCREEN);
		// to stop the user from being able to use the back button on the screen
		mRoot.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Consumes back key presses so the user cannot leave registration with back.
				if(keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				else
					return false;
			}
		});
		return mRoot;
	}

	/**
	 * Handler for server communication success callbacks.
	 */
	@Override
	public void onData(Object data, Object extra)
	{
		try
		{
			// Runs first so the spinner is hidden even if the casts below throw.
			listener.enableProgressBar(false);

			// handle successfully registration of the phone
			if(state == RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS)
			{
				// In REGISTER_PHONE_IN_PROGRESS the payload must be a RegisterPhone; any other
				// type throws and is reported below.
				RegisterPhone registerPhone = (RegisterPhone) data;

				//set credentials for http requests
				saveUserRegisterCredentials(registerPhone);

				// The screen is switched before the state moves to REGISTER_PHONE, which later
				// enables the 4-digit code check.
				setScreen(REGISTER_CODE_SCREEN);
				state = RegisterFragmentState.REGISTER_PHONE;

			}
			// handle successfully receving code
			else if(state == RegisterFragmentState.REGISTER_CODE_IN_PROGRESS)
			{
				// REGISTER_CODE makes onNext simply forward to listener.onRegistration.
				state = RegisterFragmentState.REGISTER_CODE;
				RegisterCode registerCode = (RegisterCode) data;
				PrefUtil.setIsInitiated(getActivity(), true);

				//save credential for http requests
				saveUserActivatedCredentials(registerCode);

				final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(registerCode.getMessage(),
						registerCode.getDetailedMessage(), R.string.dialog_default_ok, 0);
				dialog.setCallback(new BimDialogFragmentListener()
				{

					@Override
					public void onPositiveButton()
					{
						// Registration finishes only when the user confirms the result dialog.
						listener.onRegistration();
						dialog.dismiss();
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
				dialog.show(getActivity().getSupportFragmentManager(), "");
			}
		}
		catch(Exception e)
		{
			// Failures here are only reported; the state may be left as it was when the exception
			// hit.
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	@Override
	public void onDestroy()
	{
		// clare the new phone number in the pref.
		PrefUtil.setNewRegistredPhoneNumber(getActivity(), "");
		super.onDestroy();
	}

	/**
	 * Handler for server communication error callbacks.
	 */
	@Override
	public void onError(SHError error)
	{
		try
		{
			listener.enableProgressBar(false);
			// Called before the dialog so a failed code is cleared while the error shows.
			clearRegisterCodeView();
			final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(), R.string.dialog_default_ok, 0);

			dialog.setCallback(new BimDialogFragmentListener()
			{

				@Override
				public void onPositiveButton()
				{
					dialog.dismiss();
				}

				@Override
				public void onNegativeButton()
				{
					dialog.dismiss();
				}

				@Override
				public void onDismiss()
				{
				}
			});
			dialog.show(getActivity().getSupportFragmentManager(), "");

			// Rolls back one step: phone failure returns to phone entry, code failure to code
			// entry.
			if(state == RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS)
				state = RegisterFragmentState.INIT;
			else if(state == RegisterFragmentState.REGISTER_CODE_IN_PROGRESS)
				state = RegisterFragmentState.REGISTER_PHONE;
		}
		catch(Exception e)
		{
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	@Override
	public void onMessage(int which)
	{
		// Only ON_KEY_BACK is handled; during IN_PROGRESS states it is ignored.
		if(which == BimMsgId.ON_KEY_BACK)
		{
			switch(state)
			{
			case INIT:
				// From the first screen the listener finishes the flow, using REGISTER_ON_BACK.
				listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
				break;
			case REGISTER_PHONE:
				Message msg = new Message();
				msg.arg1 = INIT_SCREEN;
				msg.what = ON_MSG;
				mHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Synchronized so overlapping menu and IME triggers run one after another; the state set
	 * inside registerPhoneExe/registerCodeExe means a second onNext finds an IN_PROGRESS state and
	 * does nothing.
	 */
	protected synchronized void onNext()
	{

		switch(state)
		{
		case INIT:

			if(userInput.getText().toString().length() == 0)
			{
				showDialog(R.string.register_screen_dialog_phone_empty_title_str, R.string.register_screen_dialog_phone_empty_boody_str);
			}
			else
			{
				listener.enableProgressBar(true);
				registerPhoneExe(userInput.getText().toString());
			}
			break;
		case REGISTER_PHONE:

			// The activation code must be exactly 4 characters, e.g. "1234"; "123" or "12345"
			// shows the error dialog.
			if(userInput.getText().toString().length() != 4)
			{
				showDialog(R.string.register_screen_dialog_code_error_title_str, R.string.register_screen_dialog_code_error_boody_str);
			}
			else
			{
				listener.enableProgressBar(true);
				registerCodeExe(userInput.getText().toString());
			}
			break;
		case REGISTER_CODE:

			listener.onRegistration();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rtn = true;

		switch(item.getItemId())
		{
		case R.id.ic_register_next:
			onNext();
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
			break;
		}

		return rtn;
	}

	@Override
	public void onPause()
	{
		hideSoftKeyboard();
		super.onPause();
	}

	/**
	 * Execution method for registering the activation/registration code.
	 * 
	 * @param code
	 *            Registration code
	 */
	protected void registerCodeExe(String code)
	{
		// Set before the async call so the callback branches on the code path.
		state = RegisterFragmentState.REGISTER_CODE_IN_PROGRESS;

		String appId = PrefUtil.getApplicationAppidPref(getActivity());
		String appGuid = PrefUtil.getApplicationGuidPref(getActivity());
		// A fresh keystore stream is opened from raw resources on every request.
		ServerCommunicator.getInstance().registerActivationCodeAsync(appId, appGuid, code, this, getActivity().getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Execution method for registering the phone's number.
	 * 
	 * @param phoneNumber
	 *            Phone number
	 */
	protected void registerPhoneExe(String phoneNumber)
	{
		// State is set before the call so onData and onError know which step the reply belongs to.
		state = RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS;
		savePhoneNumberToPref(phoneNumber);
		String appGuid = PrefUtil.getApplicationGuidPref(getActivity());
		ServerCommunicator.getInstance().registerPhoneAsync(phoneNumber, appGuid, this, getActivity().getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Helper method to stored the phone number to shared prefs.
	 * 
	 * @param phoneNumber
	 */
	protected void savePhoneNumberToPref(String phoneNumber)
	{
		PrefUtil.setRegistredPhoneNumber(getActivity(), phoneNumber);
	}

	/**
	 * Helper method to store all relevant user credentials to make authenticated http connections to server after registration is activated.
	 * 
	 * @param registerCode
	 *            model
	 */
	protected void saveUserActivatedCredentials(RegisterCode registerCode)
	{
		// cleat previous token if exists
		PrefUtil.setKlarnaUserToken(getActivity(), "");

		// subscribe user
		PrefUtil.setIsUserDeactivatedUser(getActivity(), false);

		// mark the registration as done an complete
		PrefUtil.setIsApplicationRegistredAndConfirmedPref(getActivity(), true);
	}

	/**
	 * Helper method to store all relevant user credentials to make authenticated http connections to server after phone registration.
	 * 
	 * @param registerPhone
	 *            model
	 */
	protected void saveUserRegisterCredentials(RegisterPhone registerPhone)
	{
		// update guid
		PrefUtil.setApplicationGuidPref(getActivity(), registerPhone.getAppGuid());

		// update appId
		PrefUtil.setApplicationAppidPref(getActivity(), registerPhone.getAppId());

		// update klarnaApiKey
		PrefUtil.setKlarnaAPIKey(getActivity(), registerPhone.getKlarnaApiKey());
		// Also pushes the key into the Klarna SDK so it applies right away, not only after reading
		// prefs.
		Context.setApiKey(registerPhone.getKlarnaApiKey());
	}

	/**
	 * Helper method to setup view fields for the registration and activation screens.
	 * 
	 * @param screen
	 *            identifier (INIT_SCREEN or REGISTER_CODE_SCREEN)
	 */
	protected void setScreen(int screen)
	{
		// Stays empty for an unknown screen id; only the keyboard and the listener call run then.
		String txt = "";
		switch(screen)
		{
		case INIT_SCREEN:
			titleTxt.setText(R.string.register_screen_1_title);
			contentTxt.setText(R.string.register_screen_1_body);
			userInput.setVisibility(View.VISIBLE);
			txt = getRegistredPhoneNumber();
			userInput.setText(txt);
			userInput.requestFocus();
			break;
		case REGISTER_CODE_SCREEN:
			// Only the code screen changes the action bar title; the phone screen keeps the
			// existing one.
			listener.getBimActionBar().setTitle(getString(R.string.register_screen_actionbar_activate_title_str));
			titleTxt.setText(R.string.register_screen_2_title);
			txt = getString(R.string.register_screen_2_body);
			String phoneNr = getRegistredPhoneNumber();
			contentTxt.setText(txt + " " + phoneNr);
			userInput.setText("");
			userInput.requestFocus();
			break;
		default:
			break;

		}
		showSoftKeyboard();
		listener.onRegisterPhoneNumberScreenShown(screen);
	}

	/**
	 * Helper method to show the soft keyboard in case its not visible.
	 */
	protected void showSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		if(imm != null)
		{
			// toggleSoftInput flips the keyboard, so on a call where it is already shown it may
			// hide it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
}
