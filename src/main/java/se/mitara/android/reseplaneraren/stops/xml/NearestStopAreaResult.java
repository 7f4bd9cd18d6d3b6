/*
 * Holds a NearestStopResponse for the result element; StopsHandler makes one per
 * GetNearestStopAreaResult.
 */
package se.mitara.android.reseplaneraren.stops.xml;

public class NearestStopAreaResult {
    NearestStopResponse nearestStopAreas;
}
