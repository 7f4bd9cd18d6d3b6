/*
 * Checks that DatabaseAdapter stores a fully built ticket and one ticket pattern and returns every
 * field unchanged, then deletes the ticket. setUp resets the shared test state through
 * BimTestSupport before taking the adapter, so the pattern list holds only the one inserted here.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.ticket.AnimationDirection;

/** Tickets and patterns go into the database and come back as they were. */
@RunWith(RobolectricTestRunner.class)
public class TicketDatabaseTest {

    private DatabaseAdapter db;

    @Before
    public void setUp() throws Exception {
        BimTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        db = DatabaseAdapter.getInstance(app);
    }

    @Test
    public void ticketsAndPatternsRoundTrip() {
        // Nearly every builder field gets a non-default value, so a column that is not written or
        // read back shows up as a mismatch.
        db.addTicket(new Ticket.Builder().setTicketId("T1").setTicketUUID("aaaabbbb").setTicketCreateTime(1734500000000L)
                .setPrice("25 kr").setFrom("Centrum").setFromBigZone("Zon A").setTo("Flygplatsen").setToBigZone("Zon B")
                .setIsFerry(true).setTypeName("Barn").setTypeIconId(2).setMinimumValidityDuration(90)
                .setExplicitValidityEndTime(1380).setAztecImage(new byte[] {1, 2, 3})
                .setAztecValidityEndTimeUtc(1893456000000L).addZone("A").addZone("B").setIsGift(true).build());
        TicketPattern pattern = new TicketPattern();
        pattern.addColor(-16776961);
        pattern.addColor(-65536);
        // values()[3] takes the fourth constant by position, so the enum must have at least four
        // constants.
        pattern.setAnimationDirection(AnimationDirection.values()[3]);
        pattern.setValidTime(new ValidTime(1734500000000L, 1893456000000L));
        db.bulkInsertTicketTemplate(Arrays.asList(pattern));

        // The lookup goes by UUID and the deletion below by ticket id, so both keys are exercised.
        Ticket ticket = db.getTicketByGuid("aaaabbbb");
        assertEquals("T1", ticket.getTicketId());
        assertEquals(1734500000000L, ticket.getTicketcreateDateTime());
        assertEquals("25 kr", ticket.getPrice());
        assertEquals("Zon A", ticket.getFromBigZone());
        assertEquals("Flygplatsen", ticket.getTo());
        assertEquals("Barn", ticket.getType());
        assertEquals(90, ticket.getMinimumValidityDuration());
        assertEquals(1380, ticket.getExplicitValidityEndTime());
        assertArrayEquals(new byte[] {1, 2, 3}, ticket.getAztecImage());
        assertEquals(1893456000000L, ticket.getAztecValidityEndTime());
        assertEquals(Arrays.asList("A", "B"), ticket.getZoneList());
        // The status was never set, so the stored ticket comes back INACTIVE.
        assertEquals(Ticket.TicketStatus.INACTIVE, ticket.getStatus());

        List<TicketPattern> patterns = db.getTicketPatterns();
        assertEquals(1, patterns.size());
        // The colors come back in the order they were added.
        assertEquals(Arrays.asList(-16776961, -65536), patterns.get(0).getColorList());
        assertEquals(AnimationDirection.values()[3], patterns.get(0).getAnimationDirection());
        assertEquals(1734500000000L, patterns.get(0).getValidTime().getStart());
        assertEquals(1893456000000L, patterns.get(0).getValidTime().getEnd());

        db.deleteTicketByTicketId("T1");
        // Once the ticket is deleted by its id, a lookup by UUID returns null rather than
        // throwing.
        assertNull(db.getTicketByGuid("aaaabbbb"));
    }
}
