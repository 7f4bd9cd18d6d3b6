/*
 * Runs a phone registration flow as a small state machine inside one activity. onCreate stores the
 * launch action and extras in preferences and sets migrationState. The first onResume that has a
 * state then migrates the database or waits for it, and handleInitialState picks the real starting
 * state from stored preferences. setState makes a State current and calls its init(), which shows
 * a fragment or leaves for a ticket activity. Fragments report results through onFinish, which
 * posts ON_MSG so the state that is current when the message arrives handles the code. The options
 * menu takes its next-button title from the current state, and onDestroy reports to analytics how
 * far an unregistered user got.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.BimMsgId;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.fragment.RegisterFragment;
import se.cytatia.bim.fragment.RegisterInitFragment;
import se.cytatia.bim.fragment.RegisterNewPhoneFragment;
import se.cytatia.bim.fragment.SuperFragment;
import se.cytatia.bim.fragment.UserAgreementFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.EncPrefUtil;
import se.cytatia.bim.util.GoogleAnalyticsEventReporter;
import se.cytatia.bim.util.KlarnaActivity;
import se.cytatia.bim.util.LogcatEventReporter;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.bim.util.datastructure.VersionStringUtils;

/**
 * Fragments call back through the listener methods onFinish, onRegistration and
 * onRegisterPhoneNumberScreenShown. enableProgressBar and getBimActionBar are the other overrides
 * the fragments can reach.
 */
public class RegisterActivity extends KlarnaActivity implements OnRegisterActivityFragmentListener {
    private static final String TAG = "Bim";
    private static final boolean DEBUG = false;
    /**
     * Static, so it lasts for the whole process: the two analytics listeners are added by the
     * first instance only, and later or recreated instances skip adding them again.
     */
    private static boolean sAddedListeners;

    public static final String REGISTER_NEW_PHONENUMBER_ACTION = "se.cytatia.bim.register_new_phonenumber";
    public static final String SHOW_LAST_ACCEPTED_USER_AGREEMENT_ACTION = "se.cytatia.bim.show_last_accepted_user_agreement";
    /**
     * When the launching intent has this extra set to true, startMainActivity only finishes and
     * starts no ticket activity; when the extra is absent, getBooleanExtra falls back to false and
     * redirecting stays on.
     */
    static public final String EXTRA_DISABLE_REDIRECT = "disable_redirect";
    /** Start actions, also reported to analytics */
    private static final String TICKETPURCHASE_START_ACTION = "se.cytatia.bim.ticketpurchase.START";
    /**
     * Both start actions are compared with the stored launch action in onCreate,
     * handleInitialState, startMainActivity and checkRegisterBehavior, so they pick both the
     * analytics labels and the redirect target.
     */
    private static final String TICKETARCHIVE_START_ACTION = "se.cytatia.bim.ticketarchive.START";

    /* Internal Message */
    protected static final int ON_MSG = 257;
    /**
     * Holds the activity only through a WeakReference, so a message delivered after the activity
     * has been collected is dropped instead of keeping it alive.
     */
    private final MyHandler mHandler = new MyHandler(this);
    /**
     * Set once in onCreate from EXTRA_DISABLE_REDIRECT and read only by startMainActivity.
     */
    private boolean mRedirectOnFinish = true;
    /**
     * Guards onResume so that the migration check and handleInitialState run once per instance,
     * although onResume runs again after every pause.
     */
    private boolean mHasHandledMigration;
    /**
     * Text shown next to the progress bar only while migrateDatabase or handleWaitingOnMigrate is
     * working.
     */
    private View mMigrationProgressText;
    /**
     * Read after onCreate has already stored this launch's action, if it had one. It is therefore
     * false only when neither this launch nor an earlier one left a stored action.
     * checkForLibraryUpdate uses it to tell a fresh install from an upgrade.
     */
    private boolean mHasStartedAppBefore;

    /**
     * Static nested class, so it holds no hidden reference to the outer activity; the only link is
     * the weak reference below.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<RegisterActivity> weakRef;

        public MyHandler(RegisterActivity activity) {
            weakRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final RegisterActivity activity = weakRef.get();
            // The activity may be gone by the time a queued result arrives; in that case the
            // message is ignored.
            if(activity == null) {
                return;
            }

            switch (msg.what) {
            case ON_MSG:
                // Uses the state that is current at delivery time, not at posting time, so a
                // setState done in between sends the result to the new state.
                activity.state.onFinish(msg.arg1);
                break;
                default:break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * States of the registration flow.
     */
    protected enum RegisterActivityState{

        /**
         * The declaration order matters: setState keeps the entry with the highest ordinal seen in
         * mFurthestVisitedState, and checkRegisterBehavior turns that entry into an analytics
         * label.
         */
        INIT_STATE,
        USER_AGREEMENT_STATE,
        REGISTER_NEW_PHONE_STATE,
        ENTER_PHONE_NUMBER_STATE,
        ENTER_ACTIVATION_CODE,
        ALREADY_REGISTRED_STATE,
        FINISH_STATE,
        MIGRATION_STATE
    };

    /**
     * Set only by handleInitialState for SHOW_LAST_ACCEPTED_USER_AGREEMENT_ACTION.
     * UserAgreementState then shows the stored version without asking the server and never enables
     * the next button.
     */
    private boolean mOnlyViewingUserAgreement;
    private ActionBar actionBar;
    /**
     * Null until a layout is set and looked up; enableProgressBar ignores calls while it is null.
     * It is looked up again after every setContentView, because the old view hierarchy is
     * replaced.
     */
    private View progressBar = null;


    /**
     * Only moves forward by ordinal in setState. onRegisterPhoneNumberScreenShown also assigns
     * ENTER_ACTIVATION_CODE directly, because that step has no State object.
     */
    private RegisterActivityState mFurthestVisitedState = RegisterActivityState.INIT_STATE;
    /**
     * Assigned only in onPrepareOptionsMenu. Between menu preparations, states change its title
     * and enabled flag directly.
     */
    private MenuItem  menuItem = null;

    /**
     * Null until onCreate calls setState(migrationState); onResume and onPrepareOptionsMenu skip
     * their work while it is null.
     */
    private State state = null;
    /**
     * The last fragment put into the content container; onBackPressed forwards the back key to it.
     */
    private SuperFragment curentFragment;
    /**
     * Each state is created once and reused. Because setState calls init() every time, entering a
     * state again repeats its whole setup.
     */
    private State migrationState = new MigrationState(RegisterActivityState.MIGRATION_STATE);
    private State initState = new InitState(RegisterActivityState.INIT_STATE);
    private State userAgreementState = new UserAgreementState(RegisterActivityState.USER_AGREEMENT_STATE);
    private State alreadyRgistredState= new AlreadyRgistredState(RegisterActivityState.ALREADY_REGISTRED_STATE);
    private State registerNewState = new RegisterNewState(RegisterActivityState.REGISTER_NEW_PHONE_STATE);
    private State registerationState = new RegisterationState(RegisterActivityState.ENTER_PHONE_NUMBER_STATE);


    /**
     * The single callback shared by State objects: each one receives the result codes that the
     * activity's onFinish posts.
     */
    public interface onState {
        void onFinish(int arg);
    }

    /**
     * Inner (non-static) class, so subclasses call activity methods such as finish() and setState
     * directly. The base onFinish ignores every code.
     */
    public abstract class State implements onState {
        RegisterActivityState stateId;
        /**
         * The constructor argument becomes stateId, which setState compares by ordinal and
         * checkRegisterBehavior maps to a label.
         */
        public State(RegisterActivityState showNext) {
            stateId = showNext;
        }

        public RegisterActivityState getId(){
            return stateId;
        }
        @Override
        public void onFinish(int arg) {
        }

        /**
         * Called by setState each time the state becomes current.
         */
        public abstract void init();
        /**
         * Called from onPrepareOptionsMenu; an empty string leaves the next menu item disabled.
         */
        public abstract String getNextButtonTittle();
    }

    /**
     * Placeholder that is current while onResume migrates or waits for the database. It ignores
     * every result, its empty title keeps the next button off, and onBackPressed ignores back
     * while it is current.
     */
    public class MigrationState extends State {

        public MigrationState(RegisterActivityState showNext) {
            super(showNext);
        }

        @Override
        public void init() {
        }

        @Override
        public String getNextButtonTittle() {
            return "";
        }

        @Override
        public void onFinish(int arg) {

        }
    }

    /**
     * Welcome step, chosen by handleInitialState when the app has not been initiated yet.
     */
    public class InitState extends State {

        public InitState(RegisterActivityState showNext) {
            super(showNext);
        }

        @Override
        public void init() {
                startRegisterInitFragment();

        }

        @Override
        public String getNextButtonTittle() {
            // Disables the item directly as well; onPrepareOptionsMenu would also disable it
            // because the returned title is empty.
            menuItem.setEnabled(false);
            return "";
        }

        @Override
        public void onFinish(int msg) {

            // REGISTER_ON_BACK ends the activity. CONFIRM_OK moves on to the user agreement step.
            if( (FinishMsgId.REGISTER_ON_BACK == msg) || (state == null)) {

                finish();

            } else if(FinishMsgId.CONFIRM_OK == msg){

                // UserAgreementState.init shows the bar again and keeps it visible until the
                // server call answers.
                enableProgressBar(true);
                setState(userAgreementState);
            }
        }
    }


    /**
     * Works in two modes. In view-only mode it shows the last accepted agreement version at once.
     * Otherwise it fetches the current version from the server and then either skips to
     * registration or shows the agreement for acceptance.
     */
    public class UserAgreementState extends State {

        public UserAgreementState(RegisterActivityState showNext) {
            super(showNext);
        }

        @Override
        public void init() {

            enableProgressBar(true);

            final String appid = PrefUtil.getApplicationAppidPref(RegisterActivity.this);
            final String guid = PrefUtil.getApplicationGuidPref(RegisterActivity.this);
            // The last accepted version; only the view-only branch below uses it to build the URL.
            int want = PrefUtil.getLastAcceptedUserAgreementVersion(getApplicationContext());

            //Are we showing last accepted user agreement or doing check if there's a new version to accept?
            if (mOnlyViewingUserAgreement) {
                String title = getString(R.string.register_screen_user_agreement_actionbar_title_str);
                actionBar.setTitle(title);
                // View-only mode builds the URL straight from the stored version, so there is no
                // server round trip and the progress bar can be hidden right away.
                String url = ServerCommunicator.getInstance().buildUserAgreementUrl(want);
                startUserAgreementWebView(url);
                enableProgressBar(false);

                return;
            }

            // get and show user agreement
            ServerCommunicator.getInstance().getCurrentUserAgreementAsync(appid, guid, new OnHttpModelControlListener() {
                @Override
                public void onData(Object obj, Object extra) {
                    try {
                        // The listener expects obj to be an Integer version. Any other type throws
                        // ClassCastException, which the catch below reports; the progress bar then
                        // stays visible because the hide call comes after the cast.
                        final int version = (Integer)obj;
                            enableProgressBar(false);

                            //If user UA accepted and version is same or older than what we just fetched, go straight to registration
                            if (PrefUtil.isUserUserAgreementAcepted(RegisterActivity.this) &&
                                  version <= PrefUtil.getLastAcceptedUserAgreementVersion(RegisterActivity.this)) {
                                // Skips the agreement when it was accepted before and the fetched
                                // version is not newer. For example, fetched 3 with last accepted
                                // 4 goes to registration, while fetched 5 shows the agreement.
                                setState(registerationState);
                                return;
                            }

                            // main purpose, show user agreement
                            String title = getString(R.string.register_screen_user_agreement_actionbar_title_str);
                            actionBar.setTitle(title);

                            // The fetched version is recorded and the accepted flag is cleared
                            // before anything is shown; only REGISTER_USER_AGREEMENT_CONFIRM_OK in
                            // onFinish sets the flag back to true.
                            PrefUtil.saveUserAgreementVersion(RegisterActivity.this, version);
                            PrefUtil.saveUserAceptedUserAgreementVersion(RegisterActivity.this, false);

                            String url = ServerCommunicator.getInstance().buildUserAgreementUrl(version);
                            startUserAgreementWebView(url);
                    } catch (Exception e) {
                        // Failures are reported to analytics and swallowed, so the flow stays on
                        // the current screen.
                        AnalyticsTracker.getInstance().reportException(e);
                    }

                }
                @Override
                public void onError(SHError err) {
                    try {
                        enableProgressBar(false);
                        // Confirming the dialog's positive button finishes the activity; the
                        // negative button only closes the dialog.
                        showErrorDialog(err);
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().reportException(e);
                    }
                }
                // A cancelled request changes nothing, so the progress bar shown by init stays
                // visible.
                @Override
                public void onCancel() {
                }
            }, getResources().openRawResource(R.raw.keystore));
        }

        @Override
        public String getNextButtonTittle() {
            return "";
        }

        @Override
        public void onFinish(int msg) {

            // REGISTER_USER_AGREEMENT_CONFIRM_OK means accepted, so it is stored and the flow
            // continues. REGISTER_USER_AGREEMENT_CONFIRM_NOT_CONFIRMED means not accepted yet.
            // REGISTER_USER_AGREEMENT_DISPLAYED enables the next button, but not in view-only mode.
            // REGISTER_ON_BACK and ON_ERROR close the activity.
            if (msg == FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK) {
                PrefUtil.saveUserAceptedUserAgreementVersion(RegisterActivity.this, true);
                setState(registerationState);
            } else if (msg == FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_NOT_CONFIRMED) {
                //Accept button not pushed yet
            } else if (msg == FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED) {
                if (!mOnlyViewingUserAgreement) {
                    menuItem.setTitle(getString(R.string.register_screen_user_agreement_actionbar_next_button_str));
                    // The button is enabled only when the string resource is non-empty, the same
                    // rule onPrepareOptionsMenu applies.
                    menuItem.setEnabled(menuItem.getTitle().equals("") ? false : true);
                }
            }else if(FinishMsgId.REGISTER_ON_BACK == msg) {
                finish();
            }else if(FinishMsgId.ON_ERROR == msg) {
                finish();
            }
        }
    }

    /**
     * Used when the app is already registered and no special action was given. init leaves at once
     * through startMainActivity, so the activity finishes as soon as this state is entered.
     */
    public class AlreadyRgistredState extends State {

        public AlreadyRgistredState(RegisterActivityState showNext) {
            super(showNext);
        }

        @Override
        public void init() {
            startMainActivity();
        }

        @Override
        public String getNextButtonTittle() {

            menuItem.setEnabled(false);
            return "";
        }

        @Override
        public void onFinish(int result) {

            if(FinishMsgId.REGISTER_ON_BACK == result) {
                finish();

            }
        }

    }

    /**
     * Phone number and activation code step. init hands over to checkRegistration, which picks a
     * layout and fragment from the intent action.
     */
    public class RegisterationState extends State {

        public RegisterationState(RegisterActivityState showNext) {
            super(showNext);
        }

        @Override
        public void init() {
            checkRegistration();

        }

        @Override
        public String getNextButtonTittle() {

            // The only states with a non-empty title are this one and RegisterNewState, so the
            // next button can be enabled here.
            return getString(R.string.register_screen_actionbar_next_button_str);
        }

        @Override
        public void onFinish(int result) {

            if(FinishMsgId.REGISTER_ON_BACK == result) {
                    finish();

            }
        }
    }

    /**
     * Step for changing the phone number of a registered app. Back returns RESULT_CANCELED to the
     * caller, while startMainActivity sets RESULT_OK for REGISTER_NEW_PHONENUMBER_ACTION, so the
     * caller can tell the two outcomes apart.
     */
    public class RegisterNewState extends State {

        public RegisterNewState(RegisterActivityState showNext) {
            super(showNext);
        }

        @Override
        public void init() {
            // The layout is set again, so progressBar must be looked up afresh below; the old
            // reference would point into a detached view hierarchy.
            setContentView(R.layout.register_activity);

            String title = getString(R.string.register_new_phone_screen_actionbar_title_str);
            actionBar.setTitle(title);

            progressBar = findViewById(R.id.register_activity_progressBarLayout);
            registerNewPhoneFragment();
        }

        @Override
        public String getNextButtonTittle() {

            return getString(R.string.register_screen_actionbar_next_button_str);
        }

        @Override
        public void onFinish(int result) {

            if(FinishMsgId.REGISTER_ON_BACK == result) {
                    setResult(RESULT_CANCELED);
                    finish();

            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();

        // Extras are stored only when an action is present; later steps read both from preferences
        // instead of from the intent.
        if (action != null) {
            saveCurrentActionToPref(action);
            if (extras != null) {
                saveCurrentBundleToPref(extras);
            }
        }

        super.onCreate(savedInstanceState);

        // If loading fails, a dialog activity asks the user to reinstall and onCreate returns
        // early. state then stays null, so onResume does no migration and never chooses a flow
        // state.
        if (!DatabaseAdapter.loadLibs(getApplicationContext())) {
            showReinstallAppDialog();
            finish();
            return;
        }

        BimConstants.getInstance().getTimeKeeper(this).handleAppStart();
        // Must run after the action has been saved at the top of onCreate and before
        // checkForLibraryUpdate, which reads this flag.
        mHasStartedAppBefore = !TextUtils.isEmpty(PrefUtil.getCurrentActionToPref(this));
        mRedirectOnFinish = !getIntent().getBooleanExtra(EXTRA_DISABLE_REDIRECT, false);

        setContentView(R.layout.register_activity);
        actionBar = setUpActionBar("");
        // Makes state non-null so that onResume will run the migration check. MigrationState.init
        // does nothing, so it is fine that progressBar is still null at this point.
        setState(migrationState);

        // Taken before the flow can change any preferences, so checkRegisterBehavior can compare
        // registration status at start and at destroy.
        mAppRegisteredAtActivityStart = isAppRegistred();

        progressBar = findViewById(R.id.register_activity_progressBarLayout);
        // onResume shows or hides this view around migration, so it has to be found here first.
        mMigrationProgressText = findViewById(R.id.register_activity_migration_progress_text);

        if (!sAddedListeners) {
            sAddedListeners = true;
            AnalyticsTracker.getInstance().addListener(new GoogleAnalyticsEventReporter(this));
            AnalyticsTracker.getInstance().addListener(new LogcatEventReporter());
        }
        // Each start action records one entry event; any other action records none.
        if (TICKETARCHIVE_START_ACTION.equals(action)) {
            AnalyticsTracker.getInstance().reportEvent("Behaviour", "Entered BIM", "Archive");
        } else if (TICKETPURCHASE_START_ACTION.equals(action)) {
            AnalyticsTracker.getInstance().reportEvent("Behaviour", "Entered BIM", "Purchase");
        }

        checkForLibraryUpdate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!DEBUG) {
            // EasyTracker is started here and stopped in onStop, so analytics sees when the
            // activity is visible.
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!DEBUG) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    /**
     * Runs the migration on an AsyncTask background thread. onPostExecute runs on the main thread,
     * where it hides the progress and continues with handleInitialState.
     */
    private void migrateDatabase() {
        showMigrationProgress();
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                DatabaseHelper.migrateDatabase(getApplicationContext());
                return null;
            };

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                hideMigrationProgress();
                handleInitialState();
            };
        }.execute();
    }

    /**
     * Used when DatabaseHelper reports that a migration is already running elsewhere: it blocks a
     * background thread until that migration finishes, then continues the same way as
     * migrateDatabase.
     */
    private void handleWaitingOnMigrate() {
        showMigrationProgress();
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                DatabaseHelper.waitForMigrationToFinish();
                return null;
            };

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                hideMigrationProgress();
                handleInitialState();
            };

        }.execute();
    }

    private void showMigrationProgress() {
        mMigrationProgressText.setVisibility(View.VISIBLE);
        enableProgressBar(true);
    }

    /**
     * GONE removes the text from the layout; the progress bar itself only becomes INVISIBLE.
     */
    private void hideMigrationProgress() {
        mMigrationProgressText.setVisibility(View.GONE);
        enableProgressBar(false);
    }

    /**
     * The dialog is shown by a separate activity, because this one finishes right after starting
     * it.
     */
    private void showReinstallAppDialog() {
        final Intent intent = new Intent(this, BimGlobalDialogActivity.class);
        intent.setAction("se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG");
        intent.putExtra("title", getString(R.string.error_dialog_reinstall_title));
        intent.putExtra("message", getString(R.string.error_dialog_reinstall_body));
        startActivity(intent);
    }

    /**
     * Records the new state as the furthest one only if its ordinal is higher, then runs its init.
     * For example, going from INIT_STATE (0) to USER_AGREEMENT_STATE (1) raises the mark, while
     * going back to INIT_STATE keeps it at 1.
     */
    public void setState(State theState) {
        state = theState;
        if (mFurthestVisitedState == null || state.stateId.ordinal() > mFurthestVisitedState.ordinal()) {
            mFurthestVisitedState = state.stateId;
        }

        state.init();
    }

    /**
     * Keeps the stored library version at "6.0.5" and reports an update event when it looks like
     * one. An empty stored value on a fresh launch is stored silently, and an empty value with an
     * earlier launch is stored and reported.
     */
    private void checkForLibraryUpdate() {
        String currentVersion = PrefUtil.getStoredLibraryVersionPref(this);

        if ("6.0.5".equals(currentVersion)) {
            return;
        }
        
        //Library updated.
        // - User is installing the app recently.
        if (!mHasStartedAppBefore && TextUtils.isEmpty(currentVersion)) {
            PrefUtil.setStoredLibraryVersionPref(this, "6.0.5");
            return;
        }

        // - User is upgrading from a version without a stored library version
        if (mHasStartedAppBefore && TextUtils.isEmpty(currentVersion)) {
            PrefUtil.setStoredLibraryVersionPref(this, "6.0.5");
            AnalyticsTracker.getInstance().reportEvent("Updates", "Library updated", "6.0.5");
            return;
        }

        // - User is upgrading or downgrading library
        switch (VersionStringUtils.compareVersions(currentVersion, "6.0.5")) {
            case -1:
                PrefUtil.setStoredLibraryVersionPref(this, "6.0.5");
                AnalyticsTracker.getInstance().reportEvent("Updates", "Library updated", "6.0.5");
                break;
            case 1:
                PrefUtil.setStoredLibraryVersionPref(this, "6.0.5");
                break;
            default:
                //Other results are ignored.
        }
    }

    private void saveCurrentActionToPref(String action){
        PrefUtil.setCurrentActionToPref(this, action);
    }

    private void saveCurrentBundleToPref( Bundle bundle){

        // Bundle.getString returns null for a missing key, so a launch without these extras passes
        // null to PrefUtil.
        PrefUtil.setApplicationLangPref(this, bundle.getString("lang"));
        PrefUtil.setJtkToPref(this, bundle.getString("JourneyTicketKey"));
    }
    private boolean mAppRegisteredAtActivityStart;
    /**
     * All three checks must hold: the confirmed flag, a non-empty appid, and a guid longer than
     * five characters. For example, a five-character guid counts as not registered.
     */
    private boolean isAppRegistred() {
        return PrefUtil.getIsApplicationRegistredAndConfirmedPref(this) &&
                PrefUtil.getApplicationAppidPref(this).length() > 0 &&
                PrefUtil.getApplicationGuidPref(this).length() > 5;
    }

    private boolean getInitiatedValue() {
        return PrefUtil.getIsInitiated(this);
    }

    @Override
    public void enableProgressBar(boolean enable) {
        if (progressBar != null) {
            if (enable) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE hides the bar but keeps its layout space, so the screen does not shift
                // when it toggles.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Turns the furthest state into a label, with null for any state not listed. It reports only
     * when the app was unregistered at start: a cancel event if it is still unregistered, a
     * registered event if it now is. Launches with other start actions report nothing.
     */
    private void checkRegisterBehavior() {
        //Behavior Tracking
        String lastRegisterView = null;
        if (mFurthestVisitedState == null) {
            lastRegisterView = "Welcome";
        } else {
            switch (mFurthestVisitedState) {
            case INIT_STATE:
                lastRegisterView = "Welcome";
                break;
            case ENTER_ACTIVATION_CODE:
                lastRegisterView = "Activation code";
                break;
            case ENTER_PHONE_NUMBER_STATE:
                lastRegisterView = "Phone number";
                break;
            case USER_AGREEMENT_STATE:
                lastRegisterView = "Agreement";
                break;
            default:
                //none
            }
        }

        if (!mAppRegisteredAtActivityStart && !isAppRegistred()) {
            //Was not registered before but is not either now. User has dropped out
            final String startAction = PrefUtil.getCurrentActionToPref(this);
            if (TICKETARCHIVE_START_ACTION.equals(startAction)) {
                AnalyticsTracker.getInstance().reportEvent("Registration", "Cancelled - Archive", lastRegisterView);
            } else if (TICKETPURCHASE_START_ACTION.equals(startAction)) {
                AnalyticsTracker.getInstance().reportEvent("Registration", "Cancelled - Purchase", lastRegisterView);
            }
        } else if (!mAppRegisteredAtActivityStart && isAppRegistred()) {
            //Registered now. Was not before
            final String startAction = PrefUtil.getCurrentActionToPref(this);
            if (TICKETARCHIVE_START_ACTION.equals(startAction)) {
                AnalyticsTracker.getInstance().reportEvent("Registration", "Registered", "Archive");
            } else if (TICKETPURCHASE_START_ACTION.equals(startAction)) {
                AnalyticsTracker.getInstance().reportEvent("Registration", "Registered", "Purchase");
            }
        }
    }

    @Override
    protected void onResume() {
        if (!DEBUG) {
            super.onResume();
        }

        // This should only happen once in the activity lifecycle
        if (state != null && !mHasHandledMigration) {

            // Set before the work starts, so a later onResume does not start a second migration or
            // flow choice.
            mHasHandledMigration = true;

            // Another component is already migrating; handleWaitingOnMigrate waits for it instead
            // of starting a second migration.
            if (DatabaseHelper.isCurrentlyMigratingDatabase()) {

                actionBar.setTitle(getString(R.string.register_activity_migrating_database_title));
                handleWaitingOnMigrate();

            } else if (DatabaseHelper.shouldDatabaseBeMigrated(getApplicationContext())) {

                // only here do we migrate the database
                actionBar.setTitle(getString(R.string.register_activity_migrating_database_title));
                // handleInitialState runs from onPostExecute, only after the migration has
                // finished.
                migrateDatabase();

            } else {

                // DB does not need migration, continue normal initial state logic
                handleInitialState();
            }
        }
    }

    /**
     * The checks run in a fixed order: a deactivated user with the archive action goes straight to
     * the archive, then not initiated leads to InitState, then not registered leads to
     * registration. Only a registered app reaches the new phone and agreement actions, and the
     * fallback forwards to the main activity.
     */
    private void handleInitialState() {
        final String action = PrefUtil.getCurrentActionToPref(this);
        // action comes from preferences, and equals is called on it directly.
        if (PrefUtil.getIsUserDeactivatedUser(this) && action.equals(TICKETARCHIVE_START_ACTION)) {
            Intent i = new Intent(this, TicketArchiveActivity.class);
            i.setAction("se.cytatia.intent.action.ticketarchive");
            startActivity(i);
            finish();

        } else if (!getInitiatedValue()) {
            //save all starting values
            EncPrefUtil.encryptAndSavePref(this, R.string.pref_key_last_synch_duration_key, String.valueOf(99999));
            // Sets the title before InitState.init shows the welcome fragment.
            actionBar.setTitle(getString(R.string.register_screen_actionbar_register_title_str));
            setState(initState);

        } else if(!isAppRegistred()) {

            // Registration takes priority over REGISTER_NEW_PHONENUMBER_ACTION when the app is not
            // yet registered.
            setState(registerationState);

        } else if( !TextUtils.isEmpty(action ) && action.equals(REGISTER_NEW_PHONENUMBER_ACTION) ) {

            setState(registerNewState);

        } else if(!TextUtils.isEmpty(action ) && action.equals(SHOW_LAST_ACCEPTED_USER_AGREEMENT_ACTION)) {

            mOnlyViewingUserAgreement = true;
            // The flag has to be set before setState, because UserAgreementState.init reads it to
            // choose view-only mode.
            setState(userAgreementState);

        } else {

            // The remaining case for a registered app: AlreadyRgistredState.init forwards to the
            // main activity.
            setState(alreadyRgistredState);

        }
    }

    /**
     * Reads the action from the current intent rather than from preferences. A null action does
     * nothing, so the screen stays as it was.
     */
    private void checkRegistration() {
        final String action = getIntent().getAction();
        if (action != null) {
            // Only reached for an unregistered app coming from handleInitialState, but the new
            // phone fragment is still shown for this action.
            if (action.equals(REGISTER_NEW_PHONENUMBER_ACTION)) {
                setContentView(R.layout.register_activity);
                actionBar.setTitle(getString(R.string.register_new_phone_screen_actionbar_title_str));
                progressBar = findViewById(R.id.register_activity_progressBarLayout);
                registerNewPhoneFragment();
            } else {
                try {
                    // A registered app leaves at once. Otherwise the alternative title and the
                    // register fragment are shown.
                    if (isAppRegistred()) {
                        startMainActivity();
                    } else {
                        setContentView(R.layout.register_activity);
                        actionBar.setTitle(getString(R.string.register_screen_actionbar_alt_register_title_str));
                        progressBar = findViewById(R.id.register_activity_progressBarLayout);
                        startRegisterFragment();
                    }
                } catch (Exception e) {
                    // Retry with the default register title
                    AnalyticsTracker.getInstance().reportException(e);
                    // Any exception in the try block is reported, and the same choice is made
                    // again using the default register title.
                    if (isAppRegistred()) {
                        startMainActivity();
                    } else {
                        setContentView(R.layout.register_activity);
                        actionBar.setTitle(getString(R.string.register_screen_actionbar_register_title_str));
                        progressBar = findViewById(R.id.register_activity_progressBarLayout);
                        startRegisterFragment();
                    }
                }
            }
        }
    }

    /**
     * Like the other fragment helpers, it replaces the container content and adds the change to
     * the back stack. curentFragment is updated so that onBackPressed reaches the new fragment.
     */
    private void startRegisterInitFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        curentFragment = RegisterInitFragment.newInstance(PrefUtil.getApplicationLangPref(this));

        fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, curentFragment, "RegisterInitFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void registerNewPhoneFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        curentFragment = RegisterNewPhoneFragment.newInstance(PrefUtil.getApplicationLangPref(this));

        fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, curentFragment, "RegisterNewPhoneFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        // Clears the stored new number when this step starts, so a value from an earlier attempt
        // is not reused.
        PrefUtil.setNewRegistredPhoneNumber(this, "");
    }

    private void startUserAgreementWebView(String url) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        curentFragment = UserAgreementFragment.newInstance(url);

        fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, curentFragment, "TicketPurchaseWebViewFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    private void startRegisterFragment() {

        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        curentFragment = RegisterFragment.newInstance(PrefUtil.getApplicationLangPref(this));

        fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, curentFragment, "RegisterFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Chooses the follow-up activity from the stored launch action, and uses the purchase screen
     * for any other action. With redirecting disabled it only finishes. RESULT_OK is set only for
     * the new phone number action.
     */
    private void startMainActivity() {
        final String action =  PrefUtil.getCurrentActionToPref(this);
        Intent intent;
        //Start last action
        if (action.equals(TICKETPURCHASE_START_ACTION)) {
            intent = new Intent(this, TicketPurchaseActivity.class);

        } else if (action.equals(TICKETARCHIVE_START_ACTION)){
            intent = new Intent(this, TicketArchiveActivity.class);
            intent.setAction("se.cytatia.intent.action.ticketarchive");

        } else if (action.equals(REGISTER_NEW_PHONENUMBER_ACTION)) {
            setResult(RESULT_OK);
            intent = new Intent(this, TicketArchiveActivity.class);
            intent.setAction("se.cytatia.intent.action.ticketarchive");

        } else { //Fallback to TicketPurchase
            intent = new Intent(this, TicketPurchaseActivity.class);
        }

        if (mRedirectOnFinish) {
            startActivity(intent);
        }
        finish();
    }

    /**
     * The analytics outcome is reported here, so it covers every way the activity can end.
     */
    @Override
    protected void onDestroy() {
        if (!DEBUG) {
            checkRegisterBehavior();
            super.onDestroy();
        }

        finish();
    }

    /**
     * The dialog shows the error's label and detail label with the default OK button. Confirming
     * closes the activity; the negative button only dismisses the dialog and leaves the screen in
     * place.
     */
    private void showErrorDialog(final SHError err) {
        final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(err.getLabel(), err.getDetailLabel(), R.string.dialog_default_ok, 0);
        dialog.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onDismiss() {
            }
            @Override
            public void onPositiveButton() {
                dialog.dismiss();
                finish();
            }
            @Override
            public void onNegativeButton() {
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onRegistration() {
        startMainActivity();
    }

    @Override
    public void onRegisterPhoneNumberScreenShown(int screenId) {

        // REGISTER_CODE_SCREEN of the phone number fragment is the activation code step. It is
        // assigned directly, because ENTER_ACTIVATION_CODE has no State object.
        if(screenId == RegisterFragment.REGISTER_CODE_SCREEN){
            mFurthestVisitedState = RegisterActivityState.ENTER_ACTIVATION_CODE;
        }
    }

    @Override
    public void onFinish(int arg) {

        if(state.getId() != RegisterActivityState.FINISH_STATE) {

            final Message msg = new Message();
            msg.arg1 = arg;
            msg.what = ON_MSG;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean retValue;
        if(state != null) {
            menu.clear();
            getMenuInflater().inflate(R.menu.register_menu, menu);
            menuItem  = menu.findItem(R.id.ic_register_next);
            menuItem.setTitle(state.getNextButtonTittle());
            menuItem.setEnabled(menuItem.getTitle().equals("") ? false : true );
            retValue= super.onPrepareOptionsMenu(menu);
        }else {
            retValue = super.onPrepareOptionsMenu(menu);
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during migration. Otherwise the current fragment gets ON_KEY_BACK and
        // decides what to do, or the activity closes if no fragment is showing.
        if (state != migrationState) {
            // Any pending progress indicator is hidden before the fragment decides what back
            // means.
            enableProgressBar(false);

            if(curentFragment != null) {
                curentFragment.onMessage(BimMsgId.ON_KEY_BACK);
            } else {
                finish();
            }
        }
    }

    @Override
    public ActionBar getBimActionBar() {

        return getSupportActionBar();
    }

}
