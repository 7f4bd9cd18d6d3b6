/*
 * Drives the ticket purchase screen with a small state machine of three State objects that decides
 * which fragment fills the content area. Creation fetches ticket types from the server, then shows
 * either the user agreement web view or the purchase fragment, depending on whether a high enough
 * agreement version was accepted. Fragments report outcomes through onFinish. That posts the
 * action code to a handler, and the handler later passes it to whichever State is current. The
 * dialog callbacks move the machine with setState. Fields such as jtkToken, ticketTypesContainer
 * and containStoredCreditCard are filled by the fetch and reused when the agreement is accepted.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;

import se.cytatia.bim.bimguide.GuidePagerActivity;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.PaymentStatus;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.fragment.SuperFragment;
import se.cytatia.bim.fragment.TicketPurchaseFragment;
import se.cytatia.bim.fragment.UserAgreementPurchaseFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.FetchedTicketsHandler;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.KlarnaActivity;
import se.cytatia.bim.util.PrefUtil;

/**
 * Activity that handles the ticket purchase process.
 */
public class TicketPurchaseActivity extends KlarnaActivity implements OnBimTicketPurchaseActivityFragmentListener {

    /**
     * EXIT_REQ_CODE is compared with the result code, not the request code, of returning
     * activities. CONFIRM_REQ_CODE is the request code used to start the confirmation screen.
     */
    public static final int EXIT_REQ_CODE = 90;
    public static final int OK_REQ_CODE = 80;
    public static final int CONFIRM_REQ_CODE = 70;

    /**
     * Request code for RegisterActivity; its result is forwarded to the purchase fragment in
     * onActivityResult.
     */
    private static final int REREGISTER_ACTIVITY_REQ_CODE = 50;
    /**
     * Message `what` used by onFinish and matched in MyHandler; messages with any other value are
     * ignored.
     */
    protected static final int ON_MSG = 257;

    /**
     * Re-fetched on every onPrepareOptionsMenu call; UserAgreementState shows, hides and retitles
     * it.
     */
    private MenuItem menuItem = null;

    private PaymentStatus paymentStatus;

    /**
     * Stays 0 until a payment reply asks for a new agreement; a nonzero value wins over the ticket
     * types version when acceptance is saved.
     */
    private int mNewUserAgreementVersion;

    /**
     * Reloaded from preferences on each fetch and reused when the purchase fragment is started
     * after the agreement is accepted.
     */
    private String jtkToken;

    private View progressBar = null;

    private ActionBar actionBar;
    private DatabaseAdapter dbAdapter = null;

    // Fragment management.
    private FragmentManager fragmentManager;

    /**
     * The fragment last placed in the content area; null until the first one is started, and read
     * by onMessage and startTicketPurchaseConfirmActivity.
     */
    private SuperFragment currentFragment = null;

    private TicketTypesContainer ticketTypesContainer = null;

    /**
     * True only when the database holds an active card; set on every successful ticket types
     * response.
     */
    private boolean containStoredCreditCard = false;

    /**
     * Created with the activity, so its messages run on the looper of the thread that constructed
     * the activity.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private final State purchaseInitState = new PurchaseInitState(TicketPurchaseState.TICKET_PURCHASE_INIT_STATE);

    private final State purchaseState = new PurchaseState(TicketPurchaseState.TICKET_PURCHASE_STATE);

    private final State userAgreementState = new UserAgreementState(TicketPurchaseState.USER_AGREEMENT_STATE);

    /**
     * Replaced only through setState, which also runs the new state's init.
     */
    private State state = purchaseInitState;

    private static class MyHandler extends Handler {

        private final WeakReference<TicketPurchaseActivity> weakRef;

        public MyHandler(final TicketPurchaseActivity a) {
            // Hold a weak reference to the Activity enclosing the MyHandler.
            weakRef = new WeakReference<TicketPurchaseActivity>(a);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The weak reference keeps a queued message from holding the activity in memory; once
            // the activity is collected, the message is dropped.
            final TicketPurchaseActivity a = weakRef.get();
            if (a != null) {
                switch (msg.what) {
                    case ON_MSG:
                        // Dispatches to the state that is current when the message is delivered,
                        // which may differ from the state when it was posted.
                        a.state.onFinish(msg.arg1);
                        break;
                    default:

                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    public interface onState {
        public void onFinish(int action);
    }

    protected enum TicketPurchaseState {
        TICKET_PURCHASE_INIT_STATE,
        TICKET_PURCHASE_STATE,
        USER_AGREEMENT_STATE,
        ON_FINISH
    }

    /**
     * init runs synchronously here, so an init that calls setState itself nests one state change
     * inside another.
     */
    public void setState(State state) {
        this.state = state;
        this.state.init();
    }

    public abstract class State implements onState {
        TicketPurchaseState stateId;

        public State(TicketPurchaseState id) {
            stateId = id;
        }

        public TicketPurchaseState getId() {
            return stateId;
        }

        public abstract void init();

        /**
         * Returning false lets onBackPressed fall back to the default back handling.
         */
        public boolean onBack() {
            return false;
        }

        public void onFinish(int action) {
        }
    }

    public class PurchaseInitState extends State {

        public PurchaseInitState(TicketPurchaseState id) {
            super(id);

        }

        @Override
        public void init() {
            // The switch to purchaseState comes before the fetch, so the purchase title is set and
            // the response callback sees purchaseState as current.
            setState(purchaseState);
            getTicketTypesExe();
        }

        @Override
        public void onFinish(int action) {
        }
    }

    public class PurchaseState extends State {

        public PurchaseState(TicketPurchaseState id) {
            super(id);
        }

        @Override
        public void init() {
            actionBar.setTitle(getString(R.string.ticket_purchase_title_str));
        }

        @Override
        public void onFinish(int action) {
            // 10: Klarna purchase succeeded, 11: Klarna purchase failed, 22: re-register the user.
            if (action == 10) {
                startTicketPurchaseConfirmActivity();
            } else if (action == 11) {

                // On a failed payment, the temporary transaction id is removed from the fetched
                // tickets store and then cleared from preferences.
                String idString = PrefUtil.getTempTransactionId(TicketPurchaseActivity.this);
                FetchedTicketsHandler.getInstance(TicketPurchaseActivity.this).removeTransactionIdFromDB(idString);
                PrefUtil.clearTempTransactionId(TicketPurchaseActivity.this);

            } else if (action == 22) {
                reRegisterUser();
            }
        }
    }

    public class UserAgreementState extends State {

        public UserAgreementState(TicketPurchaseState id) {
            super(id);

        }

        @Override
        public void init() {

        }

        @Override
        public void onFinish(int action) {
            if (action == 13) {
                // The user agreement was accepted: continue to the purchase.
                try {
                    // The agreement fragment is popped immediately so that the purchase fragment
                    // replaces it rather than stacking on top of it.
                    getSupportFragmentManager().popBackStackImmediate();
                    menuItem.setVisible(false);
                    menuItem.setEnabled(false);

                    // The version saved is the one of the agreement shown: the new one a payment
                    // answer asked for, else the one of the last ticket types response. The next
                    // getTicketTypesExe compares against it to decide whether the agreement must
                    // be shown again.
                    PrefUtil.saveUserAgreementVersion(TicketPurchaseActivity.this, mNewUserAgreementVersion != 0
                            ? mNewUserAgreementVersion : ticketTypesContainer.getUserAgreementVersion());
                    PrefUtil.saveUserAceptedUserAgreementVersion(TicketPurchaseActivity.this, true);
                    startTicketPurchaseFragment(ticketTypesContainer, containStoredCreditCard, jtkToken);
                    setState(purchaseState);
                } catch (Exception e) {
                    // Any exception during acceptance is only reported, and the state stays the
                    // agreement state.
                    AnalyticsTracker.getInstance().reportException(e);
                }
            } else if (action == 15) {
                // Show the next button.
                menuItem.setVisible(true);
                menuItem.setEnabled(true);
                menuItem.setTitle(getString(R.string.register_screen_user_agreement_actionbar_next_button_str));
            } else if (action == 16) {
                // Hide the next button.
                menuItem.setVisible(false);
                menuItem.setEnabled(false);
            } else if (action == 21) {
                // Action 21 closes the whole activity.
                finish();
            }
        }

        @Override
        public boolean onBack() {
            // Back in the agreement state closes the activity instead of popping the fragment, and
            // returns true to suppress the default handling.
            finish();
            return true;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_purchase_activity_main);

        setAppId();
        actionBar = setUpActionBar(getString(R.string.ticket_purchase_title_str));

        progressBar = findViewById(R.id.ticket_purchase_progressBarLayout);

        final String intentAction = getIntent().getAction();
        dbAdapter = DatabaseAdapter.getInstance(this);

        // The fragment manager and the state machine are set up only when the launching intent has
        // no action.
        if (intentAction == null) {
            fragmentManager = getSupportFragmentManager();

            setState(purchaseInitState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.finish();
    }

    @Override
    public void onMessage(final int what) {
        // Forwards to the current fragment, so a fragment must have been started before any
        // message arrives.
        currentFragment.onMessage(what);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Clearing first keeps repeated calls from inflating duplicate items.
        menu.clear();
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.purchase_menu, menu);
        menuItem = menu.findItem(R.id.ic_user_agreement_accept);

        return super.onPrepareOptionsMenu(menu);
    }

    private void setAppId() {
        // Fills the shared app id from preferences only while it is still null, leaving an
        // existing value untouched.
        if (BimConstants.APP_ID == null) {
            BimConstants.APP_ID = PrefUtil.getApplicationAppidPref(TicketPurchaseActivity.this);
        }
    }

    @Override
    public void enableProgressBar(final boolean enable) {
        if (progressBar != null) {
            if (enable) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the bar's layout space.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void enableActionBar(final boolean enable) {
    }

    @Override
    public void onBackPressed() {

        // With one entry left, popping would empty the content area, so the activity finishes
        // instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            enableProgressBar(false);
            finishApp();
        } else if (!state.onBack()) {
            enableProgressBar(false);
            super.onBackPressed();
        }
    }

    private void finishApp() {
        // The bar is shown while the activity finishes.
        enableProgressBar(true);
        this.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent returnedData) {
        super.onActivityResult(requestCode, resultCode, returnedData);
        // The re-registration check comes first, so a result from RegisterActivity never reaches
        // the EXIT or confirm branches.
        if (requestCode == REREGISTER_ACTIVITY_REQ_CODE) {
            if (currentFragment instanceof TicketPurchaseFragment) {
                if (resultCode == RESULT_OK) {
                    ((TicketPurchaseFragment) currentFragment).onUserReregistered();
                }
            }
        } else if (resultCode == EXIT_REQ_CODE) {
            this.finish();
        } else if (requestCode == CONFIRM_REQ_CODE) {
            startTicketArchiveActivity();
            this.finish();
        }
    }

    private void getTicketTypesExe() {

        final String appid = PrefUtil.getApplicationAppidPref(TicketPurchaseActivity.this);
        final String guid = PrefUtil.getApplicationGuidPref(TicketPurchaseActivity.this);

        // Kept in a field because the listener below and UserAgreementState reuse it.
        jtkToken = PrefUtil.getJtkToPref(TicketPurchaseActivity.this);

        enableProgressBar(true);

        // The keystore resource is passed along with the ids; the outcome arrives through one of
        // the three listener methods.
        ServerCommunicator.getInstance().getTicketTypesAsync(appid, guid, jtkToken, new OnHttpModelControlListener() {

            @Override
            public void onData(final Object data, final Object httpURLConnection) {
                try {
                    enableProgressBar(false);

                    PendingTicketsHandler.getInstance(TicketPurchaseActivity.this).checkIfThereIsPenndingTicketsToGet();
                    final CreditCardInfo creditCardInfo = dbAdapter.getActiveCreditCardInfo();

                    // A null card info or an inactive card both count as no stored card.
                    containStoredCreditCard = creditCardInfo != null && creditCardInfo.isActive();

                    if (state.getId() != TicketPurchaseState.ON_FINISH) {
                        ticketTypesContainer = (TicketTypesContainer) data;

                        // The purchase fragment is shown only if the accepted flag is set and the
                        // server version does not exceed the stored one. Example: server 3, stored
                        // 2 gives 3 <= 2, false, so the agreement is shown; with stored 3, 3 <= 3
                        // goes straight to purchase.
                        if (PrefUtil.isUserUserAgreementAcepted(TicketPurchaseActivity.this)
                                && (ticketTypesContainer.getUserAgreementVersion() <= (PrefUtil
                                        .getLastAcceptedUserAgreementVersion(TicketPurchaseActivity.this)))) {

                            startTicketPurchaseFragment(ticketTypesContainer, containStoredCreditCard, jtkToken);
                            setState(purchaseState);
                        } else {
                            actionBar.setTitle(getString(R.string.register_screen_user_agreement_actionbar_title_str));
                            // The accepted flag is cleared before the agreement is shown, so
                            // leaving without accepting leads to the agreement again on the next
                            // fetch.
                            PrefUtil.saveUserAceptedUserAgreementVersion(TicketPurchaseActivity.this, false);
                            final String aggreementUrl = ServerCommunicator.getInstance().buildUserAgreementUrl(
                                    ticketTypesContainer.getUserAgreementVersion());

                            startUserAgreementPurchaseWebView(aggreementUrl);
                            setState(userAgreementState);
                        }
                    }
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().reportException(e);
                }
            }

            @Override
            public void onError(final SHError error) {
                try {
                    enableProgressBar(false);
                    // The error dialog ends the activity when dismissed.
                    showErrorDialog(error);
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().reportException(e);
                }

            }

            @Override
            public void onCancel() {

            }
        }, getResources().openRawResource(R.raw.keystore));

    }

    private void showErrorDialog(final SHError error) {

        final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(),
                R.string.dialog_default_ok, 0);

        dialog.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onPositiveButton() {
                dialog.dismiss();
            }

            @Override
            public void onNegativeButton() {
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {
                // Both buttons dismiss, so every way of closing this dialog finishes the activity.
                finish();
            }
        });

        dialog.show(getSupportFragmentManager(), "");

    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("state", "gc");
        // Saves the current state's id under a fixed key.
        savedInstanceState.putSerializable("TicketPurchaseActivity-current-state", state.getId());
    }

    @Override
    public void onPurchaseError(final int buyTicketResCode, final String errorMsg, final String titleMessage) {
        final BimDialogFragment dialog = BimDialogFragment
                .newInstance(errorMsg, titleMessage, R.string.dialog_ok_label, 0);

        dialog.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onPositiveButton() {
                dialog.dismiss();
            }

            @Override
            public void onNegativeButton() {
            }

            @Override
            public void onDismiss() {

            }
        });
        // Resetting to purchaseState re-runs its init, which restores the purchase title.
        setState(purchaseState);
        dialog.show(getSupportFragmentManager(), "unregistered");
    }

    @Override
    public void onPurchaseNewCurrentAgreement(final String title, final String message, final int newUserAgreementVersion) {

        // Stored before the dialog so that both the positive callback and the later acceptance in
        // UserAgreementState read it.
        mNewUserAgreementVersion = newUserAgreementVersion;

        final BimDialogFragment dialog = BimDialogFragment.newInstance(title, message, R.string.dialog_ok_label, 0);

        dialog.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onPositiveButton() {
                dialog.dismiss();
                // Acceptance is cleared before loading the new agreement URL built from the
                // requested version.
                PrefUtil.saveUserAceptedUserAgreementVersion(TicketPurchaseActivity.this, false);
                final String aggreementUrl = ServerCommunicator.getInstance().buildUserAgreementUrl(mNewUserAgreementVersion);
                startUserAgreementPurchaseWebView(aggreementUrl);
                setState(userAgreementState);
            }

            @Override
            public void onNegativeButton() {
            }

            @Override
            public void onDismiss() {

            }
        });

        dialog.show(getSupportFragmentManager(), "newagreement");
    }

    @Override
    public void onPurchasePricesHaveChanged(final String title, final String errorMsg) {
        final BimDialogFragment dialog = BimDialogFragment
                .newInstance(title, errorMsg, R.string.dialog_ok_label, 0);

        dialog.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onPositiveButton() {
                dialog.dismiss();
                // Returning to the initial state refetches the ticket types and rebuilds the
                // purchase or agreement screen with the new prices.
                setState(purchaseInitState);
            }

            @Override
            public void onNegativeButton() {
            }

            @Override
            public void onDismiss() {

            }
        });

        dialog.show(getSupportFragmentManager(), "pricechange");

    }

    @Override
    public ActionBar getBimActionBar() {
        return getSupportActionBar();
    }

    @Override
    public void onPurchaseWithUnregisteredUser(final String title, final String message) {
        // Without both texts, no dialog is shown and re-registration starts at once.
        if (title == null || message == null) {

            reRegisterUser();
            setState(purchaseState);
        } else {
            final BimDialogFragment dialog = BimDialogFragment.newInstance(title, message, R.string.dialog_ok_label, 0);
            dialog.setCallback(new BimDialogFragmentListener() {

                @Override
                public void onPositiveButton() {
                    dialog.dismiss();
                    reRegisterUser();
                }

                @Override
                public void onNegativeButton() {
                }

                @Override
                public void onDismiss() {

                }
            });
            setState(purchaseState);
            dialog.show(getSupportFragmentManager(), "unregistered");
        }
    }

    /**
     * Starts {@link RegisterActivity} to register the user again.
     */
    private void reRegisterUser() {
        // The action and the disable_redirect extra are passed to RegisterActivity; the result
        // comes back under REREGISTER_ACTIVITY_REQ_CODE.
        final Intent intent = new Intent(this, RegisterActivity.class);
        intent.setAction("se.cytatia.bim.register_new_phonenumber");
        intent.putExtra("disable_redirect", true);
        startActivityForResult(intent, REREGISTER_ACTIVITY_REQ_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the shared time keeper to sync when needed on each resume, using the same keystore.
        BimConstants.getInstance().getTimeKeeper(TicketPurchaseActivity.this)
                .doSyncIfNeeded(getResources().openRawResource(R.raw.keystore));
    }

    private void startTicketPurchaseConfirmActivity() {
        // Runs only after onBuyTicketWithKlarnaSuccess has stored a status, so a repeated success
        // action with no new status does nothing.
        if (paymentStatus != null) {
            final Intent intent = new Intent(this, TicketPurchaseConfirmActivity.class);
            Bundle extras;

            // Price, status and e-mail extras are added only when the purchase fragment is
            // current; otherwise the confirmation screen starts without extras.
            if (currentFragment instanceof TicketPurchaseFragment) {
                extras = new Bundle();
                extras.putInt("price",
                        ((TicketPurchaseFragment) currentFragment).getPrice());
                extras.putSerializable("paymentStatus", paymentStatus);
                extras.putString("email_prepare_payment", ((TicketPurchaseFragment) currentFragment).getEmailAtPreparePayment());
                intent.putExtras(extras);
            }

            startActivityForResult(intent, CONFIRM_REQ_CODE);
            // Cleared after launch so the same payment cannot open a second confirmation.
            paymentStatus = null;
        }
    }

    private void startTicketArchiveActivity() {
        final Intent intent = new Intent(this, TicketArchiveActivity.class);
        intent.setAction("se.cytatia.intent.action.ticketarchive");
        // Opens the archive on page index 1.
        intent.putExtra("page_to_show", 1);
        startActivity(intent);
        this.finish();
    }

    private void startUserAgreementPurchaseWebView(final String url) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Build the fragment.
        final UserAgreementPurchaseFragment userAgreementFragment = UserAgreementPurchaseFragment.newInstance(url);
        // Made current before the commit so that onMessage reaches the new fragment.
        currentFragment = userAgreementFragment;

        // Switch the fragment.
        ft.replace(R.id.ticket_purchase_bim_fragment_content, userAgreementFragment, "UserAgreementFragment");

        // Each replace adds a back stack entry, which onBackPressed counts.
        ft.addToBackStack(null);
        ft.commit();
    }

    private void startTicketPurchaseFragment(final TicketTypesContainer ticketTypesContainer,
            final boolean containStoredCreditCard, final String jtkToken) {
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        // Build the fragment.
        final TicketPurchaseFragment ticketPurchaseFragment = TicketPurchaseFragment.newInstance(ticketTypesContainer,
                containStoredCreditCard, jtkToken);
        currentFragment = ticketPurchaseFragment;
        // Switch the fragment.
        ft.replace(R.id.ticket_purchase_bim_fragment_content, ticketPurchaseFragment, "TicketPurchaseFragment");

        ft.addToBackStack(null);
        ft.commit();

        // The guide starts on top of this activity after the commit is queued.
        showMiniGuideIfOldUser();
    }

    private void showMiniGuideIfOldUser() {
        // if the user has not seen the mini guide.
        if (!PrefUtil.hasShownMiniGuide(this)) {

            // The shown flag is not set here; it is only read.
            Intent i = new Intent(TicketPurchaseActivity.this, GuidePagerActivity.class);
            i.putExtra("showMiniGuide", true);
            startActivity(i);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop for analytics tracking of the visible period.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onBuyTicketWithKlarnaSuccess(PaymentStatus paymentStatus) {
        // The status is stored before the action is posted, so PurchaseState finds it when
        // handling action 10.
        this.paymentStatus = paymentStatus;
        onFinish(10);
    }

    @Override
    public void onBuyTicketWithKlarnaFailure() {
        onFinish(11);
    }

    @Override
    public void onFinish(int action) {

        // Actions are dropped while the current state has the ON_FINISH id; otherwise they are
        // queued, not run inline.
        if (state.getId() != TicketPurchaseState.ON_FINISH) {
            Message msg = new Message();
            msg.arg1 = action;
            msg.what = ON_MSG;
            mHandler.sendMessage(msg);
        }
    }
}
