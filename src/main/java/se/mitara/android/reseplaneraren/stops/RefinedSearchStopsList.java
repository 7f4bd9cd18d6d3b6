/*
 * Shows one of two lists and returns the point the user taps. Request code 1 lists stops near the
 * device, and request code 2 lists favorite places. For nearby stops, onCreate builds the
 * GoogleApiClient and asks for location updates, which are only marked pending because the client
 * is not yet connected. onStart connects, onConnected requests the updates, and the first fix in
 * onLocationChanged starts a background nearest-station query, then stops updates and disconnects.
 * A point chosen in the map child is passed straight back to the caller as well.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.EmptyView;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.FavoriteStore;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopArea;
import se.mitara.android.reseplaneraren.stops.xml.NearestStopResponse;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class RefinedSearchStopsList extends LoadingActivity implements AdapterView.OnItemClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * The point sent back by finish(), set by a row tap or by the map child.
     */
    private Point selectedPoint;
    private EmptyView emptyView;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;
    private boolean onlyShowStops;
    private ListView listView;
    private int requestCode;
    private StopsAdapter adapter;
    private boolean showGlobes;
    /**
     * Set when updates are requested before the client is connected; onConnected clears it and
     * requests them again.
     */
    private boolean pendingLocation;

    /**
     * An inner class so that showPointOnMap can start the map activity from the outer activity.
     * getItemId always returns 0.
     */
    public class StopsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        ArrayList<Point> points = new ArrayList<Point>();
        Context context;
        boolean showGlobes;

        public StopsAdapter(final Context context, final boolean showGlobes) {
            this.context = context;
            this.showGlobes = showGlobes;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public ArrayList<Point> getPoints() {
            return points;
        }

        public Point getPoint(final int position) {
            return points.get(position);
        }

        /**
         * Each call notifies the list, so filling it in a loop redraws once per added point.
         */
        public void addPoint(final Point point) {
            points.add(point);
            notifyDataSetChanged();
        }

        protected void showPointOnMap(final Point point) {
            final Intent data = new Intent(RefinedSearchStopsList.this, Stopmap.class);
            ArrayList<Point> list = new ArrayList<Point>();
            list.add(point);
            data.putExtra("points", list);
            startActivityForResult(data, 0);
        }

        @Override
        public int getCount() {
            return points.size();
        }

        @Override
        public Object getItem(final int position) {
            return getPoint(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Rows are recycled through convertView. A NearestStopArea also shows its distance, so
            // a distance of 250 reads "250 m".
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.refined_stop_adapter_grouprow, parent, false);
            }

            final Point point = getPoint(position);

            final TextView title = (TextView) convertView.findViewById(R.id.kalle);
            final TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);

            if (point instanceof NearestStopArea) {
                title.setText(point.name);
                subtitle.setText(((NearestStopArea) point).distance + " m");
                subtitle.setVisibility(View.VISIBLE);
            } else {
                title.setText(point.name);
            }

            final ImageView globe = (ImageView) convertView.findViewById(R.id.glob);
            // The tag carries the point into the click listener, so a recycled row opens the point
            // it currently shows.
            globe.setTag(point);
            globe.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(final View v) {
                                             Point tag = (Point) v.getTag();
                                             showPointOnMap(tag);
                                         }
                                     }
            );
            // Uses the adapter's own copy of showGlobes, taken at construction. The values
            // onCreate later assigns to the activity field only affect the menu.
            if (!showGlobes)
                globe.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Each favorite adds its from-point and its to-point, skipping any already listed by
     * List.contains. Two favorites that share a from-point therefore add it only once. When only
     * stops are wanted, only points with point type 0 are added.
     */
    private void addFavorites() {
        for (AwesomeFavorite fav : FavoriteStore.loadFavorites()) {

            if (!adapter.getPoints().contains(fav.getFromPoint())) {
                if (onlyShowStops) {
                    if (fav.getFromPoint().getPointType() == 0) {
                        adapter.addPoint(fav.getFromPoint());
                    }
                } else {
                    adapter.addPoint(fav.getFromPoint());
                }
            }

            if (!adapter.getPoints().contains(fav.getToPoint())) {
                if (onlyShowStops) {
                    if (fav.getToPoint().getPointType() == 0) {
                        adapter.addPoint(fav.getToPoint());
                    }
                } else {
                    adapter.addPoint(fav.getToPoint());
                }
            }
        }
    }

    /**
     * The fused provider is asked for high accuracy every 10 s, and for no more than one fix every
     * 5 s.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Queries the nearest stations off the main thread. Without a fix it builds a response with
     * error code "2" and a message, so the user gets an error dialog instead of a request. A
     * positive error code shows that error, a null response shows a network error, and otherwise
     * every stop area is appended.
     */
    public void ensureLoadingView() {
        new AsyncTask<Void, Void, NearestStopResponse>() {

            @Override
            protected NearestStopResponse doInBackground(Void... voids) {
                NearestStopResponse response;
                if (lastLocation != null) {
                    Double latitude = lastLocation.getLatitude();
                    Double longitude = lastLocation.getLongitude();
                    // Latitude is sent as x and longitude as y.
                    response = Utils.fetchStops(AppConfig.baseUrl + "neareststation.asp?x=" + latitude
                            + "&y=" + longitude + AppConfig.urlSuffix);
                } else {
                    response = new NearestStopResponse();
                    response.errorCode = "2";
                    response.errorMessage = getString(R.string.unable_to_determine_position);
                }
                return response;
            }

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected void onPostExecute(NearestStopResponse response) {
                if (response != null) {
                    if (Integer.parseInt(response.errorCode) > 0) {
                        DialogUtils.showErrorMessage(RefinedSearchStopsList.this, response.errorMessage,
                                Integer.parseInt(response.errorCode));
                    } else {
                        for (NearestStopArea area : response.areas) {
                            adapter.addPoint(area);
                        }
                    }
                } else {
                    DialogUtils.showUnknownError(RefinedSearchStopsList.this);
                }
                hideLoading();
            }
        }.execute();
    }

    public void showOnMap() {
        final Intent data = new Intent();
        data.setClass(this, Stopmap.class);
        data.putExtra("points", adapter.getPoints());
        startActivityForResult(data, 0);
    }

    /**
     * Only builds the client; connecting happens in onStart.
     */
    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        createLocationRequest();
    }

    /**
     * Requests updates at once if connected; otherwise it records the wish so that onConnected can
     * repeat this call.
     */
    protected void startLocationUpdates() {
        if (apiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    apiClient, locationRequest, this);
        else
            pendingLocation = true;
    }

    /**
     * Always reports RESULT_OK, which makes RefinedSearch close as well even when nothing was
     * chosen.
     */
    @Override
    public void finish() {
        Intent finishIntent = new Intent();
        if (selectedPoint != null)
            finishIntent.putExtra("STOP_POINT", selectedPoint);
        setResult(RESULT_OK, finishIntent);
        super.finish();
    }

    /**
     * If the client is connected the listener is removed; otherwise the client is disconnected.
     */
    protected void stopLocationUpdates() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    apiClient, this);
        } else {
            apiClient.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Only a returned STOP_POINT closes this screen; a map closed without a choice leaves the
        // list open.
        if (resultCode == RESULT_OK) {

            if (data.hasExtra("STOP_POINT")) {
                selectedPoint = (Point) data.getSerializableExtra("STOP_POINT");
                finish();
            }

        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (pendingLocation) {
            pendingLocation = false;
            startLocationUpdates();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (apiClient != null)
            apiClient.disconnect();
        if (requestCode == 1 && lastLocation == null)
            ensureLoadingView();
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (apiClient != null)
            apiClient.disconnect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stops_list);

        emptyView = (EmptyView) findViewById(android.R.id.empty);

        listView = (ListView) findViewById(android.R.id.list);

        listView.setOnItemClickListener(this);

        listView.setEmptyView(emptyView);

        Intent startIntent = getIntent();

        showGlobes = startIntent.getBooleanExtra("showglobes", false);
        onlyShowStops = startIntent.getBooleanExtra("onlyshowstops", false);
        requestCode = startIntent.getIntExtra("requestCode", 0);

        adapter = new StopsAdapter(this, showGlobes);

        listView.setAdapter(adapter);

        buildApiClient();

        // Case 1 sets showGlobes to true after the adapter was built, so only the menu follows it.
        // The loading indicator shown here is hidden in onPostExecute. Case 2 fills the list from
        // favorites at once and turns the menu off.
        switch (requestCode) {
            case 1:
                setTitle(R.string.my_position);
                emptyView.setText(R.string.unable_to_find_nearby_stops);
                showLoading();
                startLocationUpdates();
                showGlobes = true;
                break;
            case 2:
                setTitle(R.string.favorites);
                if (onlyShowStops) {
                    emptyView.setText(R.string.no_saved_stops);
                } else {
                    emptyView.setText(R.string.no_saved_places);
                }
                addFavorites();
                showGlobes = false;
            default:
                break;
        }

    }

    /**
     * The map menu appears only in nearby-stops mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showGlobes) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.refined_search, menu);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        // This list has no header rows, so pos indexes the adapter directly.
        Point point = adapter.getPoint(pos);

        if (point instanceof NearestStopArea) {
            selectedPoint = point;
            finish();
        } else if (point instanceof Point) {
            selectedPoint = point;
            finish();
        }
    }

    /**
     * One fix is enough: the query starts and updates stop right away. A later reconnect in
     * onStart leaves pendingLocation false, so no new updates are requested.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
            ensureLoadingView();
        }
        stopLocationUpdates();
        if (apiClient != null)
            apiClient.disconnect();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_map:
                // The map opens only in nearby-stops mode and only when there is at least one stop
                // to show.
                if (adapter != null &&
                        adapter.getPoints() != null &&
                        !adapter.isEmpty() && showGlobes)
                    showOnMap();


        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop location updates without disconnecting the ApiClient
        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requestCode == 1 && lastLocation == null)
            startLocationUpdates();
        supportInvalidateOptionsMenu();
    }

    /**
     * The client connects in onStart and disconnects in onStop, so it is connected only while the
     * activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

}
