/*
 * Exercises FavoriteStore's list of favourites: how duplicates are merged, how the traffic filter
 * counts in matching, reordering, and reading two older stored forms. The stop fixtures come from
 * JourneyPlannerTest.stop and are package-visible. froms reduces the loaded list to the names of
 * the from points, so an order can be compared as one string. loadFavorites takes no context,
 * while add, isFavorite and remove are passed one.
 */
package se.mitara.android.reseplaneraren.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.travelplan.JourneyPlannerTest;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

@RunWith(RobolectricTestRunner.class)
public class FavoriteStoreTest {

    static final Point MALMO = JourneyPlannerTest.stop("Malmö C", "80000");
    static final Point LUND = JourneyPlannerTest.stop("Lund C", "81216");
    static final Point YSTAD = JourneyPlannerTest.stop("Ystad station", "85000");

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static List<String> froms() {
        List<String> names = new ArrayList<>();
        for (AwesomeFavorite f : FavoriteStore.loadFavorites()) {
            names.add(f.getFromPoint().name);
        }
        return names;
    }

    @Test
    public void aFavouriteIsKeptOnceAndAllModesCountAsNoFilter() {
        // The second add differs in traffic sum, the next two numbers and the text. Yet the list
        // still holds one entry, because the sum of all modes counts the same as 0, and these
        // other fields do not make a favourite distinct.
        FavoriteStore.addFavorite(context(), new AwesomeFavorite(MALMO, LUND, 0, 0, 0, null));
        FavoriteStore.addFavorite(context(), new AwesomeFavorite(MALMO, LUND, AppConfig.getAllTrafficModesSum(), 4, 4, "x"));
        assertEquals(1, FavoriteStore.loadFavorites().size());
        assertTrue(FavoriteStore.isFavorite(context(), new AwesomeFavorite(MALMO, LUND, 0, 0, 0, null)));
        // A real filter such as 4 does not match the unfiltered entry, and the reversed direction
        // Lund→Malmö is a different favourite.
        assertFalse(FavoriteStore.isFavorite(context(), new AwesomeFavorite(MALMO, LUND, 4, 1, 4, null)));
        assertFalse(FavoriteStore.isFavorite(context(), new AwesomeFavorite(LUND, MALMO, 0, 0, 0, null)));

        // Removing a favourite that is not stored returns false. Removing with the all-modes sum
        // matches the entry stored with 0 and returns true.
        assertFalse(FavoriteStore.removeFavorite(context(), new AwesomeFavorite(LUND, MALMO, 0, 0, 0, null)));
        assertTrue(FavoriteStore.removeFavorite(context(), new AwesomeFavorite(MALMO, LUND, AppConfig.getAllTrafficModesSum(), 0, 0, null)));
        assertTrue(FavoriteStore.loadFavorites().isEmpty());
    }

    @Test
    public void aMovedFavouriteTakesItsNewPlace() {
        FavoriteStore.addFavorite(context(), new AwesomeFavorite(MALMO, LUND, 0, 0, 0, null));
        FavoriteStore.addFavorite(context(), new AwesomeFavorite(LUND, YSTAD, 0, 0, 0, null));
        FavoriteStore.addFavorite(context(), new AwesomeFavorite(YSTAD, MALMO, 0, 0, 0, null));
        // The entry at index 0 is taken out and put at index 2, so [Malmö, Lund, Ystad] becomes
        // [Lund, Ystad, Malmö]. Moving 2 back to 0 restores the first order.
        FavoriteStore.moveFavorite(0, 2);
        assertEquals("[Lund C, Ystad station, Malmö C]", froms().toString());
        FavoriteStore.moveFavorite(2, 0);
        assertEquals("[Malmö C, Lund C, Ystad station]", froms().toString());
    }

    @Test
    public void favouritesStoredInTheOlderFormsAreReadAndMovedOver() throws Exception {
        // The JSON form is kept in the "favorites" preferences file under the key "favorites", and
        // the serialized list of Favorite goes to the private file of the same name. The JSON
        // entry is expected first, followed by the file's entry.
        context().getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("favorites",
                "[{\"a\":{\"g\":\"80000\",\"h\":\"Malmö C\",\"i\":\"STOP_AREA\",\"j\":\"6167946\",\"k\":\"1323245\"},"
                        + "\"b\":{\"g\":\"81216\",\"h\":\"Lund C\",\"i\":\"STOP_AREA\"},\"c\":4,\"d\":1,\"e\":5}]").commit();
        ArrayList<Favorite> old = new ArrayList<>();
        old.add(new Favorite(YSTAD, MALMO));
        try (ObjectOutputStream out = new ObjectOutputStream(context().openFileOutput("favorites", Context.MODE_PRIVATE))) {
            out.writeObject(old);
        }

        List<AwesomeFavorite> favorites = FavoriteStore.loadFavorites();
        assertEquals(2, favorites.size());
        assertEquals("Lund C", favorites.get(0).getToPoint().name);
        assertEquals(4, favorites.get(0).getTrafficSum());
        assertEquals("Ystad station", favorites.get(1).getFromPoint().name);
        // The old file is emptied, so a second load does not add its entry again.
        assertEquals(2, FavoriteStore.loadFavorites().size());
        assertTrue(FavoriteStorage.loadFavorites(context()).isEmpty());
    }
}
