/*
 * Shows a PIN code fragment and reports the outcome to the activity that started it. Actions 23
 * and 8 return RESULT_OK. Back returns RESULT_CANCELED, and action 18 finishes without setting a
 * result. Of the listener methods, only onFinish acts.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.fragment.PinCodeFragment;
import se.cytatia.bim.util.PrefUtil;

public class TicketPurchaseCardAuthActivity extends LocalizableSherlockFragmentActivity implements OnBimTicketPurchaseActivityFragmentListener{

	private static String TAG = "TicketPurchaseConfirmActivity";
	private static final boolean DEBUG = false;
    private boolean openedFromSettings;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ticket_purchase_card_auth_activity);

        // The status bar color calls exist only from API 21, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.grayer));
        }
        // Defaults to false when the launching intent lacks the extra.
        openedFromSettings = getIntent().getBooleanExtra("openedFromSettings", false);
    		startCardAuthFragmentFragment();
	}

	private void startCardAuthFragmentFragment() {
		final FragmentTransaction ft = getSupportFragmentManager()
		.beginTransaction();

		// Build the fragment.
		final PinCodeFragment pinCodeFragment = PinCodeFragment.newInstance();

		// Switch the fragment.
		ft.replace(R.id.ticket_purchase_card_auth_activity_bim_fragment_content,
				pinCodeFragment, "CreditcardManagerFragment");
		// Back presses never pop this entry, because onBackPressed finishes the activity directly.
		ft.addToBackStack(null);

		ft.commit();
	}

	@Override
	public void onMessage(int what) {
	}

	private void cardPinOkay() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always cancels and closes the activity, whatever is on the fragment stack.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	@Override
	public void onFinish(int action) {

    	// 23: card authenticated, 8: correct pin entered, 18: user forgot the pin.
    	if(action == 23)
        {
        	cardPinOkay();
        }
    	else if(action == 8)
        {
            if (openedFromSettings) {
                // Only when opened from settings, the stored authentication PIN is overwritten
                // with an empty string before success is reported.
                PrefUtil.setAutheticationPinCode(TicketPurchaseCardAuthActivity.this, "");
            }
        	cardPinOkay();
        }
    	else if(action == 18)
        {
        	// No result is set here, so the caller receives RESULT_CANCELED.
        	finish();
        }
    }
	@Override
	public void onPurchaseError(final int buyTicketResCode,final String errorMsg,final String titleMessage) {

	}
	@Override
	public void onPurchaseNewCurrentAgreement(final String title, final String message,	final int newUserAgreementVersion) {

	}
	@Override
	public void enableProgressBar(boolean show) {

	}
	@Override
	public void enableActionBar(boolean visible) {

	}
	@Override
    public ActionBar getBimActionBar() {
        // Returns no action bar to fragments that ask for one.
        return null;
    }
	@Override
	public void onPurchasePricesHaveChanged(final String message,final String title) {

	}
	@Override
	public void onPurchaseWithUnregisteredUser(final String message,final String title) {

	}
	@Override
	public void onBuyTicketWithKlarnaSuccess(PaymentStatus paymentStatus) {

	}
	@Override
	public void onBuyTicketWithKlarnaFailure() {

	}

}
