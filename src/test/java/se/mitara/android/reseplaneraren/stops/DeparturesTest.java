/*
 * Drives the stop search and departure board screens against the local test server. A stop is
 * picked in the search screen by name, from history, by position or on the map, and the choice
 * reaches the stop form by passing each activity's result intent to the screen that started it.
 * The board is then built from the intent the form recorded, and tests read its rows and the
 * request paths the server logged. Checks that depend on a reply wait with until first, and dialog
 * clicks are followed by idling the main looper.
 */
package se.mitara.android.reseplaneraren.stops;

import static se.mitara.android.reseplaneraren.stops.Screens.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.travelplan.Server.until;
import static se.mitara.android.reseplaneraren.stops.Screens.text;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.HistoryStore;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.travelplan.Server;

@RunWith(RobolectricTestRunner.class)
public class DeparturesTest {

    @Before
    public void startServer() {
        // Runs before each test, so the screens' requests reach the server and requests() can read
        // them.
        Server.start();
    }

    /** The stop form's search screen, with a name typed and the first stop found tapped. */
    private Intent chooseByName(Activity form, String name) {
        form.findViewById(R.id.travelplan_stopfieldfrom).performClick();
        Intent opened = shadowOf(form).getNextStartedActivity();
        RefinedSearch search = Robolectric.buildActivity(RefinedSearch.class, opened).setup().get();
        ((EditText) search.findViewById(R.id.stops_detail_searchfield)).setText(name);
        ListView found = (ListView) search.findViewById(R.id.stops_detail_list);
        // Results arrive asynchronously below the list's header rows, so the wait is for one row
        // past the headers. The first stop found is then tapped.
        until(() -> found.getCount() > found.getHeaderViewsCount());
        found.performItemClick(null, found.getHeaderViewsCount(), 0);
        assertTrue(search.isFinishing());
        // Delivering the search's result by hand fills the form's from field. The intent is
        // returned so callers can reuse it.
        shadowOf(form).receiveResult(opened, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        return opened;
    }

    /** The board the stop form opens for its search menu item, once it shows its lines. */
    private StopsResult board(Activity form) {
        shadowOf(form).clickMenuItem(R.id.menu_search);
        Intent intent = shadowOf(form).getNextStartedActivity();
        StopsResult board = Robolectric.buildActivity(StopsResult.class, intent).setup().get();
        ListView list = (ListView) board.findViewById(R.id.stops_result_list);
        // Waits either for a line row besides the footer or for an error dialog when the reply
        // fails.
        until(() -> list.getCount() > 1 || ShadowDialog.getLatestDialog() != null);
        return board;
    }

    private static String rows(StopsResult board) {
        ListView list = (ListView) board.findViewById(R.id.stops_result_list);
        ListAdapter adapter = list.getAdapter();
        StringBuilder out = new StringBuilder();
        // Footer rows, such as the one that loads more, are skipped. Each row's text ends with
        // --\n so rows stay apart in failure messages.
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++)
            out.append(text(adapter.getView(i, null, list))).append("--\n");
        return out.toString();
    }

    private static int lineRows(StopsResult board) {
        ListView list = (ListView) board.findViewById(R.id.stops_result_list);
        return list.getCount() - list.getFooterViewsCount();
    }

    @Test
    public void aStopFoundByNameShowsItsDeparturesThatReloadAndPageOn() {
        Activity form = Robolectric.buildActivity(StopsActivity.class).setup().get();
        chooseByName(form, "Malmö C");
        assertEquals("Malmö C", ((TextView) form.findViewById(R.id.travelplan_stopfieldfrom)).getText().toString());
        // The typed name is sent once, UTF-8 percent-encoded with + for the space: Malmö C becomes
        // Malm%C3%B6+C.
        assertEquals(1, requests("querypage.asp?inppointfr=Malm%C3%B6+C&cust=mitara").size());

        StopsResult board = board(form);
        assertEquals(board.getString(R.string.stops_result_stop_label_string) + " Malmö C",
                ((TextView) board.findViewById(R.id.stops_result_stop_label)).getText().toString());
        String shown = rows(board);
        assertTrue(shown, shown.contains("Stadsbuss 2"));
        assertTrue(shown, shown.contains("Malmö Hyllie") && shown.contains("Pågatåg"));
        assertTrue(shown, shown.contains("Omledning Stadsbuss 2"));
        List<String> asked = requests("stationresults.asp");
        assertEquals(1, asked.size());
        assertTrue(asked.get(0), asked.get(0).startsWith("/stationresults.asp?&cust=mitara&selPointFrkey=80000&inpDate="));
        // Exactly one inpTime parameter: splitting on it gives one piece more than its
        // occurrences, here 2 pieces for 1.
        assertEquals(asked.get(0), 1, asked.get(0).split("&inpTime=").length - 1);

        int firstPage = lineRows(board);
        ListView list = (ListView) board.findViewById(R.id.stops_result_list);
        // The last row is the footer that loads the next page. Its request carries LastStart and
        // ends with cmdaction=next, and the rows must grow.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        until(() -> lineRows(board) > firstPage);
        asked = requests("stationresults.asp");
        assertTrue(asked.get(1), asked.get(1).contains("&LastStart=") && asked.get(1).endsWith("&cmdaction=next"));

        shadowOf(board).clickMenuItem(R.id.menu_reload);
        // Reload sends a third request without LastStart and brings the list back to the first
        // page's row count.
        until(() -> requests("stationresults.asp").size() == 3 && lineRows(board) == firstPage);
        assertFalse(requests("stationresults.asp").get(2).contains("LastStart"));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aStopFromTheLatestSearchesShowsOnlyTheLinesChosenInTheFilter() {
        // Saved to history first, so the search screen lists it among the latest searches before
        // anything is typed.
        Point stop = new Point();
        stop.id = "80000";
        stop.name = "Malmö C";
        stop.type = Point.STOP_AREA;
        stop.x = "6167946";
        stop.y = "1323245";
        HistoryStore.addToHistory(RuntimeEnvironment.getApplication(), stop);
        Activity form = Robolectric.buildActivity(StopsActivity.class).setup().get();
        form.findViewById(R.id.travelplan_stopfieldfrom).performClick();
        Intent opened = shadowOf(form).getNextStartedActivity();
        RefinedSearch search = Robolectric.buildActivity(RefinedSearch.class, opened).setup().get();
        ListView latest = (ListView) search.findViewById(R.id.stops_detail_list);
        // Position 1, after the list header, holds the saved stop.
        assertTrue(text(latest.getAdapter().getView(1, null, latest)).contains("Malmö C"));
        latest.performItemClick(null, 1, 0);
        shadowOf(form).receiveResult(opened, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        StopsResult board = board(form);
        assertTrue(rows(board).contains("Pågatåg"));

        shadowOf(board).clickMenuItem(R.id.menu_lines);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView choices = dialog().getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < choices.getCount(); i++)
            names.add(String.valueOf(choices.getItemAtPosition(i)));
        // The first choice is all lines, ticked by default.
        assertEquals(board.getString(R.string.all_lines), names.get(0));
        assertTrue(names.toString(), names.contains("Stadsbuss 2") && names.contains("Pågatåg"));
        assertTrue(choices.isItemChecked(0));
        // Unticking all lines and ticking only Stadsbuss 2 before OK keeps the bus rows and
        // removes the train rows.
        choices.performItemClick(null, 0, 0);
        choices.performItemClick(null, names.indexOf("Stadsbuss 2"), 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String shown = rows(board);
        assertTrue(shown, shown.contains("Stadsbuss 2"));
        assertFalse(shown, shown.contains("Pågatåg") || shown.contains("Öresundståg"));
    }

    @Test
    public void anArrivalBoardNamesItsStopAfterItsLabel() {
        Activity form = Robolectric.buildActivity(StopsActivity.class).setup().get();
        chooseByName(form, "Helsingborg C");
        ((RadioButton) form.findViewById(R.id.travelplan_travel_arrivalsearch_radiobutton)).setChecked(true);
        StopsResult board = board(form);
        assertEquals("Arrival to Helsingborg C", ((TextView) board.findViewById(R.id.stops_result_stop_label)).getText().toString());
    }

    private StopsResult boardFor(String stopId, String date) {
        // Opens the board straight from extras rather than through the form, then waits for the
        // error dialog these tests expect.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopsResult.class)
                .putExtra("selPointFrkey", Integer.parseInt(stopId)).putExtra("selDirection", 0)
                .putExtra("station", "Malmö C").putExtra("inpDate", date).putExtra("inpTime", "1200");
        StopsResult board = Robolectric.buildActivity(StopsResult.class, intent).setup().get();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return board;
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void errorRepliesShowTheAppsTextForTheirCode() {
        // 12345 is not a known stop, so the app's text for that code is shown.
        StopsResult board = boardFor("12345", new SimpleDateFormat("yyMMdd").format(new Date()));
        assertEquals(board.getString(R.string.incorrect_departure_destination_point_id), message());

        // Forgetting the first dialog makes the next wait match only the second board's.
        ShadowDialog.reset();
        board = boardFor("80000", "991231");
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Stockholm"));
        // 991231 lies outside the period. The message appends the period from a versioninfo
        // request, 30 days before to 180 days after today in Stockholm time.
        String period = " " + today.minusDays(30) + " - " + today.plusDays(180);
        assertEquals(board.getString(R.string.date_of_travel_is_outside_the_database_s_period) + period, message());
        assertEquals(1, requests("versioninfo.asp").size());
        // Accepting the error closes the board.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(board.isFinishing());
    }

    @Test
    public void theNearestStopsToTheDevicePositionAreListedWithTheirDistance() {
        Application app = RuntimeEnvironment.getApplication();
        // The granted permission and a simulated GPS fix at 55.6020, 13.0010 let the search screen
        // ask for the nearest stops.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.6020);
        here.setLongitude(13.0010);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Activity form = Robolectric.buildActivity(StopsActivity.class).setup().get();
        form.findViewById(R.id.travelplan_stopfieldfrom).performClick();
        Intent opened = shadowOf(form).getNextStartedActivity();
        RefinedSearch search = Robolectric.buildActivity(RefinedSearch.class, opened).setup().get();

        search.findViewById(R.id.my_position).performClick();
        Intent nearby = shadowOf(search).getNextStartedActivity();
        assertEquals(RefinedSearchStopsList.class.getName(), nearby.getComponent().getClassName());
        RefinedSearchStopsList list = Robolectric.buildActivity(RefinedSearchStopsList.class, nearby).setup().get();
        ListView stops = (ListView) list.findViewById(android.R.id.list);
        until(() -> stops.getCount() > 0);
        // The coordinates are sent as Java prints the doubles, 55.602 and 13.001, with latitude as
        // x and longitude as y.
        assertEquals(1, requests("neareststation.asp?x=55.602&y=13.001&cust=mitara").size());
        String first = text(stops.getAdapter().getView(0, null, stops));
        // Each row starts with the stop name and ends with its distance in metres.
        assertTrue(first, first.startsWith("Malmö Gustav Adolfs torg\n") && first.endsWith(" m\n"));

        stops.performItemClick(null, 0, 0);
        // Results travel back in two steps: the list's result goes to the search, then the
        // search's result goes to the form.
        shadowOf(search).receiveResult(nearby, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(search.isFinishing());
        shadowOf(form).receiveResult(opened, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("Malmö Gustav Adolfs torg",
                ((TextView) form.findViewById(R.id.travelplan_stopfieldfrom)).getText().toString());
    }

    @Test
    public void theStopsOfASearchAreShownOnTheMapAndTheOneChosenThereGoesToTheForm() {
        Activity form = Robolectric.buildActivity(StopsActivity.class).setup().get();
        form.findViewById(R.id.travelplan_stopfieldfrom).performClick();
        Intent opened = shadowOf(form).getNextStartedActivity();
        RefinedSearch search = Robolectric.buildActivity(RefinedSearch.class, opened).setup().get();
        ((EditText) search.findViewById(R.id.stops_detail_searchfield)).setText("Malmö");
        ListView found = (ListView) search.findViewById(R.id.stops_detail_list);
        until(() -> found.getCount() > found.getHeaderViewsCount());
        // Stops found, not counting header rows; the map must show one marker for each.
        int stops = found.getCount() - found.getHeaderViewsCount();

        shadowOf(search).clickMenuItem(R.id.menu_map);
        Intent shown = shadowOf(search).getNextStartedActivity();
        assertEquals(Stopmap.class.getName(), shown.getComponent().getClassName());
        Stopmap map = Robolectric.buildActivity(Stopmap.class, shown).setup().get();
        // The map is given the search as its caller, as if it had been started for a result.
        shadowOf(map).setCallingActivity(search.getComponentName());
        GoogleMap google = ((MapView) map.findViewById(R.id.map)).getMap();
        assertEquals(stops, google.markers.size());
        Marker triangeln = null;
        for (Marker m : google.markers)
            if (m.getTitle().equals("Malmö Triangeln"))
                triangeln = m;
        // The marker for Malmö Triangeln must lie within 0.0005 degrees of 55.5947, 13.0006.
        assertEquals(55.5947, triangeln.getPosition().latitude, 0.0005);
        assertEquals(13.0006, triangeln.getPosition().longitude, 0.0005);

        // Tapping the info window chooses that stop and finishes the map. Its result then travels
        // back through the search to the form.
        google.infoWindowClickListener.onInfoWindowClick(triangeln);
        assertTrue(map.isFinishing());
        shadowOf(search).receiveResult(shown, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        shadowOf(form).receiveResult(opened, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("Malmö Triangeln", ((TextView) form.findViewById(R.id.travelplan_stopfieldfrom)).getText().toString());
    }
}
