/*
 * Shows the ticket archive as three swipeable tabs holding the active, inactive and consumed
 * ticket lists, and opens the ticket screen when a list fragment asks for it. Database change
 * callbacks, a tickets-added broadcast, each resume and each page switch post REFRESH_TICKET_LISTS
 * to a weak-referenced Handler, first removing any pending one, so bursts of triggers collapse
 * into a single refresh. When a ticket has no valid pattern, the request goes through the same
 * Handler to fetch new templates and an aztec image from the server. The callback stores them on a
 * worker thread, then tries activation on the UI thread, showing a dialog and logging an analytics
 * event on failure. The change listener and the receiver are registered in onResume and removed in
 * onPause.
 */
package se.cytatia.bim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.TicketsChangedListener;
import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.fragment.SuperListFragment;
import se.cytatia.bim.fragment.TicketListActiveFragment;
import se.cytatia.bim.fragment.TicketListConsumedFragment;
import se.cytatia.bim.fragment.TicketListInactiveFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.preferences.PrefsActivity;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.service.TicketSynchHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.KlarnaActivity;
import se.cytatia.bim.util.PrefUtil;

/**
 * Activity that will show the users ticket archive.
 *
 */
public class TicketArchiveActivity extends KlarnaActivity implements OnBimArchiveActivityFragmentListener, TicketsChangedListener
{
    private static final String TAG = "TicketArchiveActivity";

    public static final boolean DEBUG = false;

    /**
     * Created during construction on the main thread, so its messages run there; it holds the
     * activity only weakly, so delayed refreshes of up to 10 s do not keep a finished activity
     * alive.
     */
    private final MyHandler mHandler = new MyHandler(this);

    private ScreenSlidePagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Matches the position at which the inactive-list fragment is added in onCreate, so it can be
     * passed as EXTRA_PAGE_TO_SHOW to open that tab.
     */
    public static final int PAGE_INDEX_INACTIVE_TICKETS = 1;

    private View progressBar;

    /**
     * Int extra read in onCreate; a missing extra gives 0, the active tab, and values outside the
     * adapter's range are ignored.
     */
    public static final String EXTRA_PAGE_TO_SHOW = "page_to_show";

    private ActionBar actionBar;

    /**
     * Order matters: index 0 active, 1 inactive, 2 consumed, served by position from the pager
     * adapter and matched to the tab titles.
     */
    private ArrayList<SuperListFragment> ticketListFragments = new ArrayList<SuperListFragment>();

    /**
     * Milliseconds in one hour, 3,600,000, used to turn a millisecond age into whole hours.
     */
    private static final int HOURS_DENOMINATOR = (60 * 60 * 1000);

    /**
     * 400 days, which is 9,600 hours; larger ticket ages are reported as unknown.
     */
    private static final long UNBELIEVABLE_TICKET_AGE_HOURS = 400 * 24;

    /**
     * Instance field, so the pending-ticket check and ticket sync run on the first resume of each
     * activity instance only.
     */
    private boolean mHasSentInitialNetworkMessages;

    public static final String ACTION_TICKETS_ADDED = "se.cytatia.bim.TICKETS_ADDED";
    /**
     * What values for mHandler messages; REFRESH_TICKET_TEMPLATES carries the list position in
     * arg1 and the Ticket in obj.
     */
    protected static final int REFRESH_TICKET_TEMPLATES = 0x111;
    protected static final int REFRESH_TICKET_LISTS = 0x112;

    private TicketsAddedReceiver mTicketsAddedReceiver;
    private IntentFilter mTicketsAddedIntentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built before the early return below, so registerTicketsAddedReceiver in onResume always
        // has a filter.
        mTicketsAddedIntentFilter = new IntentFilter(ACTION_TICKETS_ADDED);

        if (BimConstants.DEBUG_TIME_KEEPING)
        {
            Log.d(TAG, "Time of last successful clock sync - server local time: " +
                    DateTimeUtil.getServerLocalDateTimeFromUtc(PrefUtil.getTimeOfLastSuccessfulSync(getApplicationContext())));
        }

        setContentView(R.layout.ticket_archive_activity_main);

        progressBar = findViewById(R.id.ticket_archive_progressBarLayout);

        Intent intent = getIntent();

        String action = intent.getAction();

        // With no action the pager, fragments and tabs are never set up, and viewPager and
        // pagerAdapter stay null, though onResume still registers listeners and posts refreshes.
        if (action == null || action.length() <= 0)
        {
            return;
        }

        // This way, we can show our Activity screen, but we can also activate the latest ticket
        if (action.equals(getString(R.string.start_ticket_archive_and_activate_ticket_action_intent))
                || action.equals("se.cytatia.intent.action.ticketarchive"))
        {
            viewPager = (ViewPager) findViewById(R.id.pager);
            // A limit of 3 exceeds the two other pages, so none of the three list fragments is
            // destroyed when swiping.
            viewPager.setOffscreenPageLimit(3);

            //add the three ticketlistfragments to the layout
            ticketListFragments.add(TicketListActiveFragment.newInstance(Ticket.getStatus(0)));
            ticketListFragments.add(TicketListInactiveFragment.newInstance(Ticket.getStatus(1)));
            ticketListFragments.add(TicketListConsumedFragment.newInstance(Ticket.getStatus(2)));

            // The action bar must be in tab mode before setUpViewPager, which adds one tab per
            // page to it.
            actionBar = setUpActionBar(getString(R.string.ticket_archive_title_str));
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            setUpViewPager();

            // Example: an extra of 1 selects the inactive tab, while 5 or -1 fails the 0..2 range
            // check and leaves the first tab shown.
            int pageToShow = intent.getIntExtra(EXTRA_PAGE_TO_SHOW, 0);

            if (pageToShow >= 0 && pageToShow < pagerAdapter.getCount())
            {
                // Selecting the navigation item fires onTabSelected, which moves the pager to the
                // same page.
                actionBar.setSelectedNavigationItem(pageToShow);
            }

            // Only the activate action opens the ticket at position 0 with the just-activated
            // flag; the plain archive action just shows the lists.
            if (action.equals(getString(R.string.start_ticket_archive_and_activate_ticket_action_intent)))
            {
                startTicketActivity(0, true);
            }
        }
    }

    /**
     * Hands out the fragments built in onCreate instead of creating new ones; getCount comes from
     * the three titles, so titles and ticketListFragments must stay the same length or getItem
     * throws.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter
    {
        private String[] titles;

        public ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);
            titles = new String[]
            {
                    getString(R.string.archive_screen_1_tab_title), getString(R.string.archive_screen_2_tab_title), getString(R.string.archive_screen_3_tab_title)
            };
        }

        @Override
        public int getCount()
        {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position)
        {
            return ticketListFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles[position];
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // onPrepareOptionsMenu runs each time the menu is shown, so clearing first keeps items
        // from being added again on every call.
        menu.clear();

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.archive_menu, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True marks the settings item as handled; any other item is left to the superclass.
        boolean retVal = true;

        switch (item.getItemId())
        {
        case R.id.action_settings_id:
            // Go to settings
            Intent i = new Intent(this, PrefsActivity.class);
            startActivity(i);
            break;

        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }

        return retVal;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Undoes both registrations made in onResume, so no callbacks reach a paused activity.
        DatabaseAdapter.unregisterTicketsChangedListener(this);
        unregisterTicketsAddedReceiver();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (!mHasSentInitialNetworkMessages)
        {
            PendingTicketsHandler pth = PendingTicketsHandler.getInstance(this);
            // Both network calls are guarded by the flag so they are not repeated each time the
            // user returns to this screen.
            pth.checkIfThereIsPenndingTicketsToGet();

            TicketSynchHandler ticketSynchHandler = TicketSynchHandler.getInstance(this);
            ticketSynchHandler.ticketSynch();

            mHasSentInitialNetworkMessages = true;
        }
        // Keep the time in sync on every resume, not only on the first one.
        BimConstants.getInstance().getTimeKeeper(this).doSyncIfNeeded(getResources().openRawResource(R.raw.keystore));

        DatabaseAdapter.registerTicketsChangedListener(this);
        // Removing before sending keeps at most one refresh queued and also cancels a delayed
        // refresh scheduled by a page change.
        mHandler.removeMessages(REFRESH_TICKET_LISTS);
        mHandler.sendEmptyMessage(REFRESH_TICKET_LISTS);

        registerTicketsAddedReceiver();
    }

    private void registerTicketsAddedReceiver()
    {
        // unregisterTicketsAddedReceiver sets the field to null, so each resume after a pause
        // creates a fresh receiver.
        if (mTicketsAddedReceiver == null)
        {
            mTicketsAddedReceiver = new TicketsAddedReceiver();
        }

        registerReceiver(mTicketsAddedReceiver, mTicketsAddedIntentFilter);
    }

    private void unregisterTicketsAddedReceiver()
    {
        // The null check makes a second unregister call harmless; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (mTicketsAddedReceiver != null)
        {
            unregisterReceiver(mTicketsAddedReceiver);
            mTicketsAddedReceiver = null;
        }
    }

    private class TicketsAddedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter already limits the action, but the check also guards against a null
            // intent.
            if(intent != null && ACTION_TICKETS_ADDED.equals(intent.getAction()))
            {
                onTicketsChanged();
            }
        }
    }

    @Override
    public void onTicketsChanged()
    {
        // Posting through mHandler runs the refresh on the main thread whichever thread calls
        // this, and replaces any refresh still queued.
        mHandler.removeMessages(REFRESH_TICKET_LISTS);
        mHandler.sendEmptyMessage(REFRESH_TICKET_LISTS);
    }

    private static class MyHandler extends Handler
    {
        private final WeakReference<TicketArchiveActivity> weakRef;

        public MyHandler(TicketArchiveActivity ticketArchiveActivity)
        {
            weakRef = new WeakReference<TicketArchiveActivity>(ticketArchiveActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            TicketArchiveActivity ta = weakRef.get();

            // If the activity has been garbage collected the message is dropped.
            if (ta != null)
            {
                switch (msg.what)
                {
                case REFRESH_TICKET_TEMPLATES:
                    // arg1 and obj are unpacked as set in onStartTicketNoValidPattern.
                    ta.getRefreshTicketsPatternExe(msg.arg1, (Ticket) msg.obj);
                    break;

                case REFRESH_TICKET_LISTS:
                    ta.triggOnTicketStateChanged();
                    break;
                }

                super.handleMessage(msg);
            }
        }
    }

    private void triggOnTicketStateChanged()
    {
        // The actual list refresh is left to TicketHandler; this activity only schedules when it
        // happens.
        TicketHandler.getInstance(this).triggOnTicketStateChanged();
    }

    private void setUpViewPager()
    {
        FragmentManager fm = getSupportFragmentManager();

        pagerAdapter = new ScreenSlidePagerAdapter(fm);

        viewPager.setAdapter(pagerAdapter);

        // Each page change syncs the tab and schedules one refresh 10 s later, replacing any
        // pending one; two swipes 4 s apart give a single refresh 10 s after the second.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                actionBar.setSelectedNavigationItem(position);
                mHandler.removeMessages(REFRESH_TICKET_LISTS);
                mHandler.sendEmptyMessageDelayed(REFRESH_TICKET_LISTS, 10 * 1000);
            }
        });

        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < pagerAdapter.getCount(); i++)
        {
            // Tabs and pager drive each other: setCurrentItem fires onPageSelected, which selects
            // the tab, which fires onTabSelected; the position check there stops the loop.
            actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(new ActionBar.TabListener()
            {
                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
                {
                }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
                {
                    if (viewPager.getCurrentItem() != tab.getPosition())
                    {
                        viewPager.setCurrentItem(tab.getPosition());
                    }
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction)
                {
                }
            }));
        }
    }

    @Override
    public void onFinish(int resultCode)
    {
    }

    @Override
    public void onMessage(int messageId)
    {
    }

    @Override
    public void enableProgressBar(boolean enable)
    {
        // findViewById returns null if the layout has no such view, so the toggle is skipped then.
        if (progressBar != null)
        {
            if (enable)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the progress layout's space, so the screen does
                // not shift when it hides.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void startTicketActivityConsumedTicket(int pos)
    {
        Intent intent = new Intent(this, TicketActivity.class);

        // Uses a different action string from startTicketActivity, while the position goes under
        // the same bundle key.
        intent.setAction("se.cytatia.bim.ticket.ticketarchiveactivity.consumed.ticket");

        Bundle bundle = new Bundle();

        bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), pos);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void startTicketActivity(int pos, boolean setJustActivatedTicketFlag)
    {
        Intent intent = new Intent(this, TicketActivity.class);

        intent.setAction(getString(R.string.start_ticket_activity_active_ticket_action_intent));
        Bundle bundle = new Bundle();

        bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), pos);
        // Flag that tells TicketActivity whether the ticket was just activated;
        // onTemplatesRefreshed and the activate-on-start intent pass true.
        bundle.putBoolean("JustActivatedTicket", setJustActivatedTicketFlag);

        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public ActionBar getBimActionBar()
    {
        return getSupportActionBar();
    }

    @Override
    public void onStartTicket(int pos, boolean setJustActivatedTicketFlag)
    {
        startTicketActivity(pos, setJustActivatedTicketFlag);
    }

    @Override
    public void onStartConsumedTicket(int pos)
    {
        startTicketActivityConsumedTicket(pos);
    }

    @Override
    public void onStartTicketNoValidPattern(int pos, Ticket ticket)
    {
        // Routing through mHandler runs the refresh on a later pass of the message loop rather
        // than inside the fragment's callback.
        Message m = new Message();
        m.what = REFRESH_TICKET_TEMPLATES;
        m.arg1 = pos;
        m.obj = ticket;
        mHandler.sendMessage(m);
    }

    /**
     * Stores the refreshed templates and aztec image, then tries to activate the ticket.
     */
    private class RefreshTicketPatternCallback implements OnHttpModelControlListener
    {
        /**
         * Ticket and list position kept so the ticket can be activated and opened once the server
         * reply arrives.
         */
        private Ticket mTicket;
        private int mPos;

        public RefreshTicketPatternCallback(Ticket ticket, int pos)
        {
            mTicket = ticket;
            mPos = pos;
        }

        @Override
        public void onData(final Object data, Object someData)
        {
            // Database writes run on a new thread to keep them off the UI thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    DatabaseAdapter database = DatabaseAdapter.getInstance(TicketArchiveActivity.this);
                    database.beginTransaction();
                    try
                    {
                        RefreshPatternResponse rpd = (RefreshPatternResponse) data;
                        ArrayList<TicketPattern> tl = rpd.templateList;

                        // Check templates
                        TemplateHandler th = TemplateHandler.getInstance(TicketArchiveActivity.this);
                        // An empty template list leaves the cache and table as they are; a
                        // non-empty one replaces both wholesale, e.g. 5 templates delete all old
                        // rows and insert those 5.
                        if (tl.size() > 0)
                        {
                            th.flushTemplatesCache();
                            database.deleteAllRowsTicketTemplateTable();
                        }

                        if (tl.size() > 0)
                        {
                            th.addToTemplatesCache(tl);
                            database.bulkInsertTicketTemplate(tl);
                        }

                        // Marked successful before updateAztec, so the template changes commit
                        // even if updating the aztec image throws.
                        database.setTransactionSuccessful();
                        mTicket.updateAztec(rpd.aztecImage, rpd.aztecEndOfValidityDateTime);
                    }
                    catch (Throwable t)
                    {
                        /* Reported; activation is still attempted in finally */
                        Log.e(TAG, "Template refresh failed", t);
                        if (t instanceof Exception)
                        {
                            AnalyticsTracker.getInstance().reportException((Exception) t);
                        }
                    }
                    finally
                    {
                        // Runs whether the refresh succeeded or threw; endTransaction then commits
                        // or rolls back depending on whether setTransactionSuccessful was reached.
                        onTemplatesRefreshed();
                        database.endTransaction();
                    }
                }
            }).start();
        }

        @Override
        public void onCancel()
        {
        }

        @Override
        public void onError(SHError code)
        {
            // UI work goes through runOnUiThread so it runs on the main thread whichever thread
            // delivers the error.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    enableProgressBar(false);

                    activateTicketNoValidTemplateDialog(R.string.ticket_list_active_no_valid_template_dialog_title_str,
                            R.string.ticket_list_active_no_valid_template_dialog_boody_str);
                }
            });

            // Reported as offline because the server could not be reached for new templates.
            maybeReportTicketActivationFailed(false, mTicket);
        }

        protected void onTemplatesRefreshed()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    enableProgressBar(false);

                    // Activation is attempted even after a failed refresh; true opens the ticket
                    // at the stored position with the just-activated flag.
                    boolean ticketValidated = TicketHandler.getInstance(TicketArchiveActivity.this).activateTicket(mTicket);

                    if (ticketValidated)
                    {
                        onStartTicket(mPos, true);
                    }
                    else
                    {
                        // Reported as online because the server replied but the ticket still could
                        // not be activated.
                        maybeReportTicketActivationFailed(true, mTicket);

                        activateTicketNoValidTemplateDialog(R.string.ticket_list_active_no_valid_template_dialog_title_str,
                                R.string.ticket_list_active_no_valid_template_dialog_boody_str);
                    }
                }
            });
        }
    }

    /**
     * Requests new ticket templates and aztec image for the ticket from the server.
     * 
     * @param pos
     * @param ticket
     */
    private void getRefreshTicketsPatternExe(int pos, Ticket ticket)
    {
        try
        {
            // Hidden again by the callback's onError or onTemplatesRefreshed.
            enableProgressBar(true);

            if (ticket != null)
            {
                String appId = PrefUtil.getApplicationAppidPref(this);
                String appGuid = PrefUtil.getApplicationGuidPref(this);

                // Current server-local time sent as a decimal string.
                String lastTicketSyncTimeLong = "" + BimConstants.getInstance().getTimeKeeper(this).getCurrentServerLocalTime();

                // The reply arrives asynchronously through RefreshTicketPatternCallback, which
                // holds this ticket and position.
                ServerCommunicator.getInstance().refreshTicketPatternAsync(appId, appGuid, ticket.getTicketId(), ticket.getTicketGUID(), lastTicketSyncTimeLong,
                        new RefreshTicketPatternCallback(ticket, pos), getResources().openRawResource(R.raw.keystore));
            }

        }
        catch (Exception e)
        {
            // If this fails, just try to fail nicely.
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    private void activateTicketNoValidTemplateDialog(int titleRes, int messageRes)
    {
        // Single-button OK dialog; both button callbacks just dismiss it.
        final BimOkDialogFragment f1 = BimOkDialogFragment.newInstance(titleRes, messageRes, R.string.dialog_ok_label);
        f1.setCallback(new BimDialogFragmentListener()
        {
            @Override
            public void onPositiveButton()
            {
                f1.dismiss();
            }

            @Override
            public void onNegativeButton()
            {
                f1.dismiss();
            }

            @Override
            public void onDismiss()
            {
            }
        });
        f1.show(getSupportFragmentManager(), "fire Tickets");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Google - Analytics stats
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Sends an analytics event for a failed activation, bucketed by ticket age in hours and tagged
     * Online or Offline.
     */
    private void maybeReportTicketActivationFailed(boolean onlineMode, Ticket ticket)
    {
        Long age = null;

        if (ticket.getTicketcreateDateTime() > 0)
        {
            long currentTime = BimConstants.getInstance().getTimeKeeper(this).getCurrentServerLocalTime();
            // Integer division truncates: a ticket created 36 hours 50 minutes ago gives an age of
            // 36, and one created 90 minutes ago gives 1.
            age = (long) ((currentTime - ticket.getTicketcreateDateTime()) / HOURS_DENOMINATOR);

            // A negative age means the current server time is earlier than the creation time; both
            // that and anything above 9,600 hours become -1.
            if (age < 0 || age > UNBELIEVABLE_TICKET_AGE_HOURS)
            {
                // Implausible age, report it as unknown
                age = (long) -1;
            }
        }
        else
        {
            age = (long) -1;
        }

        String ageLabel;

        // <= 30 days
        if (age <= 30 * 24)
        {
            ageLabel = "Failed <= 30 days";
        }
        else
        {
            ageLabel = "Failed > 30 days";
        }

        if (onlineMode)
        {
            // The numeric age is sent only when known; -1 becomes null.
            AnalyticsTracker.getInstance().reportEvent("Activation", ageLabel, "Online", age >= 0 ? age : null);
        }
        else
        {
            AnalyticsTracker.getInstance().reportEvent("Activation", ageLabel, "Offline", age >= 0 ? age : null);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Google - Analytics stats
        EasyTracker.getInstance(this).activityStop(this);
    }
}
