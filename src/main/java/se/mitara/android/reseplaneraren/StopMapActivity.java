/*
 * Hosts the MapView from the stop_map layout, passes each activity lifecycle callback on to it,
 * and keeps the markers that addMarker adds, in order. Marker index i pairs with stopPoints entry
 * i. A tap on an info window looks up the marker's index and, only when the activity was started
 * for a result, returns the matching point and finishes. This means stopPoints must be filled in
 * the same order the markers are added. The map-click and marker-click callbacks here add no
 * behaviour of their own.
 */
package se.mitara.android.reseplaneraren;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * A map screen with markers. When it was started for a result, a tap on a marker's info window
 * returns that marker's point as "STOP_POINT".
 */
public class StopMapActivity extends LoadingActivity implements GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {

    protected GoogleMap map;
    protected View mapView;
    protected ArrayList<Point> stopPoints;
    protected List<Marker> markers = new ArrayList<Marker>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_map);

        // Reads the title under WebActivity's extra key, so callers must start this screen with
        // that key.
        String title = getIntent().getStringExtra(WebActivity.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        mapView = findViewById(R.id.map);
        ((MapView) mapView).onCreate(savedInstanceState);
        map = ((MapView) mapView).getMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MapView) mapView).onResume();
    }

    /**
     * The map is paused before super, just as onResume resumes it after super, so the MapView runs
     * only while the activity is active.
     */
    @Override
    protected void onPause() {
        ((MapView) mapView).onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ((MapView) mapView).onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ((MapView) mapView).onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((MapView) mapView).onSaveInstanceState(outState);
    }

    protected Marker addMarker(MarkerOptions options) {
        Marker marker = map.addMarker(options);
        markers.add(marker);
        return marker;
    }

    protected void selectMarker(int index) {
        // An out-of-range index is ignored; with three markers, index 3 or -1 does nothing.
        if (index >= 0 && index < markers.size()) {
            markers.get(index).showInfoWindow();
        }
    }

    public boolean isPickingStop() {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // indexOf gives -1 for a marker not added through addMarker, and the check below rejects
        // it.
        int index = markers.indexOf(marker);
        // getCallingActivity is null unless the screen was started for a result, so in that case a
        // tap leaves the screen open.
        if (getCallingActivity() != null && stopPoints != null && index >= 0 && index < stopPoints.size()) {
            Intent result = new Intent();
            result.putExtra("STOP_POINT", stopPoints.get(index));
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onMapClick(LatLng point) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map's default marker behaviour run: the camera moves to the
        // marker and its info window opens.
        return false;
    }
}
