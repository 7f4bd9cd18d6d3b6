/*
 * Shows one or more tickets full screen in a swipeable pager, with screenshots blocked. On a fresh
 * start, onCreate picks the tickets from the intent action: one consumed ticket from the archive
 * list, or every active ticket with the most recent activation first. On a recreation it restores
 * them from the saved state instead. startTicketPagerFragment then builds the adapter and page
 * listener, and only on a fresh start with the just-activated extra does it ask the server whether
 * the ticket may be activated. A negative answer shows a dialog, deletes the ticket and closes the
 * activity.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.TicketFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class TicketActivity extends LocalizableSherlockFragmentActivity implements OnFragmentActivityListener {

    protected static final String TAG = "TicketActivity";
    protected static final boolean DEBUG = false;
    public static final String EXTRA_JUST_ACTIVATED_TICKET = "JustActivatedTicket";
    private ViewPager pager;
    private TicketsStatePagerAdapter pagerAdapter;
    private ArrayList<Ticket> ticketList;
    private ArrayList<Ticket> consumedTicketList = null;
    private int curentTicketPos = 0;
    private int currentPos = 0;

    /**
     * Copies the active tickets into a new list, one by one on SDK 7 or lower instead of addAll.
     * Any exception is reported to analytics, and the method returns whatever was added before the
     * failure, possibly an empty list.
     */
    private ArrayList<Ticket> getTickets() {
        ArrayList<Ticket> tickets = new ArrayList<>();
        try {
            ArrayList<Ticket> activeTicketList = TicketHandler.getInstance(this).getActiveTicketListMostRecentActivationFirst();
            if (Build.VERSION.SDK_INT > 7) {
                tickets.addAll(activeTicketList);
            } else {
                for (Ticket ticket : activeTicketList) {
                    tickets.add(ticket);
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
        return tickets;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // hides title bar
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the ticket out of screenshots and non-secure displays.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        this.getWindow().setFlags(0x00000400, 0x00000400); // hide status bar - equivalent to
                                                           // WindowManager.LayoutParams.FLAG_FULLSCREEN

        setContentView(R.layout.ticket_activity);

        try {
            // Only a fresh start reads the intent. The same flag later decides whether the server
            // validity check runs, so a recreation after rotation does not query again.
            boolean savedInstanceStateIsNull = savedInstanceState == null;
            if (savedInstanceStateIsNull) {
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                String action = intent.getAction();

                if (action != null) {
                    // Archive path: the pager gets a single consumed ticket, picked from the
                    // consumed list by the position extra.
                    if (action.equals("se.cytatia.bim.ticket.ticketarchiveactivity.consumed.ticket")) {
                        consumedTicketList = TicketHandler.getInstance(this).getConsumedTicketList();
                        if (consumedTicketList.size() > 0) {
                            if (bundle != null) {
                                // Bundle.getInt returns 0 when the key is absent, so a missing
                                // extra selects the first ticket.
                                curentTicketPos = bundle.getInt(getString(R.string.bundle_curent_ticket_pos_key));
                                ticketList = new ArrayList<>();
                                ticketList.add(consumedTicketList.get(curentTicketPos));
                            }
                        }
                    } else if (action.equals("start_ticket_activity_active_ticket_action_intent")) {
                        if (bundle != null) {
                            ticketList = getTickets();
                            curentTicketPos = bundle.getInt(getString(R.string.bundle_curent_ticket_pos_key));
                        }
                    }
                }
            } else {
                // The keys match those written in onSaveInstanceState.
                ticketList = (ArrayList<Ticket>) savedInstanceState.getSerializable("TicketActivity-current-ticket-list");
                curentTicketPos = savedInstanceState.getInt("TicketActivity-current-ticket-pos-in-list");
            }

            // With no list or an empty one, no pager is set up and only the bare layout is shown.
            if (ticketList != null) {
                if (ticketList.size() > 0) {
                    startTicketPagerFragment(savedInstanceStateIsNull);
                }
            }
        } catch (Exception e) {
            // Any failure while choosing the tickets or building the pager is reported and the
            // activity closes.
            AnalyticsTracker.getInstance().reportException(e);
            finish();
        }
    }

    private void startTicketPagerFragment(boolean firstCreate) {
        pager = (ViewPager) findViewById(R.id.ticket_activity_pager);
        // Keeps up to three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        pagerAdapter = new TicketsStatePagerAdapter(getSupportFragmentManager(), ticketList);
        pager.setAdapter(pagerAdapter);
        currentPos = curentTicketPos;
        if (currentPos == 999666) {
            // special position value, start on the first page
            currentPos = 0; // set 0 as current in page adapter
        }
        pager.setCurrentItem(currentPos);
        // The listener is created after currentPos is final, because its starting page is read
        // from currentPos at construction.
        pager.setOnPageChangeListener(new TicketPageChangeListener());
        if(firstCreate) {
            maybeCheckTicketValidity();
        }
    }

    private void maybeCheckTicketValidity() {
        Intent i = getIntent();
        if (i == null) {
            return;
        }
        // The just-activated extra is false by default, so plain viewing never contacts the
        // server.
        if (i.getBooleanExtra(EXTRA_JUST_ACTIVATED_TICKET, false)) {
            //only validate ticket if user just activated it
            if (currentPos >= 0 && currentPos < ticketList.size()) {
                // The bounds check keeps an out-of-range position from throwing here.
                verifyTicketValidityAsync(ticketList.get(currentPos));
            }
        }
    }

    /**
     * Gathers the app id and guid from preferences, the ticket's guid and id, and the
     * server-adjusted local time, then passes them with the raw keystore stream. The answer
     * arrives on TicketValidityResultHandler.
     */
    private void verifyTicketValidityAsync(Ticket ticket) {
        String applicAppId = PrefUtil.getApplicationAppidPref(this);
        String applicGuid = PrefUtil.getApplicationGuidPref(this);
        String productGuid = ticket.getTicketGUID();
        InputStream ks = getResources().openRawResource(R.raw.keystore);
        String ticketId = ticket.getTicketId();
        // Concatenating with an empty string turns the time value into its string form.
        String localTimeIso = "" + BimConstants.getInstance().getTimeKeeper(this).getCurrentServerLocalTime();
        ServerCommunicator.getInstance().getOkToActivateTicket(applicAppId, applicGuid, ticketId, productGuid, localTimeIso, new TicketValidityResultHandler(
                ticketId), ks);
    }

    /**
     * Snapshots the ticket list into an array at construction, so later changes to ticketList do
     * not change the page count.
     */
    private class TicketsStatePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragments cached by position, filled by both instantiateItem and getItem. Calling
         * getItem for an already created page therefore returns the same object, which the page
         * listener relies on.
         */
        private TicketFragment[] tkFragmentArray;
        private Ticket[] ticketArray = null;

        public TicketsStatePagerAdapter(FragmentManager fm, ArrayList<Ticket> ticketList) {
            super(fm);

            ticketArray = new Ticket[ticketList.size()];
            ticketList.toArray(ticketArray);

            tkFragmentArray = new TicketFragment[ticketList.size()];
        }

        @Override
        public int getCount() {
            return ticketArray.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment the manager already holds or one from getItem.
            // Recording it keeps the cache pointing at the live fragment.
            TicketFragment tf = (TicketFragment) super.instantiateItem(container, position);
            this.tkFragmentArray[position] = tf;
            return tf;
        }

        @Override
        public Fragment getItem(int position) {
            Ticket t = this.ticketArray[position];
            TicketFragment tf;
            // Example: three tickets opened at page 0 give page 1 the title "2 / 3" with the flag
            // true, while page 0 gets "1 / 3" with the flag false. A single ticket always gets
            // false.
            boolean showPageIndexInTitle = this.ticketArray.length > 1 && TicketActivity.this.currentPos != position;
            if (this.tkFragmentArray[position] != null) {
                tf = this.tkFragmentArray[position];
            } else {
                tf = (TicketFragment.newInstance(t, (position + 1) + " / " + this.ticketArray.length, showPageIndexInTitle));
                this.tkFragmentArray[position] = tf;
            }

            return tf;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume may resync server time, using a fresh keystore stream.
        BimConstants.getInstance().getTimeKeeper(this).doSyncIfNeeded(this.getResources().openRawResource(R.raw.keystore));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved when there are no tickets, so a recreation then finds no list and
        // builds no pager.
        if (ticketList != null) {
            if (ticketList.size() > 0) {
                outState.putSerializable("TicketActivity-current-ticket-list", ticketList);
                // Stores the position taken from the intent or restored state; swiping does not
                // change curentTicketPos.
                outState.putInt("TicketActivity-current-ticket-pos-in-list", curentTicketPos);
            }
        }
    }

    private class TicketPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * -1 until the first selection. The page shown when the listener is attached counts as the
         * current page, so the first selection deactivates it.
         */
        private int oldPage = -1;

        /**
         * Starts at the page set before the listener was attached, so the first swipe deactivates
         * that page.
         */
        private int currentPage = currentPos;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Example: opened at page 1 and swiped to 2, page 1 gets onMadeInactive and page 2
            // gets onMadeActive.
            oldPage = currentPage;
            currentPage = position;

            if (oldPage > -1) {
                try {
                    // getItem returns the cached fragment when one exists. A NullPointerException
                    // is swallowed, so only that callback is skipped.
                    TicketFragment oldFragment = (TicketFragment) pagerAdapter.getItem(oldPage);
                    if (oldFragment != null) {
                        oldFragment.onMadeInactive();
                    }
                } catch (NullPointerException ex) {
                }
            }
            if (currentPage > -1) {
                try {
                    TicketFragment currentFragment = (TicketFragment) pagerAdapter.getItem(currentPage);
                    if (currentFragment != null) {
                        currentFragment.onMadeActive();
                    }
                } catch (NullPointerException ex) {
                }
            }
        }
    }

    /**
     * Receives the server's activation answer for the one ticket id passed in.
     */
    private class TicketValidityResultHandler implements OnHttpModelControlListener {
        String mTicketId;
        public TicketValidityResultHandler(String ticketId) {
            mTicketId = ticketId;
        }
        /**
         * A failed request leaves the ticket displayed and the activity open.
         */
        @Override
        public void onError(SHError error) {
            //Ticket Validation Error -> Do nothing
        }

        @Override
        public void onData(Object data, Object extraData) {
            OkToActivateTicketResponse resp = (OkToActivateTicketResponse) data;
            // On a negative answer the dialog appears only when both title and body are non-empty.
            // The ticket is deleted from the database and the activity finishes either way.
            if(!resp.getIsOkToActivate()) {
                String msgTitle = resp.getMessageTitle();
                String msgBody = resp.getMessageBody();
                if(TextUtils.isEmpty(msgTitle) == false && TextUtils.isEmpty(msgBody) == false) {
                    Intent i = new Intent(getApplicationContext(), BimGlobalDialogActivity.class);
                    i.setAction("se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG");
                    i.putExtra("title", msgTitle);
                    i.putExtra("message", msgBody);
                    // The dialog activity is started in a new task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                TicketHandler.getInstance(getApplicationContext()).removeTicketFromDbByTicketId(mTicketId);
                finish();
            }
        }

        @Override
        public void onCancel() {
            //Ticket Validation canceled -> Do nothing
        }
    }

    /**
     * The activity takes no action on fragment finish or progress-bar requests.
     */
    @Override
    public void onFinish(int id) {
    }

    @Override
    public void enableProgressBar(boolean enable) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop so each visible period is
        // tracked.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
