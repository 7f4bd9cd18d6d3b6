/*
 * Checks that a payment whose transaction id is stored in FetchedTicketsHandler is polled with a
 * request on each ticket archive start until the server reports it paid. The test prepares a
 * payment through ServerCommunicator and stores its transaction id. It then opens the archive
 * twice: first while the BimTestSupport server holds it unpaid, then after setPaymentPaid(true).
 * polls() counts matching requests in the server's log, so each archive start can be tied to one
 * poll.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.PreparePayment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.FetchedTicketsHandler;

/** A payment left pending is polled (qc59) each time the archive opens, and its tickets arrive once paid. */
@RunWith(RobolectricTestRunner.class)
public class PendingPaymentTest {

    private BimTestSupport.PayingTicketServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = BimTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        BimTestSupport.registerUser(app);
    }

    /**
     * Counts logged requests that begin with this exact prefix; each archive start while TX1 is
     * stored should add one.
     */
    private long polls() {
        return server.requests.stream().filter(r -> r.startsWith("m=qc59&p0=1001&p1=0a1b2c3d4e5f&p3=TX1&")).count();
    }

    @Test
    public void pendingPaymentIsPolledUntilPaid() throws Exception {
        // A purchase prepared (pw56) whose payment was not finished, its id kept as the purchase screen keeps it.
        AtomicReference<PreparePayment> prepared = new AtomicReference<>();
        // The call returns before the reply; onData stores the parsed PreparePayment, and waitFor
        // then polls for it.
        ServerCommunicator.getInstance().preparePayment(BimTestSupport.APP_ID, BimTestSupport.GUID, "", "JTK1", "15",
                new String[] {"0", "1", "0"}, "1", "token", BimTestSupport.keystore(app), false,
                new OnHttpModelControlListener.Ignore() {
                    @Override
                    public void onData(Object result, Object extra) {
                        prepared.set((PreparePayment) result);
                    }
                });
        BimTestSupport.waitFor(() -> prepared.get() != null);
        assertEquals("TX1", prepared.get().getTransactionId());
        // The archive has this stored id to poll; without it polls() would stay at 0.
        FetchedTicketsHandler.getInstance(app).addTransactionIdToDB("TX1");

        BimTestSupport.startArchive(app);
        BimTestSupport.waitFor(() -> polls() == 1);
        // An already-true condition, used to let the poll's reply be handled before the unpaid
        // state is checked.
        BimTestSupport.waitFor(() -> true);
        assertEquals("[TX1]", FetchedTicketsHandler.getInstance(app).getTransactionIdListFromDB().toString());
        // While unpaid, TX1 stays stored and no Barn ticket to Flygplatsen is in the database.
        assertTrue(DatabaseAdapter.getInstance(app).getTickets().stream().noneMatch(t -> t.getType().equals("Barn")
                && t.getTo().equals("Flygplatsen")));

        // Once paid, the next start must poll a second time, report "f33 TX1" and clear the stored
        // id, after which the Barn ticket must be present.
        server.setPaymentPaid(true);
        BimTestSupport.startArchive(app);
        BimTestSupport.waitFor(() -> polls() == 2 && server.reports.contains("f33 TX1")
                && FetchedTicketsHandler.getInstance(app).getTransactionIdListFromDB().isEmpty());
        assertTrue(DatabaseAdapter.getInstance(app).getTickets().stream().anyMatch(t -> t.getType().equals("Barn")
                && t.getTo().equals("Flygplatsen")));
    }
}
