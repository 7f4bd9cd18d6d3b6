/*
 * Runs a journey-planning screen. The user picks from and to points through the stop search screen
 * or a favorite, a time through the date-time picker, and departure or arrival mode and travel
 * options. startSearch then packs all of these into extras for TravelAlternatives. Points are kept
 * in the "pref" shared preferences and reloaded once the view is built. When a current-location
 * point has no coordinates, the search pauses and asks the fused location provider for a fix, and
 * onLocationChanged re-runs startSearch with lastLocation set. The Google API client is built in
 * onCreateView, connected in onStart and disconnected in onStop, and requestLocation relies on
 * that order.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.DateTimePickerFragment;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.WebActivity;
import se.mitara.android.reseplaneraren.favorite.AwesomeFavorite;
import se.mitara.android.reseplaneraren.favorite.FavoritesActivity;
import se.mitara.android.reseplaneraren.favorite.NewFavoriteFragment;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.HistoryStore;
import se.mitara.android.reseplaneraren.helpers.PointUtils;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.push.PushActivity;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * Travel plan screen: from/to points, travel time, traffic means and position lookup.
 */
public class BaseTravelFragment extends TrafficMeansFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener, DateTimePickerFragment.TimeSelectionListener {

    /**
     * Passed to the stop search as "showglobes" and also returned by excludesCars, so it decides
     * whether the base class leaves cars out.
     */
    protected boolean showGlobes = false;
    protected boolean showPosition = true;
    protected boolean onlyShowStops = false;

    protected EditText fromStopField;
    protected EditText toStopField;
    protected RadioButton departureRadio;
    private RadioButton arrivalRadio;
    protected Button trafficMeansButton;
    protected Button timeButton;
    protected TextView timeDescription;
    protected TextView trafficMeansDescription;
    protected Button subscriptionsButton;
    protected Button favoritesButton;
    protected Button optionsButton;

    /**
     * Shared by requestLocation, stopLocationUpdates and onLocationChanged; requestLocation
     * dismisses any earlier dialog first, so at most one is shown.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled lazily by initPrefs; onCreate calls it so that onCreateView and loadSavedPoints can
     * read it.
     */
    protected SharedPreferences prefs;

    /**
     * Null until restored, picked or taken from a favorite; startSearch does nothing while either
     * point is null.
     */
    protected Point fromPoint;
    protected Point toPoint;

    /**
     * Set only when returning from favorites; startSearch hands it to the search intent once and
     * then clears it.
     */
    private AwesomeFavorite favorite;

    /**
     * Null means "just now": onTimeSelected nulls it for the "justnu" answer and creates it on
     * demand otherwise.
     */
    protected Calendar travelDateTime;
    /**
     * The same pattern formats the label, hands the current time to the picker and parses the
     * picker's answer, so all three stay in step.
     */
    private SimpleDateFormat dateFormat = Utils.createDateFormat("yyyy-MM-dd HH:mm");

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;
    /**
     * Set when a location is asked for before the client has connected; onConnected clears it and
     * retries requestLocation.
     */
    private boolean waitingForLocation;

    /**
     * Option values default to 0; they are overwritten from the options screen or a favorite and
     * forwarded as option_* extras.
     */
    protected int priority = 0;
    protected int changeTime = 0;
    protected int changeStop = 0;
    protected int walkingSpeed = 0;
    protected String transportModeDescription;

    /**
     * Can be called more than once and uses the application context, so savePoints does not depend
     * on onCreate having run.
     */
    private void initPrefs() {
        if (prefs == null) {
            prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        }
    }

    /**
     * Needs travelDateTime to be non-null; its only caller ensures that first.
     */
    private void updateTimeText() {
        timeDescription.setText(dateFormat.format(travelDateTime.getTime()));
    }

    /**
     * Asks for high-accuracy updates every 10 s, never faster than every 5 s. In practice only the
     * first fix is used, because onLocationChanged stops the updates.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * A point is restored only when all five of its keys exist; if any key is missing the point
     * stays null and its field keeps its text. Requires prefs and both text fields, which is why
     * onCreateView calls it last.
     */
    public void loadSavedPoints() {
        if (prefs.contains("fromPointName") && prefs.contains("fromPointId") && prefs.contains("fromPointType") && prefs.contains
            ("fromPointX") && prefs.contains("fromPointY")) {

            fromPoint = new Point();
            fromPoint.name = prefs.getString("fromPointName", "");
            fromPoint.id = prefs.getString("fromPointId", "");
            fromPoint.type = prefs.getString("fromPointType", "");
            fromPoint.x = prefs.getString("fromPointX", "");
            fromPoint.y = prefs.getString("fromPointY", "");

            fromStopField.setText(fromPoint.name);
        }

        if (prefs.contains("toPointName") && prefs.contains("toPointId") && prefs.contains("toPointType") && prefs.contains("toPointX")
            && prefs.contains("toPointY")) {
            toPoint = new Point();
            toPoint.name = prefs.getString("toPointName", "");
            toPoint.id = prefs.getString("toPointId", "");
            toPoint.type = prefs.getString("toPointType", "");
            toPoint.x = prefs.getString("toPointX", "");
            toPoint.y = prefs.getString("toPointY", "");

            toStopField.setText(toPoint.name);
        }
    }

    /**
     * Stores the counts and flags in the base class fields and shows "checked of count". For
     * example, 3 checked of 5 formats R.string.d_of_d with (3, 5), while 0 of 0 clears the label.
     */
    public void setTransportModes(int transportModeCount, int transportModeChecked, int cars,
                                  String transportModeDescription) {
        this.pendingFlags = transportModeCount;
        this.pendingCount = transportModeChecked;
        this.trafficMeansMask = cars;
        this.transportModeDescription = transportModeDescription;

        if (transportModeChecked == 0 && transportModeCount == 0) {
            trafficMeansDescription.setText(null);
        } else {
            trafficMeansDescription.setText(String.format(getString(R.string.d_of_d), transportModeChecked, transportModeCount));
        }
    }

    /**
     * First fills inpTime and inpDate from the current Stockholm time, so 14:05 becomes "1405" and
     * the date uses yyMMdd. If the label reads "just now", it adds justnu=true and keeps those
     * values. Otherwise it overwrites them from travelDateTime. Because the choice rests on the
     * label text, travelDateTime must be set whenever the label shows anything else.
     */
    protected void startSearchActivity(Intent intent) {
        SimpleDateFormat sdftime = Utils.createDateFormat("HHmm");
        SimpleDateFormat sdfdate = Utils.createDateFormat("yyMMdd");

        intent.putExtra("inpTime", sdftime.format(Utils.getStockholmCalendar().getTime()));
        intent.putExtra("inpDate", sdfdate.format(Utils.getStockholmCalendar().getTime()));

        if (getString(R.string.just_now).equals(timeDescription.getText().toString())) {
            intent.putExtra("justnu", true);
            startActivity(intent);
        } else {
            if (!getString(R.string.just_now).equals(timeDescription.getText().toString())) {
                intent.putExtra("inpTime", sdftime.format(travelDateTime.getTime()));
                intent.putExtra("inpDate", sdfdate.format(travelDateTime.getTime()));
            }

            lastLocation = null;
            startActivity(intent);
        }
    }

    /**
     * "justnu" is the picker's answer for the present time. Any other answer is parsed with
     * dateFormat into the existing calendar, or into a new Stockholm calendar. If parsing fails,
     * the calendar keeps its old value, or the current time when it was just created, and the
     * label still refreshes.
     */
    @Override
    public void onTimeSelected(String time) {
        if (time.equals("justnu")) {
            timeDescription.setText(R.string.just_now);
            travelDateTime = null;
        } else {
            try {
                if (travelDateTime == null) {
                    travelDateTime = Utils.getStockholmCalendar();
                }

                travelDateTime.setTime(dateFormat.parse(time));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            updateTimeText();
        }
    }

    /**
     * While options load, the button is disabled so its click cannot call loadTrafficMeans again;
     * on finishing, the label is emptied and the button re-enabled.
     */
    @Override
    protected void setLoading(boolean loading) {
        if (loading) {
            trafficMeansDescription.setText(R.string.loading_travel_options);
            trafficMeansButton.setEnabled(false);
        } else {
            trafficMeansDescription.setText("");
            trafficMeansButton.setEnabled(true);
        }
    }

    /**
     * Maps the selection onto setTransportModes: the number of offered modes becomes the count,
     * selectedCount becomes the checked number, and weightSum becomes trafficMeansMask.
     */
    @Override
    public void onModesSelected(String[] names, int selectedCount, int weightSum, String summary) {
        setTransportModes(names.length, selectedCount, weightSum, summary);
    }

    /**
     * Needs both points, and equal names only show an error dialog. A current-location point
     * without coordinates triggers requestLocation and returns early; onLocationChanged later
     * calls back in with lastLocation filled. The from point is checked first, and the to point is
     * filled only when the from point needs nothing.
     */
    public void startSearch() {
        Intent i = new Intent();

        if (fromPoint != null && toPoint != null) {
            if (fromPoint.name.equals(toPoint.name)) {
                DialogUtils.showTitledMessageWithCode(getActivity(), getString(R.string.observ), getString(R.string
                    .error_same_from_to), 999);
            } else {
                if (PointUtils.isLocation(fromPoint) && (fromPoint.x == null || fromPoint.x.isEmpty()) && (fromPoint.y == null ||
                    fromPoint.y.isEmpty())) {
                    if (lastLocation == null) {
                        requestLocation();
                        return;
                    }

                    // Latitude goes into x and longitude into y, and the type 3 encoding below
                    // sends them as "x:y".
                    fromPoint.x = String.valueOf(lastLocation.getLatitude());
                    fromPoint.y = String.valueOf(lastLocation.getLongitude());
                } else if (PointUtils.isLocation(toPoint) && (toPoint.x == null || toPoint.x.isEmpty()) && (toPoint.y == null ||
                    toPoint.y.isEmpty())) {
                    if (lastLocation == null) {
                        requestLocation();
                        return;
                    }

                    toPoint.x = String.valueOf(lastLocation.getLatitude());
                    toPoint.y = String.valueOf(lastLocation.getLongitude());
                }

                // Save history items unless being a current location
                if (!PointUtils.isLocation(toPoint)) {
                    HistoryStore.addToHistory(getActivity().getApplicationContext(), toPoint);
                }

                if (!PointUtils.isLocation(fromPoint)) {
                    HistoryStore.addToHistory(getActivity().getApplicationContext(), fromPoint);
                }

                i.putExtra("from_name", fromPoint.name);
                i.putExtra("to_name", toPoint.name);

                // Types 0 to 2 are sent by id, such as "|123|1" for id "123" of type 1. Type 3 is
                // sent by coordinates as "|x:y|3". Any other type leaves the extra out.
                int fromType = fromPoint.getPointType();
                if (fromType < 3 && fromType >= 0) {
                    i.putExtra("selpointfr", "|" + fromPoint.id + "|" + fromType);
                } else if (fromType == 3) {
                    i.putExtra("selpointfr", "|" + fromPoint.x + ":" + fromPoint.y + "|" + fromType);
                }

                int toType = toPoint.getPointType();
                if (toType < 3 && toType >= 0) {
                    i.putExtra("selpointto", "|" + toPoint.id + "|" + toType);
                } else if (toType == 3) {
                    i.putExtra("selpointto", "|" + toPoint.x + ":" + toPoint.y + "|" + toType);
                }

                i.setClass(getActivity(), TravelAlternatives.class);
                // selDirection is 0 for a departure search and 1 for an arrival search.
                i.putExtra("selDirection", departureRadio.isChecked() ? 0 : 1);

                // A negative trafficMeansMask leaves the extra out; otherwise it is sent as a decimal
                // string.
                if (trafficMeansMask > -1) {
                    i.putExtra("transportMode", "" + trafficMeansMask);
                }

                i.putExtra("transport_mode_count", pendingFlags);
                i.putExtra("transport_mode_checked", pendingCount);
                i.putExtra("transport_mode_description", transportModeDescription);
                i.putExtra("favorite", favorite);

                // Favorite and fix are both used once: clearing them here makes the next search
                // start fresh and ask for a new position.
                favorite = null;
                lastLocation = null;
                if (PointUtils.isLocation(fromPoint)) {
                    fromPoint.x = fromPoint.y = "";
                }
                if (PointUtils.isLocation(toPoint)) {
                    toPoint.x = toPoint.y = "";
                }

                i.putExtra("option_priority", priority);
                i.putExtra("option_change_stop", changeStop);
                i.putExtra("option_change_time", changeTime);
                i.putExtra("option_walking_speed", walkingSpeed);

                startSearchActivity(i);
            }
        }
    }

    /**
     * Redisplays the counts the base class has just filled and re-enables the button.
     */
    @Override
    public void onTrafficMeansReady() {
        setTransportModes(pendingFlags, pendingCount, trafficMeansMask, transportModeDescription);
        trafficMeansButton.setEnabled(true);
    }

    @Override
    protected void onTrafficMeansFailed() {
        setLoading(false);
    }

    @Override
    protected boolean excludesCars() {
        return showGlobes;
    }

    /**
     * For each non-null point, writes its five keys and echoes its name into the field when the
     * view exists. commit writes synchronously before returning.
     */
    public void savePoints() {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        if (fromPoint != null) {
            editor.putString("fromPointName", fromPoint.name);
            editor.putString("fromPointId", fromPoint.id);
            editor.putString("fromPointType", fromPoint.type);
            editor.putString("fromPointX", fromPoint.x);
            editor.putString("fromPointY", fromPoint.y);

            if (fromStopField != null) {
                fromStopField.setText(fromPoint.name);
            }
        }

        if (toPoint != null) {
            editor.putString("toPointName", toPoint.name);
            editor.putString("toPointId", toPoint.id);
            editor.putString("toPointType", toPoint.type);
            editor.putString("toPointX", toPoint.x);
            editor.putString("toPointY", toPoint.y);

            if (toStopField != null) {
                toStopField.setText(toPoint.name);
            }
        }

        editor.commit();
    }

    /**
     * Swaps both the point objects and the field texts so they stay matched, then persists the new
     * order.
     */
    public void swapPoints() {
        Point swap = fromPoint;
        fromPoint = toPoint;
        toPoint = swap;

        String swapView = fromStopField.getText().toString();
        fromStopField.setText(toStopField.getText());
        toStopField.setText(swapView);

        savePoints();
    }

    /**
     * Registers this fragment for connection and failure callbacks. onCreateView calls it, so a
     * new client and request are made with each view, and onStart connects them.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(getContext())
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();

        createLocationRequest();
    }

    /**
     * When the client is connected, updates start at once; otherwise the wait flag lets
     * onConnected retry. Either way a fresh progress dialog is shown until a fix arrives or
     * updates stop.
     */
    protected void requestLocation() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } else {
            waitingForLocation = true;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.determining_position), true);
    }

    /**
     * Removes the update listener when connected and disconnects otherwise, and always dismisses
     * any progress dialog.
     */
    protected void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } else {
            googleApiClient.disconnect();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Compares exact classes, so only these two classes count; onCreateView uses the answer to
     * choose between the traffic means row and the options button.
     */
    protected boolean isTravelPlanScreen() {
        return getClass().equals(BaseTravelFragment.class) || getClass().equals(NewFavoriteFragment.class);
    }

    protected void removeUrgentMessage() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(getChildFragmentManager().findFragmentById(R.id.urgent_message_fragment));
        transaction.commit();
    }

    /**
     * Only RESULT_OK is handled. STOP_POINT_FROM and STOP_POINT_TO set their point directly.
     * STOP_POINT goes to the from point for request code 0 and to the to point otherwise. The
     * favorites (3) and options (4) branches run only when no STOP_POINT extra is present.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("STOP_POINT_FROM")) {
                fromPoint = (Point) data.getSerializableExtra("STOP_POINT_FROM");

                if (fromStopField != null) {
                    fromStopField.setText(fromPoint.name);
                }

                savePoints();
            }

            if (data.hasExtra("STOP_POINT_TO")) {
                toPoint = (Point) data.getSerializableExtra("STOP_POINT_TO");

                if (toStopField != null) {
                    toStopField.setText(toPoint.name);
                }

                savePoints();
            }

            if (data.hasExtra("STOP_POINT")) {
                // Request code 0 comes from the [From] field
                if (requestCode == 0) {
                    fromPoint = (Point) data.getSerializableExtra("STOP_POINT");

                    if (fromStopField != null) {
                        fromStopField.setText(fromPoint.name);
                    }
                } else {
                    // Update the [To] point
                    toPoint = (Point) data.getSerializableExtra("STOP_POINT");

                    if (toStopField != null) {
                        toStopField.setText(toPoint.name);
                    }
                }

                savePoints();
            } else if (requestCode == 3) { // Returned from favorites!
                transportModeDescription = data.getStringExtra("transport_mode_description");
                // Restores both points and every option from the favorite, persists the points,
                // drops the base class's trafficMeansDialog and runs the search at once, so
                // picking a favorite starts a search.
                favorite = (AwesomeFavorite) data.getSerializableExtra("favorite");
                fromPoint = favorite.getFromPoint();
                toPoint = favorite.getToPoint();

                trafficMeansMask = favorite.getTrafficSum();
                pendingCount = favorite.getChecked();
                pendingFlags = favorite.getTotal();

                changeStop = favorite.getChangeStop();
                changeTime = favorite.getChangeTime();
                walkingSpeed = favorite.getWalkingSpeed();
                priority = favorite.getPriority();

                if (fromStopField != null) {
                    fromStopField.setText(fromPoint.name);
                }

                if (toStopField != null) {
                    toStopField.setText(toPoint.name);
                }

                savePoints();
                trafficMeansDialog = null;
                setTransportModes(pendingFlags, pendingCount, trafficMeansMask, transportModeDescription);
                startSearch();
            } else if (requestCode == 4) { // Returned from options!
                // Each option falls back to 0 when its extra is absent.
                trafficMeansMask = data.getIntExtra("option_traffic_means", 0);
                priority = data.getIntExtra("option_priority", 0);
                changeTime = data.getIntExtra("option_change_time", 0);
                changeStop = data.getIntExtra("option_change_stop", 0);
                walkingSpeed = data.getIntExtra("option_walking_speed", 0);
                pendingCount = data.getIntExtra("option_transport_modes_checked", 0);
                pendingFlags = data.getIntExtra("option_transport_modes_count", 0);
                transportModeDescription = data.getStringExtra("transport_mode_description");

                setTransportModes(pendingFlags, pendingCount, trafficMeansMask, transportModeDescription);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent i;

        switch (v.getId()) {
            case R.id.travelplan_timefield:
                // A null time tells the picker that "just now" is selected.
                String currentTime = travelDateTime != null ? dateFormat.format(travelDateTime.getTime()) : null;

                DateTimePickerFragment dateFrag = DateTimePickerFragment.newInstance(currentTime, this);

                FragmentManager manager = getFragmentManager();
                dateFrag.show(manager, null);
                break;
            case R.id.travelplan_stopfieldfrom:
            case R.id.travelplan_stopfieldto:
                i = new Intent();
                i.setClass(getActivity(), RefinedSearch.class);
                i.putExtra("showglobes", showGlobes);
                i.putExtra("showposition", showPosition);
                i.putExtra("onlyshowstops", onlyShowStops);

                // Both field ids share one case, and the view itself picks request code 0 for the
                // from field or 1 for the to field, which onActivityResult maps back to a point.
                if (v == fromStopField) {
                    startActivityForResult(i, 0);
                } else if (v == toStopField) {
                    startActivityForResult(i, 1);
                }
                break;
            case R.id.subscriptions:
                // OK opens PushActivity. The feedback button builds a web page intent, adding a
                // translation anchor when the app language is not "sv", and starts PushActivity
                // and then the page.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.subscriptions)
                    .setMessage(R.string.subscriptions_beta_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(getActivity(), PushActivity.class));
                        }
                    })
                    .setNegativeButton(R.string.give_feedback, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent i = new Intent(getActivity(), WebActivity.class);
                            if (!AppConfig.getLanguage().equals("sv")) {
                                i.putExtra(WebActivity.EXTRA_URL,
                                    "https://www.transit.example/kundservice/synpunkter-pa-trafikinformation/#googtrans(en)");
                            } else {
                                i.putExtra(WebActivity.EXTRA_URL,
                                    "https://www.transit.example/kundservice/synpunkter-pa-trafikinformation/");
                            }

                            startActivity(new Intent(getActivity(), PushActivity.class));
                            startActivity(i);
                        }
                    })
                    .create();

                alertDialog.show();
                ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case R.id.options:
                // Sends the current option values out; the options screen returns them under the
                // same keys with request code 4.
                i = new Intent();
                i.setClass(getActivity(), TravelOptionsActivity.class);
                i.putExtra("option_traffic_means", trafficMeansMask);
                i.putExtra("option_priority", priority);
                i.putExtra("option_change_time", changeTime);
                i.putExtra("option_change_stop", changeStop);
                i.putExtra("option_walking_speed", walkingSpeed);
                i.putExtra("option_transport_modes_checked", pendingCount);
                i.putExtra("option_transport_modes_count", pendingFlags);
                i.putExtra("transport_mode_description", transportModeDescription);
                startActivityForResult(i, 4);
                break;
            case R.id.favorites_button:
                // Request code 3 makes onActivityResult treat the result as a chosen favorite.
                startActivityForResult(new Intent(getActivity(), FavoritesActivity.class), 3);
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Resumes a location request made before the connection was ready.
        if (waitingForLocation) {
            waitingForLocation = false;
            requestLocation();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Disconnects on failure; the next onStart connects again.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is dropped as well, and the next onStart reconnects it.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPrefs();

        setHasOptionsMenu(true);
        // Retaining the instance keeps points, time and options across configuration changes,
        // while onCreateView rebuilds the views.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.travelplan, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds views, wires listeners and sets visibility. It builds the location client before
        // onStart connects it and restores the saved points last, once both fields exist.
        View rootView = inflater.inflate(R.layout.travelplan, container, false);
        fromStopField = (EditText) rootView.findViewById(R.id.travelplan_stopfieldfrom);
        toStopField = (EditText) rootView.findViewById(R.id.travelplan_stopfieldto);

        timeButton = (Button) rootView.findViewById(R.id.travelplan_timefield);
        timeButton.setOnClickListener(this);

        timeDescription = (TextView) rootView.findViewById(R.id.travelplan_timefield_description);

        arrivalRadio = (RadioButton) rootView.findViewById(R.id.travelplan_travel_arrivalsearch_radiobutton);
        departureRadio = (RadioButton) rootView.findViewById(R.id.travelplan_travel_departuresearch_radiobutton);

        trafficMeansButton = (Button) rootView.findViewById(R.id.travelplan_traficmenasbutton);
        trafficMeansDescription = (TextView) rootView.findViewById(R.id.travelplan_traficmeans_description);

        optionsButton = (Button) rootView.findViewById(R.id.options);
        optionsButton.setOnClickListener(this);

        // Travel plan screens hide the traffic means row and keep the options button; other
        // subclasses do the reverse.
        if (isTravelPlanScreen()) {
            rootView.findViewById(R.id.travelplan_trafficmeans_wrapper).setVisibility(View.GONE);
        } else {
            optionsButton.setVisibility(View.GONE);
        }

        subscriptionsButton = (Button) rootView.findViewById(R.id.subscriptions);
        subscriptionsButton.setOnClickListener(this);
        favoritesButton = (Button) rootView.findViewById(R.id.favorites_button);
        favoritesButton.setOnClickListener(this);

        // Favorites are hidden in test mode, and subscriptions are hidden unless pushEnabled is
        // set.
        if (!AppConfig.testMode) {
            favoritesButton.setVisibility(View.VISIBLE);
        } else {
            favoritesButton.setVisibility(View.GONE);
        }

        if (!AppConfig.pushEnabled) {
            subscriptionsButton.setVisibility(View.GONE);
        }

        // Direction comes from "inDepartureMode" and defaults to departure. Each radio click
        // unchecks the other one by hand and stores the choice.
        boolean departureMode = prefs.getBoolean("inDepartureMode", true);
        departureRadio.setChecked(departureMode);
        arrivalRadio.setChecked(!departureMode);

        arrivalRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                departureRadio.setChecked(false);
                arrivalRadio.setChecked(true);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("inDepartureMode", false);
                editor.commit();
            }
        });

        departureRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrivalRadio.setChecked(false);
                departureRadio.setChecked(true);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("inDepartureMode", true);
                editor.commit();
            }
        });

        trafficMeansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTrafficMeans();
            }
        });

        toStopField.setOnClickListener(this);
        // Without long-press or a visible cursor, the fields act as buttons that open the stop
        // search.
        toStopField.setLongClickable(false);
        toStopField.setCursorVisible(false);

        fromStopField.setOnClickListener(this);
        fromStopField.setLongClickable(false);
        fromStopField.setCursorVisible(false);

        buildGoogleApiClient();

        loadSavedPoints();

        return rootView;
     }

    @Override
    public void onLocationChanged(Location location) {
        // Closes the dialog that requestLocation opened. One non-null fix is stored and the search
        // is resumed, then updates stop and the client disconnects, so each request yields one
        // fix.
        progressDialog.cancel();

        if (location != null) {
            lastLocation = location;
            startSearch();
        }

        stopLocationUpdates();

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_search runs the search and menu_retur swaps from and to; the item is always passed
        // on to super.
        switch (item.getItemId()) {
            case R.id.menu_search:
                startSearch();
                break;
            case R.id.menu_retur:
                swapPoints();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops updates only while connected, so a pending wait for connection survives the pause.
        if (googleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here triggers onConnected, which serves any pending location wait; onStop
        // disconnects again.
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    /**
     * Every activity started for a result here also gets a "requestCode" extra, such as 0 when
     * opened from the from field.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Also pass the request code to the started activity as an extra.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }
}
