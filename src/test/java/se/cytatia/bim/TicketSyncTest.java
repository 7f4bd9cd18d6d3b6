/*
 * Exercises ticket sync through TicketSynchHandler and the fetch reports of
 * DistributedTicketsFetchedReporter against the stub server. setUp resets state, registers the
 * user and asks BimConstants for its time keeper before each test. The first test chains a sync
 * that drops a locally held ticket the server lacks, an activation and a second sync. The second
 * test shows a fetch report that was not accepted staying queued until it is resent.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TicketServer;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.service.DistributedTicketsFetchedReporter;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.service.TicketSynchHandler;
import se.cytatia.bim.util.PrefUtil;

/** Ticket sync (ts78): the server's tickets arrive with patterns, a removal is applied, reports go back. */
@RunWith(RobolectricTestRunner.class)
public class TicketSyncTest {

    private TicketServer server;
    private Application app;
    private DatabaseAdapter db;

    @Before
    public void setUp() throws Exception {
        server = BimTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        BimTestSupport.registerUser(app);
        // The returned time keeper is not kept; the call is made only for its effect.
        BimConstants.getInstance().getTimeKeeper(app);
        db = DatabaseAdapter.getInstance(app);
    }

    /**
     * Same database lookup as in the archive test; returns null once the ticket is gone.
     */
    private Ticket ticket(String id) {
        for (Ticket ticket : db.getTickets()) {
            if (ticket.getTicketId().equals(id)) {
                return ticket;
            }
        }
        return null;
    }

    @Test
    public void serverTicketsArriveRemovalIsAppliedAndReportsGoBack() throws Exception {
        // A ticket the server no longer holds for this user.
        db.addTicket(new Ticket.Builder().setTicketId("T99").setTicketUUID("99").setTypeName("Vuxen")
                .setMinimumValidityDuration(90).build());

        // The sync sends T99 as a held ticket; the server does not hold it, so T99 is removed
        // locally while T1 and T2 arrive.
        TicketSynchHandler.getInstance(app).ticketSynch();
        BimTestSupport.waitFor(() -> ticket("T1") != null && ticket("T99") == null);

        // T99 goes out in p3 and its UUID 99 in p4.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith(
                "m=ts78&p0=1001&p1=0a1b2c3d4e5f&p2=&p3=T99&p4=99&p7=46701234567&"));
        TicketServer.Ticket onServer = server.tickets().get(0);
        // The server's guid contains hyphens and the stored UUID does not, so a-b-c is looked up
        // as abc.
        Ticket t1 = db.getTicketByGuid(onServer.guid.replace("-", ""));
        assertNotNull(t1);
        assertEquals("Vuxen", t1.getType());
        assertEquals("Flygplatsen", t1.getTo());
        assertEquals(2, t1.getZoneList().size());
        assertTrue(t1.getIsGift());
        assertNotNull(ticket("T2"));
        assertEquals(3, db.getTicketPatterns().size());
        // Each received ticket is reported back with f34.
        BimTestSupport.waitFor(() -> server.reports.contains("f34 T1") && server.reports.contains("f34 T2"));

        // Activating a ticket reports its status (s14).
        assertTrue(TicketHandler.getInstance(app).activateTicket(ticket("T1")));
        // After activation a status report starting s14 T1 0 reaches the server.
        BimTestSupport.waitFor(() -> server.reports.stream().anyMatch(r -> r.startsWith("s14 T1 0 ")));
        assertEquals(Ticket.TicketStatus.ACTIVE, ticket("T1").getStatus());

        // A second sync sends the held tickets and gets nothing new.
        int before = db.getTickets().size();
        TicketSynchHandler.getInstance(app).ticketSynch();
        // Waits for exactly two ts78 requests: the first sync's and this one.
        BimTestSupport.waitFor(() -> server.requests.stream().filter(r -> r.startsWith("m=ts78")).count() == 2);
        // The second request lists T2, still inactive, in p3 and the now active T1 in p5.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(
                r -> r.startsWith("m=ts78") && r.contains("&p3=T2&") && r.contains("&p5=T1&")));
        // Nothing new arrives, so the ticket count is unchanged.
        assertEquals(before, db.getTickets().size());
    }

    @Test
    public void unansweredFetchReportIsResentWithTheTicketsGuid() throws Exception {
        Ticket fetched = new Ticket.Builder().setTicketId("T1").setTicketUUID("aaaabbbb").build();
        // With app id 999 the first f34 goes out with p0=999, and afterwards the ticket is still
        // in the report queue.
        PrefUtil.setApplicationAppidPref(app, "999");
        DistributedTicketsFetchedReporter reporter = new DistributedTicketsFetchedReporter(app);
        reporter.reportTicketsFetched(Collections.singletonList(fetched));
        BimTestSupport.waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("m=f34&p0=999&")));
        BimTestSupport.waitFor(() -> true);
        assertEquals(1, db.getFetchedDistributedTicketsToReport().size());

        // Restoring the test app id lets reportQueuedMessages resend; the resent f34 carries the
        // ticket id in p2 and the UUID in p3.
        PrefUtil.setApplicationAppidPref(app, BimTestSupport.APP_ID);
        reporter.reportQueuedMessages();
        BimTestSupport.waitFor(() -> db.getFetchedDistributedTicketsToReport().isEmpty());
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(
                r -> r.startsWith("m=f34&p0=1001&p1=0a1b2c3d4e5f&p2=T1&p3=aaaabbbb&")));
    }
}
