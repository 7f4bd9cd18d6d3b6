package se.cytatia.bim.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;

/**
 * Fragment class showing user agreement in a web view when making a purchase. Use this fragment to correctly
 * receives the provided user agreement url.</p>
 * <p/>
 * To be able to instantiate fragment use newInstance method.
 */
public class UserAgreementPurchaseFragment extends UserAgreementFragment {

	/**
	 * A separate listener field is kept because the parent's field is private; both are set from
	 * the same activity.
	 */
	private OnFragmentActivityListener listener;

	// ================================================================================================
	// Public methods.
	// ================================================================================================

	public static UserAgreementPurchaseFragment newInstance(final String url) {
		UserAgreementPurchaseFragment f = new UserAgreementPurchaseFragment();
		Bundle args = new Bundle();
		// A key different from the parent's, so only this class's getUserAgreementUrl override
		// finds the url.
		args.putSerializable("UserAgreementPurchaseFragment-url", url);
		f.setArguments(args);
		return f;
	}

	/**
	 * Use this method to be able to receives the correct url from bundle arguments.
	 */
	@Override
	public String getUserAgreementUrl() {
		// The parent's onCreateView calls this override, so the purchase url is the one fetched.
		return (String) getArguments().getSerializable("UserAgreementPurchaseFragment-url");
	}

	// ================================================================================================
	// Override methods.
	// ================================================================================================

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
		}
	}

	@Override
	public void onMessage(final int code) {
		if (code == BimMsgId.ON_KEY_BACK) {
			listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnState = false;
		switch (item.getItemId()) {
		// Only the accept action is handled here; the parent's register next item falls through to
		// the superclass.
		case R.id.ic_user_agreement_accept:
			listener.onFinish(FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK);
			returnState = true;
			break;
		default:
			returnState = super.onOptionsItemSelected(item);
			break;
		}
		return returnState;
	}

}
