/*
 * Drives the dashboard in Robolectric by tapping one entry per test and checking where it leads.
 * tap builds a new MainActivity, clicks the entry and returns the intent the click started. open
 * checks that intent's target class and brings that screen up, so the test can inspect its views.
 * The tickets entry is checked only as an intent, because its target class lies outside this
 * package. The traffic page's expected URL depends on AppConfig's language, and the last test
 * starts the dashboard with a message extra.
 */
package se.mitara.android.reseplaneraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.mitara.android.reseplaneraren.stops.StopsActivity;
import se.mitara.android.reseplaneraren.timetables.TimetablesActivity;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each call builds its own dashboard, so taps never share state. If the click started nothing,
     * getNextStartedActivity returns null, and open then fails with a NullPointerException rather
     * than an assertion.
     */
    private Intent tap(int entry) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(entry).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The class name is asserted before the screen is built, so a tap that leads to the wrong
     * screen fails here with both names shown, not later on a missing view.
     */
    private <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void theTravelPlannerEntryOpensTheJourneyForm() {
        TravelplanActivity screen = open(tap(R.id.main_travelplan_text), TravelplanActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.travelplan_stopfieldto).getVisibility());
        assertNotNull(screen.findViewById(R.id.travelplan_stopfieldfrom));
    }

    @Test
    public void theStopsEntryOpensTheStopFormWithoutADestination() {
        StopsActivity screen = open(tap(R.id.main_stops_text), StopsActivity.class);
        // The stop form reuses the journey form's field ids: the from field is visible and the to
        // field is GONE, which is how "without a destination" is checked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.travelplan_stopfieldfrom).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.travelplan_stopfieldto).getVisibility());
    }

    @Test
    public void theTimetablesEntryOpensTheSavedTimetables() {
        TimetablesActivity screen = open(tap(R.id.main_timetables_text), TimetablesActivity.class);
        assertNotNull(screen.findViewById(android.R.id.list));
    }

    @Test
    public void theTicketsEntryAsksTheTicketModuleForItsArchiveInTheAppLanguage() {
        Intent intent = tap(R.id.main_tickets_text);
        assertEquals("se.cytatia.bim.RegisterActivity", intent.getComponent().getClassName());
        assertEquals("se.cytatia.bim.ticketarchive.START", intent.getAction());
        assertEquals(AppConfig.getLanguage(), intent.getStringExtra("lang"));
    }

    @Test
    public void theTrafficInformationEntryOpensThePageInTheAppLanguage() {
        WebActivity screen = open(tap(R.id.main_traffic_info_text), WebActivity.class);
        WebView web = (WebView) screen.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // For Swedish the page is loaded directly. Any other language goes through the translation
        // page with source sv and target the app language, so "en" gives a prefix ending in
        // "tl=en&u=". Passing url as the message prints the loaded address on failure.
        if ("sv".equals(AppConfig.getLanguage())) {
            assertTrue(url, url.startsWith("http://www.transit.example/kundservice/trafikinformation/"));
        } else {
            assertTrue(url, url.startsWith("https://translate.google.com/translate?sl=sv&tl=" + AppConfig.getLanguage() + "&u="));
        }
        assertEquals(screen.getString(R.string.traffic_information_title), screen.getTitle().toString());
    }

    @Test
    public void aPushMessageIsShownOnceInADialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("message", "Line 5 is diverted.");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Line 5 is diverted.", message.getText().toString());
        // The extra is expected to be removed from the activity's own intent once the dialog is
        // up, so that intent no longer carries the message.
        assertNull(main.getIntent().getStringExtra("message"));
    }
}
