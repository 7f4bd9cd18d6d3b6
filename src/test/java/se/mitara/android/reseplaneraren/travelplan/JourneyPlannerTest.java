/*
 * Tests for the journey form and the alternatives screen under Robolectric. Helpers build stop
 * points, answer the place search opened by a form field, find a view by type, and read one text
 * per list row. The tests fill the form and check the request the alternatives screen sends to the
 * test server. They also check paging to earlier and later journeys, loading after a pause, and
 * refusal of a search whose two places are the same.
 */
package se.mitara.android.reseplaneraren.travelplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerTest {

    /**
     * Computed once when the class loads, in Stockholm's zone, so every test in a run uses the
     * same date even if the run passes midnight. Other test classes reuse it too.
     */
    public static final LocalDate TOMORROW = LocalDate.now(ZoneId.of("Europe/Stockholm")).plusDays(1);

    /**
     * Only name and id vary between points. A stop's id travels in requests as "|id|0", which URL
     * encoding turns into "%7Cid%7C0"; for example, 80000 becomes "%7C80000%7C0".
     */
    public static Point stop(String name, String id) {
        Point p = new Point();
        p.name = name;
        p.id = id;
        p.type = Point.STOP_AREA;
        p.x = "6167946";
        p.y = "1323245";
        return p;
    }

    /** Taps a place field and answers the place search it opens with the given point. */
    public static void choose(Activity form, int field, Point point) {
        form.findViewById(field).performClick();
        Intent search = shadowOf(form).getNextStartedActivity();
        assertEquals(RefinedSearch.class.getName(), search.getComponent().getClassName());
        shadowOf(form).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("STOP_POINT", point));
    }

    /**
     * Depth-first and pre-order. It returns the root itself if it matches, otherwise the first
     * match among the children in index order, and null if the tree has no such view.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Rows without a view of the given id are skipped, such as headers or separators. The result
     * can therefore be shorter than the adapter count; 8 arrivals are expected from lists that
     * only need more than two rows.
     */
    static List<String> rows(ListView list, int id) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(id);
            if (text != null) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }

    @Test
    public void aJourneyIsPlannedToArriveAtAChosenTimeWithTheChosenOptions() {
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        choose(form, R.id.travelplan_stopfieldfrom, stop("Malmö C", "80000"));
        choose(form, R.id.travelplan_stopfieldto, stop("Lund C", "81216"));

        // The date and time dialog is shown through the main looper, so the looper is idled before
        // the latest dialog is read.
        form.findViewById(R.id.travelplan_timefield).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = picker.getWindow().getDecorView();
        // DatePicker months count from zero, so March, for example, is passed as 2.
        find(content, DatePicker.class).updateDate(TOMORROW.getYear(), TOMORROW.getMonthValue() - 1, TOMORROW.getDayOfMonth());
        TimePicker time = find(content, TimePicker.class);
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows LocalDate's ISO date, then the time as hh:mm.
        assertEquals(TOMORROW + " 09:30",
                ((TextView) form.findViewById(R.id.travelplan_timefield_description)).getText().toString());
        // Choosing to arrive by the time is sent as selDirection=1.
        form.findViewById(R.id.travelplan_travel_arrivalsearch_radiobutton).performClick();

        form.findViewById(R.id.options).performClick();
        Intent options = shadowOf(form).getNextStartedActivity();
        assertEquals(TravelOptionsActivity.class.getName(), options.getComponent().getClassName());
        // The options come back as result extras. Traffic means 12 is sent as transportMode=12,
        // and speed and priority as selWalkSpeed and selPriority.
        shadowOf(form).receiveResult(options, Activity.RESULT_OK, new Intent().putExtra("option_traffic_means", 12)
                .putExtra("option_walking_speed", 1).putExtra("option_priority", 1)
                .putExtra("option_transport_modes_checked", 2).putExtra("option_transport_modes_count", 5));
        shadowOf(form).clickMenuItem(R.id.menu_search);

        Intent search = shadowOf(form).getNextStartedActivity();
        Server.start();
        TravelAlternatives alternatives = Robolectric.buildActivity(TravelAlternatives.class, search).setup().get();
        ListView list = (ListView) alternatives.findViewById(R.id.travel_alternatives_listview);
        // The alternatives load from the server, so the rows are read only after more than two
        // exist.
        Server.until(() -> list.getAdapter().getCount() > 2);
        String request = Server.requests("/resultspage.asp").get(0);
        // 09:30 is sent as inpTime=0930, and the date in the six-digit yyMMdd form.
        for (String part : new String[] {"selDirection=1", "inpTime=0930",
                "inpDate=" + TOMORROW.format(DateTimeFormatter.ofPattern("yyMMdd")), "selWalkSpeed=1", "selPriority=1",
                "transportMode=12", "selpointfr=%7C80000%7C0", "selpointto=%7C81216%7C0"}) {
            assertTrue(request, request.contains(part));
        }
        List<String> arrivals = rows(list, R.id.travel_alternatives_row_place_ank);
        assertEquals(8, arrivals.size());
        for (String arrival : arrivals) {
            // Zero-padded "HH:mm" strings have a fixed width, so comparing them as text orders
            // them by time.
            assertTrue(arrival, arrival.compareTo("09:30") <= 0);
        }
    }

    @Test
    public void theAlternativesPageEarlierAndLater() {
        Server.start();
        Intent search = new Intent().putExtra("from_name", "Malmö C").putExtra("to_name", "Lund C")
                .putExtra("selpointfr", "|80000|0").putExtra("selpointto", "|81216|0").putExtra("selDirection", 0)
                .putExtra("inpDate", TOMORROW.format(DateTimeFormatter.ofPattern("yyMMdd"))).putExtra("inpTime", "0800");
        TravelAlternatives screen = Robolectric.buildActivity(TravelAlternatives.class, search).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.travel_alternatives_listview);
        Server.until(() -> list.getAdapter().getCount() > 2);
        List<String> first = rows(list, R.id.travel_alternatives_row_place_avg);
        assertEquals(8, first.size());
        // A departure search must list no journey leaving before the chosen 08:00.
        assertTrue(first.toString(), first.get(0).compareTo("08:00") >= 0);

        // "Later" adds 8 rows after the first 8, making 16. "Earlier" adds 8 before them, making
        // 24.
        screen.findViewById(R.id.later_travels).performClick();
        Server.until(() -> rows(list, R.id.travel_alternatives_row_place_avg).size() == 16);
        screen.findViewById(R.id.earlier_travels).performClick();
        Server.until(() -> rows(list, R.id.travel_alternatives_row_place_avg).size() == 24);

        List<String> all = rows(list, R.id.travel_alternatives_row_place_avg);
        // Only if the earlier rows were inserted in front and the later ones appended behind do
        // the first page's rows sit at positions 8 to 15.
        assertEquals(first, all.subList(8, 16));
        assertTrue(all.toString(), all.get(7).compareTo(first.get(0)) < 0 && all.get(16).compareTo(first.get(7)) > 0);
        List<String> requests = Server.requests("/resultspage.asp");
        // Requests in order: 0 is the first search, 1 asks for the next journeys, 2 for the
        // previous ones.
        assertTrue(requests.get(1), requests.get(1).contains("cmdaction=next"));
        assertTrue(requests.get(2), requests.get(2).contains("cmdaction=previous"));
    }

    @Test
    public void alternativesLeftWhileLoadingAreLoadedOnReturn() {
        Server.start();
        Intent search = new Intent().putExtra("from_name", "Malmö C").putExtra("to_name", "Lund C")
                .putExtra("selpointfr", "|80000|0").putExtra("selpointto", "|81216|0").putExtra("selDirection", 0)
                .putExtra("inpDate", TOMORROW.format(DateTimeFormatter.ofPattern("yyMMdd"))).putExtra("inpTime", "0800");
        ActivityController<TravelAlternatives> screen = Robolectric.buildActivity(TravelAlternatives.class, search).setup();
        // The screen is paused and resumed while its first search may still be loading, and the
        // rows must still appear after resuming.
        screen.pause().resume();
        ListView list = (ListView) screen.get().findViewById(R.id.travel_alternatives_listview);
        Server.until(() -> list.getAdapter().getCount() > 2);
    }

    @Test
    public void aSearchNeedsTwoDifferentPlaces() {
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        choose(form, R.id.travelplan_stopfieldfrom, stop("Lund C", "81216"));
        shadowOf(form).clickMenuItem(R.id.menu_search);
        // With only the from place set, no search starts.
        assertNull(searchStarted(form));

        choose(form, R.id.travelplan_stopfieldto, stop("Lund C", "81216"));
        shadowOf(form).clickMenuItem(R.id.menu_search);
        assertNull(searchStarted(form));
        // Two identical places start no search either, and they raise the error_same_from_to
        // message.
        assertEquals(form.getString(R.string.error_same_from_to), Server.dialogMessage());
    }

    /**
     * Drains the queue of started activities until it finds an alternatives screen and discards
     * any other intent it passes. It returns null once the queue is empty.
     */
    public static Intent searchStarted(Activity form) {
        Intent started;
        while ((started = shadowOf(form).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().equals(TravelAlternatives.class.getName())) {
                return started;
            }
        }
        return null;
    }
}
