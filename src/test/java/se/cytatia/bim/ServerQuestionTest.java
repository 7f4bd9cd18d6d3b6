/*
 * Sends server questions through ServerCommunicator to the stub TicketServer that
 * BimTestSupport.reset() returns. A shared listener stores either the parsed result or the SHError
 * in atomic references, and the tests poll these with waitFor because replies come back
 * asynchronously. The tests cover a ticket-types reply parsed into a TicketTypesContainer with its
 * exact request prefix, and an error reply routed to onError. They also cover two orders of calls
 * in which a status report cancels a ticket sync in flight, and check that the report still
 * reaches the server once and any queued question still gets its reply.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.TicketServer;

import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.MessagePolicy;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;

/** A server question goes out through ServerCommunicator and its queue; the reply reaches the caller. */
@RunWith(RobolectricTestRunner.class)
public class ServerQuestionTest {

    private TicketServer server;
    private Context context;
    /**
     * AtomicReference makes the callback's write visible to the test thread that polls it.
     */
    private final AtomicReference<Object> data = new AtomicReference<>();
    private final AtomicReference<SHError> error = new AtomicReference<>();

    /**
     * onCancel stores nothing, so a cancelled request leaves both references null.
     */
    private final OnHttpModelControlListener listener = new OnHttpModelControlListener() {
        @Override
        public void onData(Object result, Object extra) {
            data.set(result);
        }

        @Override
        public void onError(SHError e) {
            error.set(e);
        }

        @Override
        public void onCancel() {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = BimTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void ticketTypesReachTheCallerParsed() throws Exception {
        ServerCommunicator.getInstance().getTicketTypesAsync(BimTestSupport.APP_ID, BimTestSupport.GUID, "JTK1",
                listener, BimTestSupport.keystore(context));
        // Waits for either outcome, so a failed request shows up in the assertions below rather
        // than as a missing result.
        BimTestSupport.waitFor(() -> data.get() != null || error.get() != null);

        assertNull(error.get());
        TicketTypesContainer types = (TicketTypesContainer) data.get();
        assertEquals(3, types.getTicketTypeList().size());
        assertEquals("Barn", types.getTicketTypeList().get(1).getName());
        // The price is a double, so it is compared within 0.001.
        assertEquals(15.0, types.getTicketTypeList().get(1).getPrice(), 0.001);
        assertEquals("Centrum", types.getTicketInfo().getFrom());
        assertEquals("Flygplatsen", types.getTicketInfo().getTo());
        assertEquals(1, types.getUserAgreementVersion());
        // The request string is the assertion message, so a mismatch prints what was actually
        // sent.
        assertTrue(server.requests.get(0),
                server.requests.get(0).startsWith("m=td21&p0=1001&p1=0a1b2c3d4e5f&t=JTK1&i&z=22&l="));
    }

    @Test
    public void errorReplyReachesTheErrorPath() throws Exception {
        // The stub server does not know this id and guid; its error record becomes the SHError's
        // label and detail, and onData never runs.
        ServerCommunicator.getInstance().getTicketTypesAsync("999", "unknown-guid", "JTK1", listener,
                BimTestSupport.keystore(context));
        BimTestSupport.waitFor(() -> data.get() != null || error.get() != null);

        assertNull(data.get());
        assertEquals("Okänd användare", error.get().getLabel());
        assertEquals("Appen är inte registrerad. Registrera telefonen igen.", error.get().getDetailLabel());
    }

    @Test
    public void queueGoesOnAfterStatusReportCancelsTicketSync() throws Exception {
        InputStream keystore = BimTestSupport.keystore(context);
        // Order matters: the sync goes first, then the agreement question, then the status report,
        // which the setup comment says cancels the sync.
        ServerCommunicator.getInstance().sendTicketSync(MessagePolicy.IGNORE_IF_ONGOING, BimTestSupport.APP_ID,
                BimTestSupport.GUID, "sv", BimTestSupport.PHONE, keystore, new ArrayList<Ticket>(), new ArrayList<Ticket>(),
                new OnHttpModelControlListener.Ignore());
        ServerCommunicator.getInstance().getCurrentUserAgreementAsync(BimTestSupport.APP_ID, BimTestSupport.GUID, listener,
                BimTestSupport.keystore(context));
        // The status report cancels the ticket sync in flight and is queued behind the agreement question.
        ArrayList<StatusReportType> reports = new ArrayList<>();
        reports.add(new StatusReportType("T1", "guid", 0, 1734500000000L));
        ServerCommunicator.getInstance().registerTicketStatus(BimTestSupport.APP_ID, BimTestSupport.GUID, reports,
                BimTestSupport.keystore(context), new OnHttpModelControlListener.Ignore());

        // Both must happen: the agreement reply proves the queue moved on past the cancelled sync,
        // and the report line carries the ticket id, status and time given to StatusReportType.
        BimTestSupport.waitFor(() -> data.get() != null && server.reports.contains("s14 T1 0 1734500000000"));
        // The agreement question's reply value is 1.
        assertEquals(1, data.get());
    }

    @Test
    public void statusReportCancellingTheLoneTicketSyncReachesTheServerOnce() throws Exception {
        // This time no question waits behind the sync, so only the report should follow the
        // cancellation.
        ServerCommunicator.getInstance().sendTicketSync(MessagePolicy.IGNORE_IF_ONGOING, BimTestSupport.APP_ID,
                BimTestSupport.GUID, "sv", BimTestSupport.PHONE, BimTestSupport.keystore(context),
                new ArrayList<Ticket>(), new ArrayList<Ticket>(), new OnHttpModelControlListener.Ignore());
        ArrayList<StatusReportType> reports = new ArrayList<>();
        reports.add(new StatusReportType("T1", "guid", 0, 1734500000000L));
        ServerCommunicator.getInstance().registerTicketStatus(BimTestSupport.APP_ID, BimTestSupport.GUID, reports,
                BimTestSupport.keystore(context), new OnHttpModelControlListener.Ignore());

        BimTestSupport.waitFor(() -> !server.reports.isEmpty());
        // Comparing with a one-element list fails if the report were logged twice or any other
        // report line appeared.
        assertEquals(Collections.singletonList("s14 T1 0 1734500000000"), server.reports);
    }
}
