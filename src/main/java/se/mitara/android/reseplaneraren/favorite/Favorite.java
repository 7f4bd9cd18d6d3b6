package se.mitara.android.reseplaneraren.favorite;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * A favorite journey in the old stored format: a from point and a to point. Two favorites with
 * equal points are equal, so an entry read again from the file can be removed.
 */
public class Favorite implements Serializable {

    public Point fromPoint;
    public Point toPoint;

    public Favorite(Point fromPoint, Point toPoint) {
        this.fromPoint = fromPoint;
        this.toPoint = toPoint;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Favorite)) {
            return false;
        }
        Favorite favorite = (Favorite) other;
        return fromPoint.equals(favorite.fromPoint) && toPoint.equals(favorite.toPoint);
    }

}
