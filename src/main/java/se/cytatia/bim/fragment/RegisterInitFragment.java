package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.cytatia.bim.OnRegisterActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;

/**
 * Info screen shown before phone registration; it only reports REGISTER_ON_BACK or CONFIRM_OK to
 * the listener.
 */
public class RegisterInitFragment extends SuperFragment
{
	protected OnRegisterActivityFragmentListener listener;

	/**
	 * Default Constructor.
	 */
	public RegisterInitFragment()
	{
	}

	/**
	 * Use this method to get an Instance of RegisterInitFragment
	 * 
	 * @param language
	 *            application language
	 * @return RegisterInitFragment
	 */
	public static RegisterInitFragment newInstance(String language)
	{
		RegisterInitFragment fragment = new RegisterInitFragment();

		Bundle bundel = new Bundle();
		bundel.putSerializable("application-language", language);
		fragment.setArguments(bundel);
		return fragment;
	}

	public String getLanguage()
	{
		return getArguments().getString("application-language");
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity must implement the listener, or attaching throws.
			listener = (OnRegisterActivityFragmentListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnRegisterActivityFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		View mRoot = inflater.inflate(R.layout.register_init_fragment_view, container, false);
		TextView titleTxt = (TextView) mRoot.findViewById(R.id.register_init_fragment_title);
		TextView contentTxt = (TextView) mRoot.findViewById(R.id.register_init_fragment_main_content);
		Button infoOkBtn = (Button) mRoot.findViewById(R.id.register_init_fragment_already_received_send_ok_button);
		infoOkBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onNext();
			}
		});
		// to stop the user from being able to use the back button on the screen
		mRoot.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean res = false;
				// Swallows back presses so this screen cannot be left with back.
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					res = true;
				}
				return res;
			}
			
		});

		titleTxt.setText(R.string.register_init_screen_1_title);
		contentTxt.setText(R.string.register_init_screen_1_body);
		infoOkBtn.setText(R.string.register_init_screen_1_button_txt);

		return mRoot;
	}

	@Override
	public void onMessage(int which)
	{
		if(which == BimMsgId.ON_KEY_BACK)
		{
			// ON_KEY_BACK finishes the flow with REGISTER_ON_BACK, the same as RegisterFragment in
			// INIT.
			listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
		}
	}

	protected void onNext()
	{
		// CONFIRM_OK tells the listener to move on from this info screen.
		listener.onFinish(FinishMsgId.CONFIRM_OK);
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

}
