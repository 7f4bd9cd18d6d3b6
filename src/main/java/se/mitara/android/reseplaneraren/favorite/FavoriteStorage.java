/*
 * Reads and writes the favorites list in the app-private file "favorites" using Java object
 * serialization. loadFavorites turns stored FavoriteJson records into Favorite objects built from
 * two Points. If the file already holds Favorite elements, it returns the list unchanged, and on
 * any read failure it returns an empty list. removeFavorite loads the list, removes the entry and
 * writes the whole list back, so each removal rewrites the file.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * Handles keeping favorite searches.
 */
public class FavoriteStorage {

    public static ArrayList<Favorite> loadFavorites(Context context) {
        ArrayList<Favorite> favorites;
        Object fav = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("favorites");
            ObjectInputStream is = new ObjectInputStream(fis);

            fav = is.readObject();

            // A stored object that is not an ArrayList skips this block and ends at the empty-list
            // return.
            if (fav instanceof ArrayList) {
                ArrayList<FavoriteJson> storedFavorites = (ArrayList<FavoriteJson>) fav;
                favorites = new ArrayList<Favorite>();
                // The cast at the head of the loop throws ClassCastException when the elements are
                // Favorite rather than FavoriteJson, which sends control to the catch that returns
                // fav unchanged.
                for (FavoriteJson f : storedFavorites) {

                    // The SearchLocation fields are copied in order: type goes to id, coordinateX
                    // to name, coordinateY to type, reserved1 to x and reserved2 to y. The same
                    // mapping is applied to both ends.
                    Point p1 = new Point();
                    p1.id = f.fromPoint.type;
                    DebugLog.log("id: " + f.fromPoint.type);
                    p1.name = f.fromPoint.coordinateX;
                    DebugLog.log("name: " + f.fromPoint.coordinateX);
                    p1.type = f.fromPoint.coordinateY;
                    DebugLog.log("type: " + f.fromPoint.coordinateY);
                    p1.x = f.fromPoint.reserved1;
                    DebugLog.log("x: " + f.fromPoint.reserved1);
                    p1.y = f.fromPoint.reserved2;
                    DebugLog.log("y: " + f.fromPoint.reserved2);

                    Point p2 = new Point();
                    p2.id = f.toPoint.type;
                    DebugLog.log("id: " + f.toPoint.type);
                    p2.name = f.toPoint.coordinateX;
                    DebugLog.log("name: " + f.toPoint.coordinateX);
                    p2.type = f.toPoint.coordinateY;
                    DebugLog.log("type: " + f.toPoint.coordinateY);
                    p2.x = f.toPoint.reserved1;
                    DebugLog.log("x: " + f.toPoint.reserved1);
                    p2.y = f.toPoint.reserved2;
                    DebugLog.log("y: " + f.toPoint.reserved2);

                    favorites.add(new Favorite(p1, p2));
                }
                return favorites;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            // the file already holds Favorite objects
            try {
                // Returns the raw list read from the file, which holds Favorite objects written by
                // saveFavorites.
                return (ArrayList<Favorite>) fav;
            } catch (ClassCastException e2) {
                e2.printStackTrace();
            }
        } finally {
            // The finally block runs on every path, including the returns inside the try.
            Utils.closeQuietly(fis);
        }
        // Reached when the file is missing or unreadable, or when it holds something other than a
        // list.
        return new ArrayList<Favorite>();
    }

    /**
     * Replaces the whole file contents, and any failure is only printed, so callers are not told
     * when a write fails.
     */
    private static void saveFavorites(Context context,
                                      ArrayList<Favorite> favorites) {
        try {

            FileOutputStream fos = context.openFileOutput("favorites",
                    Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            // Writes Favorite objects, so on the next load the element cast fails and the
            // ClassCastException path returns them. An empty list writes no elements and loads as
            // a new empty list.
            os.writeObject(favorites);
            os.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * ArrayList.remove uses Favorite.equals and removes only the first match, so one duplicate
     * survives each call. The list is saved even when nothing was removed.
     */
    public static boolean removeFavorite(Context context,
                                         Favorite favorite) {
        ArrayList<Favorite> favorites = loadFavorites(context);
        boolean removed = favorites.remove(favorite);
        saveFavorites(context, favorites);
        return removed;
    }

}
