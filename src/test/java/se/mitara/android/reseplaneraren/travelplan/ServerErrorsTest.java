/*
 * Opens result screens straight from hand-built intents against the local travel server. Each test
 * waits for the error dialog its request ends in and compares its text with the app's own string
 * or with the server's message. search builds the extras the search form would send, and
 * awaitDialog polls through Server.until while background work runs. headers reads the date
 * headers the list makes visible. Each test calls Server.start first, so request counts start from
 * none.
 */
package se.mitara.android.reseplaneraren.travelplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.mitara.android.reseplaneraren.R;

/** The screens show the server's error codes as the app words them. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorsTest {

    /**
     * Builds the extras TravelAlternatives reads: point strings for both ends, the date as
     * two-digit year, month and day, and the time as four digits such as "0800".
     */
    static TravelAlternatives search(String from, String to, LocalDate date, String time) {
        Intent search = new Intent().putExtra("from_name", "A").putExtra("to_name", "B").putExtra("selpointfr", from)
                .putExtra("selpointto", to).putExtra("selDirection", 0)
                .putExtra("inpDate", date.format(DateTimeFormatter.ofPattern("yyMMdd"))).putExtra("inpTime", time);
        // setup runs the activity through create, start and resume, so its request is already
        // under way before the test begins waiting.
        return Robolectric.buildActivity(TravelAlternatives.class, search).setup().get();
    }

    static void awaitDialog() {
        // Both checks are needed: getLatestDialog is null until a dialog has been made, and a
        // dialog that exists may not be showing.
        Server.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPlaceFarFromAnyStopGetsTheAppsWordingOfItsCode() {
        Server.start();
        // Ales stenar lies more than the server's walking distance from every stop: code 500.
        TravelAlternatives screen = search("|700004|2", "|81216|0", JourneyPlannerTest.TOMORROW, "0800");
        awaitDialog();
        assertEquals(screen.getString(R.string.no_stop_within_walking_distance_of_departure_point), Server.dialogMessage());
    }

    @Test
    public void aDateOutsideTheTimetableTellsItsPeriodAndClosesTheList() {
        Server.start();
        // A year past tomorrow is outside the timetable's period, so the server answers with its
        // out-of-period code rather than journeys.
        TravelAlternatives screen = search("|80000|0", "|81216|0", JourneyPlannerTest.TOMORROW.plusYears(1), "0800");
        awaitDialog();
        // The period quoted in the message comes from exactly one versioninfo request.
        assertEquals(1, Server.requests("/versioninfo.asp").size());
        String message = Server.dialogMessage();
        // The period's dates vary, so only their shape is checked: the app's string, then two
        // four-digit-year dates joined by " - ".
        assertTrue(message, message.matches(screen.getString(R.string.date_of_travel_is_outside_the_database_s_period)
                + " \\d{4}-\\d\\d-\\d\\d - \\d{4}-\\d\\d-\\d\\d"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effect reaches the activity only once the main looper is idled; without
        // this, isFinishing would still be false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void journeysOnlyOnTheNextDayComeUnderItsDateAndAreTold() {
        Server.start();
        // The last SkåneExpressen to Kristianstad leaves before 22:00.
        TravelAlternatives screen = search("|80000|0", "|90000|0", JourneyPlannerTest.TOMORROW, "2230");
        ListView list = (ListView) screen.findViewById(R.id.travel_alternatives_listview);
        // The count must exceed 2 before journeys count as loaded, because headers never reads the
        // first and last positions as journey rows.
        Server.until(() -> list.getAdapter().getCount() > 2);
        awaitDialog();
        assertEquals(screen.getString(R.string.no_journey_found_on_date), Server.dialogMessage());
        // After 22:30 no journey is left on the searched date, so the next day heads the list
        // alone and the dialog says so.
        assertEquals("[" + JourneyPlannerTest.TOMORROW.plusDays(1) + "]", headers(list).toString());

        // The earlier page brings the evening before: each date heads its own rows.
        screen.findViewById(R.id.earlier_travels).performClick();
        // The earlier page brings the total to 18 positions; position 9 is asserted to carry a
        // visible header, so the next day's group starts there.
        Server.until(() -> list.getAdapter().getCount() == 18);
        assertEquals("[" + JourneyPlannerTest.TOMORROW + ", " + JourneyPlannerTest.TOMORROW.plusDays(1) + "]",
                headers(list).toString());
        View firstOfNextDay = list.getAdapter().getView(9, null, list);
        assertEquals(View.VISIBLE, firstOfNextDay.findViewById(android.R.id.text1).getVisibility());
    }

    /** The section headers the list shows, in order. */
    static List<String> headers(ListView list) {
        List<String> shown = new ArrayList<>();
        // Starts at 1 and stops before count - 1, leaving out the first and last positions of the
        // adapter.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            // Passing null as convertView makes the adapter build a fresh row, so no recycled
            // view's header state can leak between positions.
            TextView header = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(android.R.id.text1);
            // A header counts only where its text view is visible, so each date appears once for
            // its whole group.
            if (header.getVisibility() == View.VISIBLE) {
                shown.add(header.getText().toString());
            }
        }
        return shown;
    }

    @Test
    public void anUnknownRouteLinkOrPathGetsTheServersMessage() {
        Server.start();
        RouteLinkDetailsActivity stops = Robolectric.buildActivity(RouteLinkDetailsActivity.class,
                new Intent().putExtra("route_link_key", "0_0_20000101_0_0_1").putExtra("title", "Linje")).setup().get();
        awaitDialog();
        assertEquals("Okänd linje", Server.dialogMessage());
        // Clears the latest dialog, so the next awaitDialog waits for the map's dialog instead of
        // returning at once on the line's.
        ShadowDialog.reset();

        RouteMapActivity map = Robolectric.buildActivity(RouteMapActivity.class,
                new Intent().putExtra("key", "JR0").putExtra("seq", "1").putExtra("from", "A").putExtra("to", "B")).setup().get();
        awaitDialog();
        assertEquals("Okänd resa", Server.dialogMessage());
    }
}
