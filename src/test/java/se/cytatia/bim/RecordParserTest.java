package se.cytatia.bim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.parser.TicketSynchParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.ticket.AnimationDirection;

/** The record parser: success with its payload, an error record, and a missing separator. */
@RunWith(RobolectricTestRunner.class)
public class RecordParserTest {

    private static SHError parse(TicketSynchParser parser, String... records) {
        StringBuilder text = new StringBuilder();
        for (String record : records) {
            text.append(record).append('\u001e');
        }
        return parser.parseData(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void successCarriesRemovalsTicketsAndPatterns() {
        TicketSynchParser parser = new TicketSynchParser();
        // Status "0", then the removals and one ticket with its fields, then one pattern; each
        // assertion below picks one parsed field out of this sequence.
        SHError error = parse(parser, "0", "1", "T9", "1",
                "1", "T1", "aaaa-bbbb", "1734500000000", "25 kr", "Centrum", "Zon A", "Flygplatsen", "Zon B", "T",
                "2", "en", "Adult", "sv", "Vuxen", "0",
                "1", "90", "1380",
                "data:image/png;base64,AQID", "", "2", "A", "B",
                "1", "-16776961", "-65536", "2", "1734500000000", "1893456000000");

        assertNull(error);
        TicketSynchParser.TicketSynchResponse response = (TicketSynchParser.TicketSynchResponse) parser.getData();
        assertEquals("T9", response.ticketsToRemove.get(0).getTicketId());
        Ticket ticket = response.newTickets.get(0);
        // The GUID field "aaaa-bbbb" comes back with its dash removed.
        assertEquals("aaaabbbb", ticket.getTicketGUID());
        // Of the two language/name pairs, the type comes out as Vuxen, the value paired with "sv".
        assertEquals("Vuxen", ticket.getType());
        assertTrue(ticket.getIsFerry());
        assertTrue(ticket.getIsGift());
        assertEquals(1380, ticket.getExplicitValidityEndTime());
        // The base64 part after the data-URI prefix is decoded into the Aztec image bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, ticket.getAztecImage());
        assertEquals(0, ticket.getAztecValidityEndTime());
        assertEquals("B", ticket.getZoneList().get(1));
        TicketPattern pattern = response.ticketPatterns.get(0);
        // Colours are parsed as signed ints, so the second record, "-65536", stays negative.
        assertEquals(-65536, pattern.getColorList().get(1).intValue());
        // The direction field "2" is used as an ordinal into AnimationDirection.values().
        assertEquals(AnimationDirection.values()[2], pattern.getAnimationDirection());
        assertEquals(1893456000000L, pattern.getValidTime().getEnd());
    }

    @Test
    public void errorRecordGivesTitleAndBody() {
        // With status -1, the next two records become the label and the detail label.
        SHError error = parse(new TicketSynchParser(), "-1", "Fel", "Något gick fel");
        assertEquals("Fel", error.getLabel());
        assertEquals("Något gick fel", error.getDetailLabel());
    }

    @Test
    public void missingSeparatorOrUnknownStatusGivesCommunicationError() {
        // No separator follows "T9", so the stream ends inside a record, and the parser returns
        // the default communication error instead of partial data.
        SHError cut = new TicketSynchParser().parseData(new ByteArrayInputStream(
                "0\u001e1\u001eT9".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Localizer.getDefaultCommunicationErrorTitle(), cut.getLabel());
        // Status "7" is not a recognised status and gets the same default error.
        SHError unknown = parse(new TicketSynchParser(), "7", "0", "0");
        assertEquals(Localizer.getDefaultCommunicationErrorTitle(), unknown.getLabel());
    }
}
