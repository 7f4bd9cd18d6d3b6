/*
 * Drives the journey form and the stop form under Robolectric. It fills the place fields through
 * JourneyPlannerTest's choose helper and presses the search menu item. It then checks the Intent
 * the form started rather than letting the next screen run. The first test reads the extras
 * TravelAlternatives gets, and the second reads the ones StopsResult gets after the arrival option
 * is picked.
 */
package se.mitara.android.reseplaneraren.travelplan;

import static se.mitara.android.reseplaneraren.travelplan.JourneyPlannerTest.choose;
import static se.mitara.android.reseplaneraren.travelplan.JourneyPlannerTest.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.stops.StopsActivity;
import se.mitara.android.reseplaneraren.stops.StopsResult;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

@RunWith(RobolectricTestRunner.class)
public class SearchFormTest {

    @Test
    public void theJourneyFormSearchesBetweenTheChosenPlacesFromNow() {
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        choose(form, R.id.travelplan_stopfieldfrom, stop("Malmö C", "80000"));
        choose(form, R.id.travelplan_stopfieldto, stop("Lund C", "81216"));
        assertEquals("Lund C", ((TextView) form.findViewById(R.id.travelplan_stopfieldto)).getText().toString());

        shadowOf(form).clickMenuItem(R.id.menu_search);

        Intent search = shadowOf(form).getNextStartedActivity();
        assertEquals(TravelAlternatives.class.getName(), search.getComponent().getClassName());
        // The chosen place goes out as a bar-delimited point string carrying its stop key, while
        // its display name travels separately in from_name.
        assertEquals("|80000|0", search.getStringExtra("selpointfr"));
        assertEquals("|81216|0", search.getStringExtra("selpointto"));
        assertEquals("Malmö C", search.getStringExtra("from_name"));
        // Nothing on the form's date or time was touched, so the search is started with justnu
        // set.
        assertTrue(search.getBooleanExtra("justnu", false));
    }

    @Test
    public void theStopFormAsksForTheArrivalsAtTheChosenStop() {
        Activity form = Robolectric.buildActivity(StopsActivity.class).setup().get();
        choose(form, R.id.travelplan_stopfieldfrom, stop("Malmö C", "80000"));
        // Picking the arrival radio button is what makes selDirection 1 in the intent checked
        // below.
        form.findViewById(R.id.travelplan_travel_arrivalsearch_radiobutton).performClick();

        shadowOf(form).clickMenuItem(R.id.menu_search);

        Intent search = shadowOf(form).getNextStartedActivity();
        assertEquals(StopsResult.class.getName(), search.getComponent().getClassName());
        // Unlike the journey form, the stop form sends the key as an int; if it were put as a
        // string, getIntExtra would return the -1 default and fail.
        assertEquals(80000, search.getIntExtra("selPointFrkey", -1));
        assertEquals(1, search.getIntExtra("selDirection", -1));
        assertEquals("Malmö C", search.getStringExtra("station"));
    }
}
