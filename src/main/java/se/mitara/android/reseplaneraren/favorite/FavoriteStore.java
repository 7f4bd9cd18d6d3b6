/*
 * Keeps the favorites list as one Gson JSON string under the key "favorites" in the "favorites"
 * shared preferences. Every operation loads the full list, changes it and writes the whole list
 * back with a synchronous commit. Loading also migrates data in two ways. Entries still held by
 * FavoriteStorage are removed there, turned into AwesomeFavorites with zero settings, appended and
 * saved. A string Gson cannot read is parsed by hand from a keyed JSON layout.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class FavoriteStore {
  /**
   * isFavorite loads the list a second time for the duplicate check. Equality is
   * AwesomeFavorite.equals: the same endpoints and traffic sum.
   */
  public static void addFavorite(Context ctx, AwesomeFavorite fav) {
    ArrayList<AwesomeFavorite> favorites = loadFavorites();
    if (!isFavorite(ctx, fav)) {
      favorites.add(fav);
      saveFavorites(favorites);
    }
  }

  public static boolean isFavorite(Context ctx,
                                   AwesomeFavorite favorite) {

    return loadFavorites().contains(favorite);
  }

  public static ArrayList<AwesomeFavorite> loadFavorites() {
    ArrayList<Favorite> oldFavorites = FavoriteStorage
        .loadFavorites(ReseplanerarenApplication.getAppContext());
    ArrayList<AwesomeFavorite> oldAwesomeFavorites = new ArrayList<>();

    if (!oldFavorites.isEmpty()) {
      for (Favorite oldFavorite : oldFavorites) {
        // Each old entry is removed from FavoriteStorage as it is converted, so a later load no
        // longer finds it there.
        FavoriteStorage.removeFavorite(ReseplanerarenApplication.getAppContext(),
            oldFavorite);

        oldAwesomeFavorites.add(new AwesomeFavorite(oldFavorite.fromPoint,
            oldFavorite.toPoint, 0, 0, 0, ""));
      }
    }

    Gson g = new Gson();
    String strL = ReseplanerarenApplication.getAppContext()
        .getSharedPreferences("favorites", Context.MODE_PRIVATE)
        .getString("favorites", "");
    Log.d("json", strL);
    ArrayList<AwesomeFavorite> favorites = new ArrayList<>();
    try {
      ArrayList<AwesomeFavorite> fav =
          g.fromJson(strL, new TypeToken<ArrayList<AwesomeFavorite>>() {}.getType());

      // fromJson can return null; in that case favorites stays the empty list.
      if (fav != null) {
        favorites = fav;
      }
      Log.d("json", "json: " + fav);
    } catch (Exception e) {
      e.printStackTrace();
      // Fall back to parsing the older stored format by hand
      try {
        // In this layout each entry's "a" and "b" objects become the from and to points. Their
        // "g", "h" and "i" fill id, name and type, and the optional "j" and "k" fill x and y. The
        // entry's "c", "d" and "e" become the traffic sum, the checked count and the total.
        JSONArray array = new JSONArray(strL);
        Log.d("json", "array: " + array);
        ArrayList<AwesomeFavorite> favoriteList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
          JSONObject object = array.getJSONObject(i);
          Log.d("json", "object " + i + ": " + object);

          JSONObject from = object.getJSONObject("a");
          Log.d("json", "from: " + from);
          JSONObject to = object.getJSONObject("b");
          Log.d("json", "to: " + to);

          Point fromPoint = new Point();
          fromPoint.id = from.getString("g");
          fromPoint.name = from.getString("h");
          fromPoint.type = from.getString("i");

          if (from.has("j")) {
            fromPoint.x = from.getString("j");
          }

          if (from.has("k")) {
            fromPoint.y = from.getString("k");
          }

          Log.d("json", "from id: " + fromPoint.id);
          Point toPoint = new Point();
          toPoint.id = to.getString("g");
          toPoint.name = to.getString("h");
          toPoint.type = to.getString("i");

          if (to.has("j")) {
            toPoint.x = to.getString("j");
          }

          if (to.has("k")) {
            toPoint.y = to.getString("k");
          }

          Log.d("json", "to id: " + toPoint.id);
          // The subtitle is null, which getSubtitle shows as the default text; the other settings
          // stay 0.
          AwesomeFavorite fav = new AwesomeFavorite(fromPoint, toPoint,
              object.getInt("c"), object.getInt("d"), object.getInt("e"), null);

          favoriteList.add(fav);
        }
        Log.d("json", "favorites: " + favoriteList);
        // Replaces the result only if every entry parsed; any failure leaves favorites as the
        // empty list.
        favorites = favoriteList;
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }

    // Migrated entries go after the stored ones, and the merged list is saved at once so they live
    // on in this store.
    if (!oldAwesomeFavorites.isEmpty()) {
      favorites.addAll(oldAwesomeFavorites);
      saveFavorites(favorites);
    }
    return favorites;
  }

  /**
   * from and to index the freshly loaded list, and to applies after the removal. For example,
   * moving 0 to 2 in [A,B,C] gives [B,C,A]. An index out of range throws
   * IndexOutOfBoundsException.
   */
  public static void moveFavorite(int from, int to) {
    ArrayList<AwesomeFavorite> favorites = loadFavorites();
    AwesomeFavorite fav = favorites.get(from);
    favorites.remove(from);
    favorites.add(to, fav);
    saveFavorites(favorites);
  }

  private static void saveFavorites(
      ArrayList<AwesomeFavorite> favorites) {
    Gson g = new Gson();
    SharedPreferences.Editor e = ReseplanerarenApplication
        .getAppContext()
        .getSharedPreferences("favorites",
            Context.MODE_PRIVATE).edit();
    // commit writes synchronously, so a load straight afterwards sees the new list.
    e.putString("favorites", g.toJson(favorites));
    e.commit();
  }

  public static boolean removeFavorite(Context context,
                                       AwesomeFavorite favorite) {
    ArrayList<AwesomeFavorite> favorites = FavoriteStore.loadFavorites();
    // ArrayList.remove(Object) drops only the first equal entry, and the list is saved even when
    // nothing matched.
    boolean wasRemoved = favorites.remove(favorite);
    FavoriteStore.saveFavorites(favorites);
    return wasRemoved;
  }
}
