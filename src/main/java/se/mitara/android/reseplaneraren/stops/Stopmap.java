/*
 * Shows stops on a map in one of three modes chosen by the launching intent. With the "nearby"
 * flag it asks for one location fix and fetches the nearest stop areas for it. With a "points"
 * list it places one coloured marker per point. Otherwise it frames Sweden. In nearby mode the
 * Google API client is built in onCreate, connected in onStart and disconnected in onStop; a
 * request made before the client is connected is parked in locationUpdatesPending and issued from
 * onConnected or onResume. The first fix runs findLoadingView, whose AsyncTask replaces stopPoints
 * and adds markers, and updates then stop.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.StopMapActivity;
import geo.Rt90Converter;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopArea;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopResponse;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class Stopmap extends StopMapActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener{

    /**
     * Built only in nearby mode, so it is null in the other modes; every lifecycle method checks
     * for null before using it.
     */
    private GoogleApiClient apiClient;
    private Location lastLocation;
    private LocationRequest locationRequest;
    /**
     * Set when a location request could not be issued, either because the client was not yet
     * connected or because the activity paused before a fix. Cleared just before the request is
     * actually made.
     */
    private boolean locationUpdatesPending;
    /**
     * Turns the x/y strings of points and stop areas into a pair used as latitude (index 0) and
     * longitude (index 1).
     */
    Rt90Converter coordinateConverter;

    /**
     * After the marker loop in onCreate, this holds the position of the last point placed.
     */
    LatLng lastPosition;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a map, no listener is set and none of the three modes runs.
        if (map != null) {
            map.setMyLocationEnabled(true);
            map.setOnInfoWindowClickListener(this);
            map.setOnMapClickListener(this);
            map.setOnMarkerClickListener(this);

            coordinateConverter = new Rt90Converter();
            coordinateConverter.setProjection("rt90_2.5_gon_v");

            final Intent myIntent = getIntent();
            stopPoints = (ArrayList<Point>) myIntent.getSerializableExtra("points");

            if(myIntent != null) {
                Log.i("STOPMAP", "Start handling intent");
                boolean useLocation = myIntent.getBooleanExtra("nearby", false);
                if (useLocation) {
                    // The client is built here but not yet connected, so this call only sets
                    // locationUpdatesPending. onStart then connects, and onConnected issues the
                    // request.
                    buildApiClient();
                    startLocationUpdates();
                } else if (stopPoints == null || stopPoints.isEmpty()) {
                    // newLatLngBounds with padding 0 needs a measured map view, so the camera move
                    // waits for the first global layout. The listener removes itself, so it runs
                    // only once.
                    if (mapView.getViewTreeObserver().isAlive()) {
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (mapView.getViewTreeObserver().isAlive()) {
                                            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(
                                                    this);
                                        }
                                        map.moveCamera(CameraUpdateFactory
                                                .newLatLngBounds(AppConfig.swedenBounds,
                                                        0));
                                    }
                                }
                        );
                    }
                } else {
                    for (Point point : stopPoints) {
                        double[] latLng = coordinateConverter.convert(Double.parseDouble(point.x), Double.parseDouble(point.y));
                        lastPosition = new LatLng(latLng[0], latLng[1]);
                        MarkerOptions markerOpt = new MarkerOptions()
                                .position(lastPosition)
                                .title(point.name)
                                .snippet(point.getTypeDescriptionLabel(this));
                        // The hue follows the point's type label: addresses and places each get
                        // their own hue, and every other type is green.
                        if (point.getTypeDescriptionLabel(this).equals(getString(R.string.address))) {
                            markerOpt = markerOpt.icon(BitmapDescriptorFactory
                                    .defaultMarker(273.0F));
                        } else if (point.getTypeDescriptionLabel(this).equals(getString(R.string.place))) {
                            markerOpt = markerOpt.icon(BitmapDescriptorFactory
                                    .defaultMarker(7.0F));
                        } else {
                            markerOpt = markerOpt.icon(BitmapDescriptorFactory
                                    .defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                        }
                        addMarker(markerOpt);
                    }
                    // Zooming waits until every marker is added so that the bounds cover all of
                    // them; the first marker is then selected.
                    Utils.zoomToMarkersWhenReady(markers, map, mapView);
                    selectMarker(0);
                }
            }

        }
    }

    @Override
    public boolean isPickingStop() {
        if (stopPoints != null) {
            for (Point p : stopPoints) {
                if (!p.type.equals(Point.STOP_AREA)) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Create location request object for acquiring and handling location information
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Intervals are in milliseconds: a fix every 10 s, never faster than every 5 s. Since
        // onLocationChanged stops updates after the first callback, only one fix is normally used.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location starts no search, but updates are still stopped and the client is still
        // disconnected below.
        if (location != null) {
            lastLocation = location;
            findLoadingView();
        }
        // Stopping right after the first callback makes the lookup one-shot.
        stopLocationUpdates();
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    public void findLoadingView(){
        new AsyncTask<Void, Void, NearestStopResponse>() {

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected NearestStopResponse doInBackground(Void... unused) {
                if (lastLocation != null) {
                    // Latitude is sent as x and longitude as y in the nearest-station query.
                    Double lat = lastLocation.getLatitude();
                    Double lng = lastLocation.getLongitude();
                    String queryString = AppConfig.baseUrl +
                            "neareststation.asp?x=" +
                            lat + "&y=" + lng +
                            AppConfig.customerQuery;
                    return Utils.fetchStops(queryString);

                } else {
                    // With no fix, the task builds an error response with code "2" and an empty
                    // areas list. onPostExecute then shows the position message through the normal
                    // error-dialog branch instead of the unknown-error dialog.
                    NearestStopResponse response = new NearestStopResponse();
                    response.errorCode = "2";
                    response.errorMessage = getString(R.string.unable_to_determine_position);
                    response.areas = new ArrayList<>();
                    return response;
                }
            }

            @Override
            protected void onPostExecute(NearestStopResponse r) {
                // The checks run in order: a missing response or missing areas first, then a
                // positive error code, and only then the stop list.
                if (r == null || r.areas == null) {
                    DialogUtils.showUnknownError(Stopmap.this);
                } else {
                    if (Integer.parseInt(r.errorCode) > 0) {
                        DialogUtils.showErrorMessageOptional(Stopmap.this,
                                r.errorMessage,
                                Integer.parseInt(r.errorCode),
                                true);
                    } else {
                        LatLng position;
                        // stopPoints is replaced, so isPickingStop and marker selection now refer
                        // to these stop areas.
                        stopPoints = new ArrayList<>();
                        for (NearestStopArea area : r.areas) {
                            double[] convCoordinates = coordinateConverter.convert(
                                    Double.parseDouble(area.x), Double.parseDouble(area.y));
                            position = new LatLng(convCoordinates[0], convCoordinates[1]);
                            Point point = new Point();
                            point.name = area.name;
                            point.id = area.id;
                            // Every point built here is a STOP_AREA, which makes isPickingStop
                            // return false for this list.
                            point.type = Point.STOP_AREA;
                            point.x = area.x + "";
                            point.y = area.y + "";
                            stopPoints.add(point);
                            addMarker(new MarkerOptions()
                                    .position(position)
                                    .title(area.name)
                                    .snippet(Stopmap.this
                                            .getString(R.string.travel_alternatives_from_name)));
                        }
                        selectMarker(0);
                    }
                }
                // hideLoading runs on every branch, so the loading view from onPreExecute is
                // always dismissed.
                hideLoading();
            }
        }.execute();
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Issues a request that startLocationUpdates or onPause deferred while the client was
        // unconnected or the activity was paused.
        if (locationUpdatesPending) {
            locationUpdatesPending = false;
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension or failure only disconnects; locationUpdatesPending is left as it is, so
        // the next connect from onStart still issues any waiting request.
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * Builds the client object for receiving location callbacks
     */
    protected synchronized void buildApiClient() {
        // The activity itself receives connection, failure and location callbacks.
        // createLocationRequest runs here so that locationRequest exists before any
        // startLocationUpdates call.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    /**
     * Starts location updates if location services are connected
     */
    protected void startLocationUpdates() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                    locationRequest, this);
        } else {
            locationUpdatesPending = true;
        }
    }

    /**
     * Stops location updates
     */
    protected void stopLocationUpdates() {
        // Removal matches the same listener instance, this, that was passed to
        // requestLocationUpdates.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        super.onInfoWindowClick(marker);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (apiClient != null && apiClient.isConnected()) {
            stopLocationUpdates();
            // Without a fix yet, the request is flagged again so it is renewed on resume.
            locationUpdatesPending = lastLocation == null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests are renewed only when onPause flagged them, meaning no fix had arrived before
        // the pause.
        if (apiClient != null && apiClient.isConnected() && locationUpdatesPending) {
            locationUpdatesPending = false;
            startLocationUpdates();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (apiClient != null) {
            // Connecting on every start leads to onConnected, which issues a pending request.
            apiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient != null) {
            // Disconnecting on stop ends location callbacks while the activity is not visible.
            apiClient.disconnect();
        }
    }
}
