/*
 * Covers the favourites screen end to end. It adds favourites through the edit mode's form, drags
 * a row by its handle to reorder it, and deletes a row through a confirmation dialog. It also
 * picks a favourite from the journey form for an outward or return search, and stars the
 * alternatives of a search. The helpers chain screens by hand: they read the intent a screen
 * started from its shadow, build the next screen from it, and hand results back with
 * receiveResult. JourneyPlannerTest supplies the stop points, field choice and search capture, and
 * Server answers the alternatives search.
 */
package se.mitara.android.reseplaneraren.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.travelplan.JourneyPlannerTest;
import se.mitara.android.reseplaneraren.travelplan.Server;
import se.mitara.android.reseplaneraren.travelplan.TravelAlternatives;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Runs the work queued on the main looper; it is called after each action whose effect on the
     * UI is posted rather than immediate.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a favourite the way the edit mode's "new" action does. */
    static void addFavorite(ActivityController<FavoritesActivity> favorites, Point from, Point to) {
        favorites.get().findViewById(R.id.menu_search).performClick();
        Intent create = shadowOf(favorites.get()).getNextStartedActivity();
        assertEquals(NewFavoriteActivity.class.getName(), create.getComponent().getClassName());
        favorites.pause();
        Activity form = Robolectric.buildActivity(NewFavoriteActivity.class, create).setup().get();
        JourneyPlannerTest.choose(form, R.id.travelplan_stopfieldfrom, from);
        JourneyPlannerTest.choose(form, R.id.travelplan_stopfieldto, to);
        // The form's search action saves the favourite, and isFinishing confirms the form closed
        // itself.
        shadowOf(form).clickMenuItem(R.id.menu_search);
        assertTrue(form.isFinishing());
        favorites.resume();
        idle();
    }

    /**
     * Reads only the rows currently laid out (getChildCount), not the adapter, so it suits lists
     * short enough to fit on screen.
     */
    static List<String> titles(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return shown;
    }

    /**
     * Down time and event time are both now, and x and y are in the coordinates of the view the
     * event is dispatched to.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void favouritesAreAddedReorderedAndDeleted() {
        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
        FavoritesActivity favorites = controller.get();
        ListView list = (ListView) favorites.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, favorites.findViewById(android.R.id.empty).getVisibility());

        shadowOf(favorites).clickMenuItem(R.id.menu_edit);
        idle();
        addFavorite(controller, JourneyPlannerTest.stop("Malmö C", "80000"), JourneyPlannerTest.stop("Lund C", "81216"));
        addFavorite(controller, JourneyPlannerTest.stop("Ystad station", "85000"), JourneyPlannerTest.stop("Malmö C", "80000"));
        List<String> added = titles(list);
        assertEquals(2, added.size());
        assertTrue(added.get(0), added.get(0).contains("Malmö C") && added.get(0).contains("Lund C"));

        View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        // The handle's centre is given relative to the list. With the handle at window (700, 300),
        // the list at (0, 200) and a 48×48 handle, x is 700−0+24 = 724 and y is 300−200+24 = 124.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        // getTop is already relative to the list, so this is the middle of the second row.
        // Dragging there swaps the two rows.
        float below = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, below);
        touch(list, MotionEvent.ACTION_UP, x, below);
        idle();
        assertEquals(added.get(1), titles(list).get(0));
        assertEquals(added.get(0), titles(list).get(1));
        // The new order is also persisted: Ystad's favourite is now first in the store.
        assertEquals("Ystad station", FavoriteStore.loadFavorites().get(0).getFromPoint().name);

        // The row's refresh view opens a confirmation dialog, and its positive button deletes the
        // row.
        list.getChildAt(0).findViewById(R.id.refresh).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The top row, Ystad→Malmö, is deleted. This leaves the Malmö→Lund row, which was first in
        // the added list, so the store keeps a favourite from Malmö C.
        assertEquals(added.subList(0, 1), titles(list));
        assertEquals(1, FavoriteStore.loadFavorites().size());
        assertEquals("Malmö C", FavoriteStore.loadFavorites().get(0).getFromPoint().name);
    }

    @Test
    public void aFavouritePlansItsJourneyOrItsReturn() {
        Point malmo = JourneyPlannerTest.stop("Malmö C", "80000"), ystad = JourneyPlannerTest.stop("Ystad station", "85000");
        // A null context is passed; the search extras asserted below come from this favourite.
        FavoriteStore.addFavorite(null, new AwesomeFavorite(malmo, ystad, 4, 1, 5, "Pågatåg", 1, 0, 0, 2));
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();

        Intent search = pickFavorite(form, false);
        // Each stop is sent as its id between bars followed by 0, so id 80000 gives "|80000|0".
        assertEquals("|80000|0", search.getStringExtra("selpointfr"));
        assertEquals("|85000|0", search.getStringExtra("selpointto"));
        assertEquals("4", search.getStringExtra("transportMode"));
        assertEquals("Pågatåg", search.getStringExtra("transport_mode_description"));
        assertEquals(1, search.getIntExtra("option_priority", -1));
        assertEquals(2, search.getIntExtra("option_walking_speed", -1));
        assertEquals("Ystad station",
                ((TextView) form.findViewById(R.id.travelplan_stopfieldto)).getText().toString());

        // The return search swaps the ends: Ystad's id becomes the from point and Malmö C the
        // destination name.
        search = pickFavorite(form, true);
        assertEquals("|85000|0", search.getStringExtra("selpointfr"));
        assertEquals("Malmö C", search.getStringExtra("to_name"));
    }

    /** Opens the favourites from the form and taps the first one, or its return arrow. */
    static Intent pickFavorite(Activity form, boolean returnJourney) {
        form.findViewById(R.id.favorites_button).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, pick).setup().get();
        ListView list = (ListView) favorites.findViewById(android.R.id.list);
        idle();
        if (returnJourney) {
            list.getChildAt(0).findViewById(R.id.retur).performClick();
        } else {
            list.performItemClick(list.getChildAt(0), 0, 0);
        }
        shadowOf(form).receiveResult(pick, shadowOf(favorites).getResultCode(), shadowOf(favorites).getResultIntent());
        return JourneyPlannerTest.searchStarted(form);
    }

    @Test
    public void theAlternativesOfASearchAreStarredAsAFavourite() {
        // The date is tomorrow formatted as yyMMdd, with time 0800; the stop ids match the Malmö C
        // and Lund C fixtures.
        Server.start();
        Intent search = new Intent().putExtra("from_name", "Malmö C").putExtra("to_name", "Lund C")
                .putExtra("selpointfr", "|80000|0").putExtra("selpointto", "|81216|0").putExtra("transportMode", "4")
                .putExtra("inpDate", JourneyPlannerTest.TOMORROW.format(DateTimeFormatter.ofPattern("yyMMdd")))
                .putExtra("inpTime", "0800");
        TravelAlternatives alternatives = Robolectric.buildActivity(TravelAlternatives.class, search).setup().get();
        ListView list = (ListView) alternatives.findViewById(R.id.travel_alternatives_listview);
        // The star is pressed only after more than two alternatives have arrived from Server.
        Server.until(() -> list.getAdapter().getCount() > 2);
        Menu menu = shadowOf(alternatives).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_favorite, 0);
        idle();
        assertEquals(1, FavoriteStore.loadFavorites().size());
        AwesomeFavorite starred = FavoriteStore.loadFavorites().get(0);
        assertEquals("Lund C", starred.getToPoint().name);
        assertEquals(4, starred.getTrafficSum());
        // Starring checks the menu item, and pressing it a second time removes the favourite
        // again.
        assertTrue(menu.findItem(R.id.menu_favorite).isChecked());

        menu.performIdentifierAction(R.id.menu_favorite, 0);
        assertTrue(FavoriteStore.loadFavorites().isEmpty());
    }
}
