/*
 * Tests for the place search screen opened from the journey form. They check that a search starts
 * only from two letters, that the chosen places are offered again, and that "my position" is sent
 * as the device's coordinates. search and openSearch build the search activity from the intent the
 * form's field starts. The result is handed back to the form by hand with receiveResult, because
 * Robolectric does not deliver it between activities built this way.
 */
package se.mitara.android.reseplaneraren.travelplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

    /** The names the place search lists below its header. */
    static List<String> names(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.kalle)).getText().toString());
        }
        return shown;
    }

    static RefinedSearch openSearch(Activity form, int field) {
        form.findViewById(field).performClick();
        return Robolectric.buildActivity(RefinedSearch.class, shadowOf(form).getNextStartedActivity()).setup().get();
    }

    /** Types a name in the place search opened from the form's field and picks the place listed first. */
    static Point search(Activity form, int field, String typed) {
        form.findViewById(field).performClick();
        Intent open = shadowOf(form).getNextStartedActivity();
        RefinedSearch search = Robolectric.buildActivity(RefinedSearch.class, open).setup().get();
        ListView list = (ListView) search.findViewById(R.id.stops_detail_list);
        ((EditText) search.findViewById(R.id.stops_detail_searchfield)).setText(typed);
        Server.until(() -> !names(list).isEmpty() && Server.requests("/querypage.asp").size() > 0);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertTrue(search.isFinishing());
        shadowOf(form).receiveResult(open, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        return (Point) shadowOf(search).getResultIntent().getSerializableExtra("STOP_POINT");
    }

    @Test
    public void placesAreFoundByTwoLettersOrMoreAndChosen() {
        Server.start();
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        form.findViewById(R.id.travelplan_stopfieldto).performClick();
        Intent open = shadowOf(form).getNextStartedActivity();
        RefinedSearch search = Robolectric.buildActivity(RefinedSearch.class, open).setup().get();
        ListView list = (ListView) search.findViewById(R.id.stops_detail_list);
        EditText field = (EditText) search.findViewById(R.id.stops_detail_searchfield);

        // A single letter is too short, so after the wait no query has reached the server.
        field.setText("L");
        Server.until(() -> true);
        assertEquals(0, Server.requests("/querypage.asp").size());
        field.setText("Lund");
        // "Lund" gives three places in the order the server lists them. The query sends the typed
        // text as inppointfr.
        Server.until(() -> names(list).size() == 3);
        assertEquals("[Lund C, Lunds domkyrka, Bangatan 10, Lund]", names(list).toString());
        assertTrue(Server.requests("/querypage.asp").get(0).startsWith("/querypage.asp?inppointfr=Lund&cust=mitara"));
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        shadowOf(form).receiveResult(open, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The chosen place's name fills the "to" field once the result reaches the form.
        assertEquals("Lund C", ((TextView) form.findViewById(R.id.travelplan_stopfieldto)).getText().toString());
    }

    @Test
    public void theChosenPlacesAreOfferedAgainAfterASearch() {
        Server.start();
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        search(form, R.id.travelplan_stopfieldfrom, "Malmö C");
        search(form, R.id.travelplan_stopfieldto, "domkyrka");
        // Running a search is what makes the two chosen places appear at the top of the next place
        // search.
        shadowOf(form).clickMenuItem(R.id.menu_search);

        RefinedSearch next = openSearch(form, R.id.travelplan_stopfieldfrom);
        assertEquals("[Malmö C, Lunds domkyrka]", names((ListView) next.findViewById(R.id.stops_detail_list)).toString());
        // One letter and a space is still too short to search: the chosen places stay offered.
        ((EditText) next.findViewById(R.id.stops_detail_searchfield)).setText("M ");
        assertEquals("[Malmö C, Lunds domkyrka]", names((ListView) next.findViewById(R.id.stops_detail_list)).toString());
    }

    @Test
    public void myPositionIsSentAsTheDevicesCoordinates() {
        // The controller is kept so that the form can later be taken through stop and restart.
        ActivityController<TravelplanActivity> controller = Robolectric.buildActivity(TravelplanActivity.class).setup();
        Activity form = controller.get();
        form.findViewById(R.id.travelplan_stopfieldfrom).performClick();
        Intent open = shadowOf(form).getNextStartedActivity();
        RefinedSearch search = Robolectric.buildActivity(RefinedSearch.class, open).setup().get();
        // "My position" is chosen with no permission granted yet. The field shows the label, and
        // the coordinates are only read when the search starts.
        search.findViewById(R.id.my_position).performClick();
        shadowOf(form).receiveResult(open, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        JourneyPlannerTest.choose(form, R.id.travelplan_stopfieldto, JourneyPlannerTest.stop("Lund C", "81216"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The position is sent as "|latitude:longitude|3" with the values as given.
        assertEquals("|55.6059:13.0016|3", searchFrom(form, 55.6059, 13.0016).getStringExtra("selpointfr"));
        assertEquals("My position", ((TextView) form.findViewById(R.id.travelplan_stopfieldfrom)).getText().toString());
        // Back from the alternatives, the next search asks for the position again.
        controller.pause().stop().restart().start().resume();
        // A new fix sent after the lifecycle round trip must replace the first one, so the
        // coordinates are read at each search and not kept from before.
        assertEquals("|55.7045:13.19|3", searchFrom(form, 55.7045, 13.19).getStringExtra("selpointfr"));
    }

    /** Puts the device at the given position and starts the form's search. */
    static Intent searchFrom(Activity form, double latitude, double longitude) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        shadowOf(form).clickMenuItem(R.id.menu_search);
        Server.until(() -> true);
        return JourneyPlannerTest.searchStarted(form);
    }
}
