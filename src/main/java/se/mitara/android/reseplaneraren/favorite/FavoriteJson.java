/*
 * Holds one saved journey as a serializable pair of search locations, origin and destination, that
 * can be swapped in place. Two instances are equal when both ends are equal, and toString joins
 * the two locations' type fields.
 */
package se.mitara.android.reseplaneraren.favorite;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.travelplan.location.SearchLocation;

public class FavoriteJson implements Serializable {

    /**
     * The fixed serialVersionUID lets ObjectInputStream keep reading objects written earlier, as
     * long as the fields stay compatible.
     */
    static final long serialVersionUID = 8887067754795354979L;
    SearchLocation fromPoint, toPoint;

    public FavoriteJson(SearchLocation p1, SearchLocation p2) {
        fromPoint = p1;
        toPoint = p2;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FavoriteJson) {
            FavoriteJson favorite = (FavoriteJson) o;
            // A null fromPoint or toPoint on this side throws NullPointerException here.
            return fromPoint.equals(favorite.fromPoint)
                    && toPoint.equals(favorite.toPoint);
        }
        // Any object that is not a FavoriteJson falls back to Object identity comparison.
        return super.equals(o);
    }

    public SearchLocation getFromPoint() {
        return fromPoint;
    }

    public SearchLocation getToPoint() {
        return toPoint;
    }

    public void setFromPoint(SearchLocation fromPoint) {
        this.fromPoint = fromPoint;
    }

    public void setToPoint(SearchLocation toPoint) {
        this.toPoint = toPoint;
    }

    public void swap() {
        SearchLocation tmp = fromPoint;
        fromPoint = toPoint;
        toPoint = tmp;
    }

    @Override
    public String toString() {
        return fromPoint.type + " - " + toPoint.type;
    }
}
