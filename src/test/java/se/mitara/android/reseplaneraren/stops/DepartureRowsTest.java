/*
 * Checks the departure board's adapter without a server. Replies are built as XML strings, parsed
 * with the app's SAX handler, and given to StopsResultAdapter, whose rows are rendered straight
 * from getView. Dates are offsets from today, so no fixed day is built into the test. One test
 * reads section names, row headers, real-time wording and triangle icons; the other measures and
 * lays out a SectionListView by hand to check its pinned header.
 */
package se.mitara.android.reseplaneraren.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.stops.Screens.text;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import oak.widget.SectionListView;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.stops.xml.DepartureArrivalHandler;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;

/** How the board reads a departure reply: one section a date, each row's real-time code shown as the app words it. */
@RunWith(RobolectricTestRunner.class)
public class DepartureRowsTest {

    /**
     * Two and three days ahead, in the yyyy-MM-dd form that the assertions expect as section names
     * and row headers.
     */
    private static final String DAY = LocalDate.now().plusDays(2).toString();
    private static final String NEXT_DAY = LocalDate.now().plusDays(3).toString();

    /**
     * One Line element for bus 2 towards Malmö Hyllie. Only the date-time, the deviation in
     * minutes, its effect and the canceled flag vary.
     */
    private static String line(String dateTime, String deviation, String affect, boolean canceled) {
        return "<Line><Name>Stadsbuss 2</Name><No>2</No><JourneyDateTime>" + dateTime + "</JourneyDateTime>"
                + "<IsTimingPoint>true</IsTimingPoint><StopPoint>A</StopPoint><LineTypeId>1</LineTypeId>"
                + "<LineTypeName>Stadsbuss</LineTypeName><Towards>Malmö Hyllie</Towards><RealTime><RealTimeInfo>"
                + "<DepTimeDeviation>" + deviation + "</DepTimeDeviation><DepDeviationAffect>" + affect
                + "</DepDeviationAffect><Canceled>" + canceled + "</Canceled></RealTimeInfo></RealTime>"
                + "<TrainNo>0</TrainNo><RouteLinkKey>k</RouteLinkKey></Line>";
    }

    /**
     * Wraps the lines in a SOAP envelope with Code 0 and an empty Message, parses it with the
     * app's handler, and returns the handler's lines.
     */
    private static ArrayList<Line> parse(String lines) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><GetDepartureArrivalResponse xmlns=\"urn:test\"><GetDepartureArrivalResult><Code>0</Code>"
                + "<Message></Message><Lines>" + lines + "</Lines></GetDepartureArrivalResult></GetDepartureArrivalResponse>"
                + "</soap:Body></soap:Envelope>";
        DepartureArrivalHandler handler = new DepartureArrivalHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler.getResult().lines;
    }

    /**
     * The drawable resource the row's triangle image was created from, so icons can be compared by
     * resource id.
     */
    private static int triangle(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.stops_result_triangleto)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachDateIsASectionAndEachRealTimeCodeHasItsWordingAndTriangle() throws Exception {
        // Four cases: 14:05 four minutes late with a non-critical effect, a canceled 14:10, an
        // on-time 14:20, and the next day's 09:00 three minutes late with effect 0.
        ArrayList<Line> lines = parse(line(DAY + "T14:05:00", "4", "NON_CRITICAL", false)
                + line(DAY + "T14:10:00", "0", "CRITICAL", true)
                + line(DAY + "T14:20:00", "0", "NONE", false)
                + line(NEXT_DAY + "T09:00:00", "3", "0", false));
        Context context = RuntimeEnvironment.getApplication();
        StopsResultAdapter adapter = new StopsResultAdapter(context);
        adapter.setItems(lines);
        ListView list = new ListView(context);
        View[] rows = new View[lines.size()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = adapter.getView(i, null, list);

        // One section for each distinct date, in order of appearance.
        assertEquals(Arrays.asList(DAY, NEXT_DAY), Arrays.asList(adapter.getSectionNames()));
        // The first row of each date carries the date header above its text; later rows of that
        // date hide it, as row 1 shows.
        assertTrue(text(rows[0]), text(rows[0]).startsWith(DAY + "\n"));
        assertEquals(View.GONE, rows[1].findViewById(android.R.id.text1).getVisibility());
        assertTrue(text(rows[3]), text(rows[3]).startsWith(NEXT_DAY + "\n"));

        String newTime = context.getString(R.string.new_time);
        // The new time is the scheduled time plus the deviation: 14:05 + 4 = 14:09 and 09:00 + 3 =
        // 09:03. NON_CRITICAL gives blue, canceled red, NONE on time green, and the effect 0 red.
        assertTrue(text(rows[0]), text(rows[0]).contains(newTime + "\n14:09 \n"));
        assertEquals(R.drawable.triangle_blue, triangle(rows[0]));
        assertTrue(text(rows[1]), text(rows[1]).contains(context.getString(R.string.canceled) + "\n"));
        assertEquals(R.drawable.triangle_red, triangle(rows[1]));
        assertTrue(text(rows[2]), text(rows[2]).contains(context.getString(R.string.on_time) + " \n"));
        assertEquals(R.drawable.triangle_green, triangle(rows[2]));
        assertTrue(text(rows[3]), text(rows[3]).contains(newTime + "\n09:03 \n"));
        assertEquals(R.drawable.triangle_red, triangle(rows[3]));
    }

    @Test
    public void pinnedHeaderShowsTheDateOfTheFirstVisibleRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SectionListView list = new SectionListView(context);
        TextView header = (TextView) LayoutInflater.from(context).inflate(R.layout.list_section_item, list, false);
        list.setPinnedHeaderView(header);
        StopsResultAdapter adapter = new StopsResultAdapter(context);
        list.setAdapter(adapter);
        // Four lines, two per date, so position 3 is the second row of NEXT_DAY.
        adapter.setItems(parse(line(DAY + "T14:05:00", "0", "NONE", false) + line(DAY + "T14:10:00", "0", "NONE", false)
                + line(NEXT_DAY + "T09:00:00", "0", "NONE", false) + line(NEXT_DAY + "T09:30:00", "0", "NONE", false)));

        // The list has no window, so it is measured and laid out by hand at 480 by 40 pixels. The
        // layout pass moves position 3 to the top and updates the pinned header.
        list.setSelection(3);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 40);

        assertEquals(3, list.getFirstVisiblePosition());
        // Row 3 hides its own header, yet the pinned header shows the date of the section it
        // belongs to.
        assertEquals(NEXT_DAY, header.getText().toString());
    }
}
