/*
 * Drives the ticket archive screen under Robolectric against the stub server returned by
 * BimTestSupport.reset. It checks the three tabs, activation from the inactive tab, a refusal by
 * the server, the pattern refresh, and the active and consumed ticket screens. setUp resets the
 * shared state, starts the archive and waits until the inactive tab lists three tickets, so each
 * test begins with the server's tickets already synced. The helpers find fragments and rows
 * through the archive's fragment manager and read tickets back from DatabaseAdapter, so assertions
 * see stored state and not only views. activateFromList chains the row button, the confirm dialog
 * and the started intent, which the tests then feed into TicketActivity by hand.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.TicketServer;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.TicketListActiveFragment;
import se.cytatia.bim.fragment.TicketListConsumedFragment;
import se.cytatia.bim.fragment.TicketListInactiveFragment;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;

/** The archive's tabs, activating a ticket from it, and showing active and consumed tickets. */
@RunWith(RobolectricTestRunner.class)
public class TicketArchiveTest {

    /**
     * Stub server from BimTestSupport.reset; the tests match its recorded requests and reports by
     * prefix.
     */
    private TicketServer server;
    private Application app;
    /**
     * Archive started in setUp; fragment() and count() search its fragment manager.
     */
    private TicketArchiveActivity archive;

    @Before
    public void setUp() throws Exception {
        server = BimTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        archive = BimTestSupport.startArchive(app);
        // Three inactive tickets mean the sync has finished and the list adapter is set; later
        // tests rely on T1, T2 and T3 being present.
        BimTestSupport.waitFor(() -> count(TicketListInactiveFragment.class) == 3);
    }

    /**
     * Returns the first attached fragment of the given class, or null when that tab's fragment
     * does not exist yet; callers that dereference the result assume it exists.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : archive.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private int count(Class<? extends ListFragment> type) {
        ListFragment list = fragment(type);
        // -1 marks a missing fragment or adapter, so a waitFor on a count of 0 passes only once
        // the tab has loaded and is really empty.
        return list == null || list.getListAdapter() == null ? -1 : list.getListAdapter().getCount();
    }

    /**
     * Reads the database on each call, so status changes made by the handlers are seen; returns
     * null once the ticket is deleted, which the deletion tests rely on.
     */
    private Ticket ticket(String id) {
        for (Ticket ticket : DatabaseAdapter.getInstance(app).getTickets()) {
            if (ticket.getTicketId().equals(id)) {
                return ticket;
            }
        }
        return null;
    }

    /**
     * Waits until the latest alert dialog is showing with exactly this title, then returns it;
     * matching the title keeps a different dialog from being taken.
     */
    private static AlertDialog dialogShown(String title) throws InterruptedException {
        BimTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the activate button of the inactive row of the ticket and confirms; returns the next screen's intent. */
    private Intent activateFromList(String ticketId) throws InterruptedException {
        ListView list = fragment(TicketListInactiveFragment.class).getListView();
        // populateItems lays out the rows so that getChildAt returns views; without it the list
        // has no children under Robolectric.
        shadowOf(list).populateItems();
        int position = -1;
        // Scans every row: with a duplicate id the last row wins, and with a missing id position
        // stays -1, getChildAt gives null and the click throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Ticket) list.getAdapter().getItem(i)).getTicketId().equals(ticketId)) {
                position = i;
            }
        }
        list.getChildAt(position).findViewById(R.id.ticket_list_row_activate_button).performClick();
        AlertDialog confirm = dialogShown(app.getString(R.string.ticket_list_active_dialog_title_str));
        String message = shadowOf(confirm).getMessage().toString();
        // The confirmation shows the validity window as two yyyy-MM-dd HH:mm times; only the shape
        // is checked because the actual times depend on the clock.
        assertTrue(message, message.matches("Valid from \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d to \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The started intent may not be queued right after the click, so the test waits for it
        // before taking it off the queue.
        BimTestSupport.waitFor(() -> shadowOf(archive).peekNextStartedActivity() != null);
        return shadowOf(archive).getNextStartedActivity();
    }

    @Test
    public void tabsListTheUsersTickets() throws Exception {
        // The sync in setUp must have sent a ts78 request carrying app id 1001.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("m=ts78&p0=1001")));
        assertEquals(0, count(TicketListActiveFragment.class));
        assertEquals(0, count(TicketListConsumedFragment.class));

        // Moving T1 to active and T2 to consumed leaves 3 - 1 - 1 = 1 inactive ticket, so each tab
        // holds one.
        TicketHandler.getInstance(app).activateTicket(ticket("T1"));
        TicketHandler.getInstance(app).uppdateTicketStatus(ticket("T2").get_Id(), Ticket.TicketStatus.CONSUMED);
        BimTestSupport.waitFor(() -> count(TicketListActiveFragment.class) == 1 && count(TicketListConsumedFragment.class) == 1);
        assertEquals(1, count(TicketListInactiveFragment.class));

        ListView inactive = fragment(TicketListInactiveFragment.class).getListView();
        shadowOf(inactive).populateItems();
        // The row shows the destination as stored, unlike the upper-cased form with zone that the
        // ticket screen shows.
        assertEquals("Flygplatsen", ((TextView) inactive.getChildAt(0).findViewById(R.id.ticket_list_row_from)).getText().toString());
    }

    @Test
    public void activatedTicketIsCheckedWithTheServer() throws Exception {
        Intent show = activateFromList("T1");
        assertEquals(TicketActivity.class.getName(), show.getComponent().getClassName());
        // The extra marks the ticket as just activated; building TicketActivity with this intent
        // is followed by an ac43 request for T1.
        assertTrue(show.getBooleanExtra("JustActivatedTicket", false));
        assertEquals(Ticket.TicketStatus.ACTIVE, ticket("T1").getStatus());

        TicketActivity ticketActivity = Robolectric.buildActivity(TicketActivity.class, show).setup().get();
        BimTestSupport.waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("m=ac43&p0=1001&p1=0a1b2c3d4e5f&p3=T1&")));
        BimTestSupport.waitFor(() -> true);
        assertNotNull(ticket("T1"));
        // No started activity means the server accepted T1; in the refusal test below a dialog
        // screen is started and the ticket deleted instead.
        assertNull(shadowOf(ticketActivity).getNextStartedActivity());
    }

    @Test
    public void refusedTicketIsDeletedAndTheReasonShown() throws Exception {
        // Setting the stub's first ticket to status 1 makes the server refuse T1 when it is
        // checked.
        server.tickets().get(0).status = 1;
        Intent show = activateFromList("T1");
        TicketActivity ticketActivity = Robolectric.buildActivity(TicketActivity.class, show).setup().get();
        BimTestSupport.waitFor(() -> shadowOf(ticketActivity).peekNextStartedActivity() != null);

        Intent dialog = shadowOf(ticketActivity).getNextStartedActivity();
        assertEquals(BimGlobalDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Biljetten kan inte aktiveras", dialog.getStringExtra("title"));
        assertNull(ticket("T1"));

        // The dialog screen shows the reason and closes with its dialog.
        BimGlobalDialogActivity dialogActivity = Robolectric.buildActivity(BimGlobalDialogActivity.class, dialog).setup().get();
        AlertDialog shown = dialogShown("Biljetten kan inte aktiveras");
        assertEquals("Biljetten är inte giltig längre.", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button must also end the dialog screen.
        BimTestSupport.waitFor(dialogActivity::isFinishing);
    }

    @Test
    public void withoutValidPatternThePatternsAreRefreshedFirst() throws Exception {
        // Emptying both the pattern table and the template cache leaves no valid pattern, so
        // activation has to fetch patterns (ar17) before the ticket screen opens.
        DatabaseAdapter.getInstance(app).deleteAllRowsTicketTemplateTable();
        TemplateHandler.getInstance(app).flushTemplatesCache();

        Intent show = activateFromList("T3");
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("m=ar17&p0=1001&p1=0a1b2c3d4e5f&p3=T3&")));
        assertEquals(TicketActivity.class.getName(), show.getComponent().getClassName());
        // The refresh stores three patterns, the same count the sync test sees.
        assertEquals(3, DatabaseAdapter.getInstance(app).getTicketPatterns().size());
        assertEquals(Ticket.TicketStatus.ACTIVE, ticket("T3").getStatus());
    }

    private static void doubleTap(View view) {
        // Builds down, up, down, up events: for t = 0 the down times are 0, 0, 100, 100 and the
        // event times 0, 60, 120, 180, so two taps 100 ms apart, each 60 ms long, all at (10, 10);
        // each event is recycled after dispatch.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            long down = t + (i / 2) * 100;
            MotionEvent event = MotionEvent.obtain(down, t + i * 60, actions[i], 10, 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void activeTicketShowsFlipsCountsDownAndIsConsumed() throws Exception {
        TicketHandler.getInstance(app).activateTicket(ticket("T1"));
        // The active-ticket action with position 0 opens the first active ticket directly, without
        // going through the archive list.
        Intent show = new Intent(app, TicketActivity.class).setAction("start_ticket_activity_active_ticket_action_intent")
                .putExtra(app.getString(R.string.bundle_curent_ticket_pos_key), 0);
        TicketActivity ticketActivity = Robolectric.buildActivity(TicketActivity.class, show).setup().get();
        BimTestSupport.waitFor(() -> ticketActivity.findViewById(R.id.ticket_front_ticket_to_txt) != null);

        assertEquals("FLYGPLATSEN (ZON B)", ((TextView) ticketActivity.findViewById(R.id.ticket_front_ticket_to_txt)).getText().toString());
        assertEquals("25.00 KR", ((TextView) ticketActivity.findViewById(R.id.ticket_front_ticket_type_ticket_price)).getText().toString());
        String validTo = ((TextView) ticketActivity.findViewById(R.id.ticket_front_ticket_to_valid_time)).getText().toString();
        assertFalse(validTo.isEmpty());
        ViewAnimator flipper = ticketActivity.findViewById(R.id.viewFlipper);
        // Child 0 is the front side; child 1 is the back with the zone list and the ticket id.
        assertEquals(0, flipper.getDisplayedChild());

        doubleTap(flipper.getChildAt(0));
        assertEquals(1, flipper.getDisplayedChild());
        ListView zones = ticketActivity.findViewById(R.id.ticket_back_zon_list);
        // T1 from the stub carries two zones.
        assertEquals(2, zones.getAdapter().getCount());
        assertEquals("T1", ((TextView) ticketActivity.findViewById(R.id.ticket_back_ticket_id)).getText().toString());
        doubleTap(flipper.getChildAt(1));
        assertEquals(0, flipper.getDisplayedChild());

        // 90 minutes later the ticket is used up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(91));
        BimTestSupport.waitFor(() -> ticket("T1").getStatus() == Ticket.TicketStatus.CONSUMED);
    }

    @Test
    public void consumedTicketIsShownAndDeleted() throws Exception {
        // T2 is consumed directly through TicketHandler rather than by waiting out its validity.
        TicketHandler.getInstance(app).uppdateTicketStatus(ticket("T2").get_Id(), Ticket.TicketStatus.CONSUMED);
        BimTestSupport.waitFor(() -> count(TicketListConsumedFragment.class) == 1);
        ListView consumed = fragment(TicketListConsumedFragment.class).getListView();
        shadowOf(consumed).populateItems();

        // A plain click opens the consumed ticket; the long click below asks to delete it.
        shadowOf(consumed).performItemClick(0);
        Intent show = shadowOf(archive).getNextStartedActivity();
        assertEquals("se.cytatia.bim.ticket.ticketarchiveactivity.consumed.ticket", show.getAction());
        TicketActivity ticketActivity = Robolectric.buildActivity(TicketActivity.class, show).setup().get();
        BimTestSupport.waitFor(() -> ticketActivity.findViewById(R.id.ticket_front_ticket_to_txt) != null);
        assertEquals("CENTRUM (ZON A)", ((TextView) ticketActivity.findViewById(R.id.ticket_front_ticket_to_txt)).getText().toString());

        // The long-click listener is called directly instead of simulating a long press on the
        // row.
        consumed.getOnItemLongClickListener().onItemLongClick(consumed, consumed.getChildAt(0), 0, 0);
        AlertDialog delete = dialogShown(app.getString(R.string.ticket_list_consumed_dialog_title_str));
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the stored ticket and the tab's row must disappear; count returns 0 only once the
        // adapter exists and is empty.
        BimTestSupport.waitFor(() -> ticket("T2") == null && count(TicketListConsumedFragment.class) == 0);
    }
}
