/*
 * Runs a ticket purchase end to end under Robolectric: RegisterActivity forwards a start intent to
 * TicketPurchaseActivity, the test accepts the agreement, picks two tickets of the first type and
 * pays against the stub server. The static helpers open, dialogShown, acceptAgreement, buy,
 * clickAction and ok are not private, so other tests can reuse the flow, and they reach the server
 * through BimTestSupport.server() rather than the field. acceptAgreement has to run before tickets
 * are picked, since the type list appears only after acceptance. Results are checked on the
 * server's recorded requests and reports, the database and PrefUtil preferences.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.util.PrefUtil;

/** Buying tickets for a journey from RegisterActivity as the route's ticket button starts it. */
@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseTest {

    /**
     * PayingTicketServer lets a test choose through setPaymentPaid whether the payment succeeds.
     */
    private BimTestSupport.PayingTicketServer server;
    private Application app;
    private TicketPurchaseActivity purchase;

    @Before
    public void setUp() throws Exception {
        server = BimTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Start intent with language sv and journey key JTK1; the key comes back as t=JTK1 in td21
        // and p3=JTK1 in pw56.
        purchase = open(new Intent("se.cytatia.bim.ticketpurchase.START").putExtra("lang", "sv").putExtra("JourneyTicketKey", "JTK1"));
    }

    /** The purchase screen that RegisterActivity, started as the route's ticket button starts it, opens for the registered user. */
    public static TicketPurchaseActivity open(Intent start) throws InterruptedException {
        // With a registered user RegisterActivity finishes and starts the purchase screen, which
        // the assertion below checks.
        BimTestSupport.registerUser(RuntimeEnvironment.getApplication());
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class, start).setup();
        BimTestSupport.waitFor(() -> register.get().isFinishing());
        Intent next = shadowOf(register.get()).getNextStartedActivity();
        assertEquals(TicketPurchaseActivity.class.getName(), next.getComponent().getClassName());
        // The forwarded intent is launched by hand, since Robolectric records started activities
        // without starting them.
        return Robolectric.buildActivity(TicketPurchaseActivity.class, next).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static AlertDialog dialogShown(String title) throws InterruptedException {
        // Same title-matched wait as in the archive test, made public so other tests can share it.
        BimTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next screen started (for a result or not) of the given class, skipping others such as the mini guide. */
    private static Intent started(TicketPurchaseActivity purchase, Class<?> type) throws InterruptedException {
        BimTestSupport.waitFor(() -> {
            // Peeks at the head of the for-result queue: a match ends the wait and stays queued,
            // anything else is popped and dropped. An empty queue returns false so waitFor tries
            // again, and a dropped screen cannot be asked for afterwards.
            while (shadowOf(purchase).peekNextStartedActivityForResult() != null) {
                if (shadowOf(purchase).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(type.getName())) {
                    return true;
                }
                shadowOf(purchase).getNextStartedActivityForResult();
            }
            return false;
        });
        // Pops the intent that the wait left at the head of the queue.
        return shadowOf(purchase).getNextStartedActivityForResult().intent;
    }

    /** Taps an item of the action bar, as shown there. */
    static void clickAction(Activity activity, int id) throws InterruptedException {
        // Action bar items appear in the decor view only once the menu is laid out, so the click
        // waits for the view.
        BimTestSupport.waitFor(() -> activity.getWindow().getDecorView().findViewById(id) != null);
        activity.getWindow().getDecorView().findViewById(id).performClick();
        BimTestSupport.waitFor(() -> true);
    }

    static void ok(AlertDialog dialog) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BimTestSupport.waitFor(() -> true);
    }

    private static long requests(String m) {
        // Counts requests for method m; the trailing & keeps m=pw5 from matching m=pw56.
        return BimTestSupport.server().requests.stream().filter(r -> r.startsWith("m=" + m + "&")).count();
    }

    /** Accepts the purchase agreement the ticket types ask for; returns the ticket types' list. */
    public static ListView acceptAgreement(TicketPurchaseActivity purchase) throws InterruptedException {
        // The agreement is loaded into the WebView through loadDataWithBaseURL, and the page-load
        // callbacks are then fired by hand because the shadow WebView does not run them.
        BimTestSupport.waitFor(() -> purchase.findViewById(R.id.user_agreement_webview) != null
                && shadowOf((WebView) purchase.findViewById(R.id.user_agreement_webview)).getLastLoadDataWithBaseURL() != null);
        shadowOf((WebView) purchase.findViewById(R.id.user_agreement_webview)).performSuccessfulPageLoadClientCallbacks();
        BimTestSupport.waitFor(() -> true);
        // Accepting through the menu item stores the agreement version, which the caller checks is
        // 1.
        shadowOf(purchase).clickMenuItem(R.id.ic_user_agreement_accept);
        BimTestSupport.waitFor(() -> purchase.findViewById(R.id.ticket_purchase_ticket_type_list) != null);
        ListView types = purchase.findViewById(R.id.ticket_purchase_ticket_type_list);
        // populateItems creates the row views so callers can use getChildAt.
        shadowOf(types).populateItems();
        return types;
    }

    /** Accepts the purchase agreement and picks two adult tickets. */
    private void acceptAgreementAndPickTickets() throws InterruptedException {
        ListView types = acceptAgreement(purchase);
        // td21 carries the journey key from the start intent.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("m=td21&p0=1001&p1=0a1b2c3d4e5f&t=JTK1&")));
        assertEquals(1, PrefUtil.getLastAcceptedUserAgreementVersion(app));

        assertTrue(text(purchase, R.id.ticket_purchase_from_txt).contains("Centrum"));
        assertTrue(text(purchase, R.id.ticket_purchase_to_txt).contains("Flygplatsen"));
        assertEquals(3, types.getAdapter().getCount());
        // Two taps on the first type's increase button pick two tickets, and the total must then
        // show 50.
        types.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        types.getChildAt(0).findViewById(R.id.ticket_purchase_ticket_increase).performClick();
        assertTrue(text(purchase, R.id.ticket_purchase_total_price), text(purchase, R.id.ticket_purchase_total_price).contains("50"));
    }

    /** Buy: the first time Klarna's registration gives the user token, then the countdown runs out. */
    public static void buy(TicketPurchaseActivity purchase) throws InterruptedException {
        // Baseline taken before the tap, so the wait below needs a new request; the bt16 count is
        // compared with this same pw56 baseline.
        long prepared = requests("pw56");
        purchase.findViewById(R.id.ticket_purchase_buy_button).performClick();
        // An empty stored token sends the user through MaterialRegistrationActivity first; once a
        // token is stored, later buys skip this branch.
        if (PrefUtil.getKlarnaUserToken(purchase).isEmpty()) {
            Intent klarna = started(purchase, MaterialRegistrationActivity.class);
            assertTrue(BimTestSupport.server().requests.stream().anyMatch(r -> r.startsWith("m=ra51&g=0a1b2c3d4e5f&p0=46701234567&")));
            MaterialRegistrationActivity registration = Robolectric.buildActivity(MaterialRegistrationActivity.class, klarna).setup().get();
            // The registration screen's result is handed to the purchase screen by hand, as
            // Robolectric does not route results between activities.
            shadowOf(purchase).receiveResult(klarna, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
            // Advancing the main looper by 300 ms runs work posted with a delay after the result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        BimTestSupport.waitFor(() -> requests("pw56") > prepared && requests("bt16") > prepared);
    }

    @Test
    public void unpaidPaymentShowsSoAndKeepsNoTicket() throws Exception {
        acceptAgreementAndPickTickets();
        buy(purchase);

        AlertDialog failed = dialogShown("Betalningen gick inte igenom");
        assertEquals("Ingen betalning har gjorts.", shadowOf(failed).getMessage().toString());
        // pw56 carries the journey key, the total 50 and one p4 per ticket type holding the picked
        // counts 2, 0 and 0.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("m=pw56&p0=1001&p1=0a1b2c3d4e5f&p3=JTK1&p4=50&p5=&p6=F&p7=1&p9=")
                && r.contains("&p4=2&p4=0&p4=0&")));
        assertTrue(DatabaseAdapter.getInstance(app).getTickets().isEmpty());
        // Unlike the ticket table above, the fetched-tickets list is checked with a wait.
        BimTestSupport.waitFor(() -> DatabaseAdapter.getInstance(app).getFetchedTickets().isEmpty());
        // With nothing paid, the temporary transaction id is back at the illegal marker.
        assertEquals(PrefUtil.ILLEGAL_TRANSACTION_ID, PrefUtil.getTempTransactionId(app));
    }

    @Test
    public void paidTicketsReachTheConfirmationAndTheArchive() throws Exception {
        // The payment succeeds in this test.
        server.setPaymentPaid(true);
        acceptAgreementAndPickTickets();
        buy(purchase);

        Intent confirmIntent = started(purchase, TicketPurchaseConfirmActivity.class);
        TicketPurchaseConfirmActivity confirm = Robolectric.buildActivity(TicketPurchaseConfirmActivity.class, confirmIntent).setup().get();
        // Two paid tickets must be stored and an f33 report for a transaction id starting with TX
        // must reach the server.
        BimTestSupport.waitFor(() -> DatabaseAdapter.getInstance(app).getTickets().size() == 2
                && server.reports.stream().anyMatch(r -> r.startsWith("f33 TX")));
        Ticket bought = DatabaseAdapter.getInstance(app).getTickets().get(0);
        assertEquals("Vuxen", bought.getType());
        assertEquals("Flygplatsen", bought.getTo());
        assertTrue(DatabaseAdapter.getInstance(app).getTicketPatterns().size() > 0);
        BimTestSupport.waitFor(() -> DatabaseAdapter.getInstance(app).getFetchedTickets().isEmpty());

        // A receipt to an e-mail address; an empty or malformed one gets the code's own message.
        confirm.findViewById(R.id.ticket_purchase_send_receipt).performClick();
        // The receipt screen is started for a result; its intent carries the transaction_id that
        // the tr63 report must contain.
        Intent receiptIntent = shadowOf(confirm).getNextStartedActivityForResult().intent;
        SendReceiptActivity receipt = Robolectric.buildActivity(SendReceiptActivity.class, receiptIntent).setup().get();
        EditText email = receipt.findViewById(R.id.set_email_input);
        // Empty, then malformed, then well-formed address: each tap must show its own dialog
        // title, and the last one saves the address and finishes the screen.
        clickAction(receipt, R.id.ic_register_next);
        ok(dialogShown(app.getString(R.string.send_receipt_empty_email_title)));
        email.setText("anna@");
        clickAction(receipt, R.id.ic_register_next);
        ok(dialogShown(app.getString(R.string.register_email_wrong_format_title_str)));
        email.setText("anna@example.org");
        clickAction(receipt, R.id.ic_register_next);
        ok(dialogShown(app.getString(R.string.send_receipt_save_email_title)));
        BimTestSupport.waitFor(receipt::isFinishing);
        // The tr63 report holds the transaction id and the address.
        assertTrue(server.reports.toString(), server.reports.contains("tr63 " + receiptIntent.getStringExtra("transaction_id") + " anna@example.org"));
        assertEquals("anna@example.org", PrefUtil.getEmailPref(app));
        assertEquals(Activity.RESULT_OK, shadowOf(receipt).getResultCode());

        // The confirmation's archive button leads to the archive's inactive tab.
        confirm.findViewById(R.id.ticket_purchase_confirm_list_button).performClick();
        // The archive button finishes the confirmation; its result is passed back by hand so the
        // purchase screen can start the archive.
        assertTrue(confirm.isFinishing());
        shadowOf(purchase).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
        Intent archive = started(purchase, TicketArchiveActivity.class);
        // The default of -1 makes a missing extra fail the check.
        assertEquals(1, archive.getIntExtra("page_to_show", -1));
    }

    @Test
    public void aReceiptForAPurchaseTheServerDoesNotKnowShowsItsError() throws Exception {
        // TX9 is a transaction the stub does not know, so saving the receipt brings back the
        // server's error under the title Fel.
        SendReceiptActivity receipt = Robolectric.buildActivity(SendReceiptActivity.class,
                new Intent(app, SendReceiptActivity.class).putExtra("transaction_id", "TX9")).setup().get();
        ((EditText) receipt.findViewById(R.id.set_email_input)).setText("anna@example.org");
        clickAction(receipt, R.id.ic_register_next);
        assertEquals("Okänt köp.", shadowOf(dialogShown("Fel")).getMessage().toString());
    }
}
