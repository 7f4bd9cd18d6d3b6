package se.cytatia.bim.fragment;

import android.os.Bundle;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.RegisterCode;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.UpdatePhoneNumberControl;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * View for the new phone number registration.
 */
public class RegisterNewPhoneFragment extends RegisterFragment implements OnHttpModelControlListener
{
	/**
	 * Default Constructor.
	 */
	public RegisterNewPhoneFragment()
	{
	}

	/**
	 * Use this method to get an Instance of RegisterNewPhoneFragment
	 * 
	 * @param language
	 *            application language
	 * @return RegisterNewPhoneFragment
	 */
	public static RegisterNewPhoneFragment newInstance(String language)
	{
		RegisterNewPhoneFragment fragment = new RegisterNewPhoneFragment();

		Bundle bundel = new Bundle();
		bundel.putSerializable("application-language", language);
		fragment.setArguments(bundel);
		return fragment;
	}

	/**
	 * Persisting the new phone number to the preferences.
	 * 
	 * @param phoneNumber
	 *            new phone number;
	 */
	private void saveNewPhoneNumberToPref(String phoneNumber)
	{
		PrefUtil.setNewRegistredPhoneNumber(getActivity(), phoneNumber);
	}

	@Override
	protected void clearRegisterCodeView()
	{
		// Empties the input after a failure so the code can be typed again.
		userInput.setText("");
	}

	@Override
	public String getLanguage()
	{
		return getArguments().getString("application-language");
	}

	@Override
	protected String getRegistredPhoneNumber()
	{
		// This flow works on the pending new number, not the confirmed one, for screen text and
		// prefill.
		return PrefUtil.getNewRegistredPhoneNumber(getActivity());
	}

	@Override
	public void onDestroy()
	{
		// clare the new phone number in the pref.
		PrefUtil.setNewRegistredPhoneNumber(getActivity(), "");
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Shows the keyboard again on every resume, as the superclass does not.
		showSoftKeyboard();
	}

	/**
	 * Perform a web service request to register a new phone number to the application.
	 * 
	 * @param phoneNumber
	 *            new phone number
	 */
	@Override
	protected void registerPhoneExe(String phoneNumber)
	{
		state = RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS;
		String appId = PrefUtil.getApplicationAppidPref(getActivity());
		String guid = PrefUtil.getApplicationGuidPref(getActivity());
		String language = getLanguage();

		String[] params =
		{ appId, guid, language, phoneNumber };

		// we need to save the new phone number first.
		saveNewPhoneNumberToPref(phoneNumber);
		UpdatePhoneNumberControl phoneNrControl = new UpdatePhoneNumberControl(params, this, getActivity().getResources().openRawResource(R.raw.keystore));
		// Unlike the superclass this uses UpdatePhoneNumberControl; results still come back
		// through onData and onError.
		phoneNrControl.execute();

	}

	@Override
	protected void savePhoneNumberToPref(String phoneNumber)
	{
		// Ignores the argument and promotes the stored pending number to the confirmed one.
		String userNewPhoneNumber = PrefUtil.getNewRegistredPhoneNumber(getActivity());
		PrefUtil.setRegistredPhoneNumber(getActivity(), userNewPhoneNumber);
		AnalyticsTracker.getInstance().reportEvent("Registration", "Re-registered", null);
	}

	@Override
	protected void saveUserActivatedCredentials(RegisterCode registerCode)
	{
		super.saveUserActivatedCredentials(registerCode);
		// The new number becomes the registered one only after the code is confirmed.
		savePhoneNumberToPref(getRegistredPhoneNumber());
	}

	@Override
	protected void saveUserRegisterCredentials(RegisterPhone registerPhone)
	{
		//nothing to store.
	}

}
