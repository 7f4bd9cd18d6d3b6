/*
 * Lets the user pick a place, either by typing a search or by choosing from recent history, the
 * current position or favorites. Each edit of the search field with at least two non-blank
 * characters restarts loader 0, which runs a travel-plan query on a worker thread. The loader's
 * result replaces the history rows in the list. A tap on a row, or a point returned by a child
 * activity (nearby stops, favorites, map), is stored and sent back to the caller through finish().
 * The flag resultsShown records whether the list holds search results or history, and it decides
 * the header visibility, the options menu, long-click removal and what the map item opens.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.LoadingActivity;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.HistoryStore;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.travelplan.xml.PointList;

public class RefinedSearch extends LoadingActivity implements View.OnClickListener, TextWatcher,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks, View.OnTouchListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Loads the PointList for one query on the loader's worker thread. It passes the negation of
     * stopsOnly as the second argument of Utils.queryTravelPlan.
     */
    public static class SearchLoader extends AsyncTaskLoader<PointList> {

        String text;
        boolean stopsOnly;

        public SearchLoader(final Context ctx, final String text, final boolean stopsOnly) {
            super(ctx);
            this.text = text;
            this.stopsOnly = stopsOnly;
        }

        /**
         * Runs the query on the calling thread; loadInBackground only delegates here, so the query
         * itself runs on the loader's thread.
         */
        public PointList load() {
            return Utils.queryTravelPlan(text, !stopsOnly);
        }

        @Override
        public PointList loadInBackground() {
            return load();
        }
    }

    /**
     * True only while the list shows search results; false while it shows history. Only
     * setResultsVisible changes it.
     */
    private boolean resultsShown = false;
    private boolean showPosition = true;
    private boolean showGlobes;
    private boolean onlyShowStops = false;
    private Point fromPoint;
    private Point toPoint;
    protected PointAdapter adapter;
    private ListView stopsList;
    private ViewGroup headerView;
    private Point selectedPoint;
    private EditText searchField;
    String query;

    /**
     * Reached from onLoadFinished, on the main thread, once the search loader completes.
     */
    public void deliverResult(final Loader<PointList> loader, final PointList result) {
        showResults(result);
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Skips edits that arrive before onCreate has built the adapter.
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetInvalidated();
            // The trimmed length decides the branch. For "a " the trimmed query "a" has length 1,
            // so the history is shown again.
            if (searchField.getText().toString().trim().length() >= 2) {
                query = searchField.getText().toString().trim();
                if (query.length() >= 2) {
                    showLoading();
                    setResultsVisible(false);
                    supportInvalidateOptionsMenu();
                    // Destroying loader 0 first throws away any result still pending for an older
                    // query. forceLoad is needed because SearchLoader does not override
                    // onStartLoading, so restartLoader alone would never start the load.
                    getSupportLoaderManager().destroyLoader(0);
                    Bundle args = new Bundle();
                    args.putString("text", query);
                    args.putBoolean("showStopsOnly", onlyShowStops);
                    getSupportLoaderManager().restartLoader(0, args, RefinedSearch.this).forceLoad();
                }
            } else {
                // With fewer than two characters, any running query is dropped and the recent
                // history comes back in place of the results.
                getSupportLoaderManager().destroyLoader(0);
                hideLoading();
                setResultsVisible(false);
                supportInvalidateOptionsMenu();
                refreshAdapter(adapter);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Refills the adapter with recent points from HistoryStore, filtered by onlyShowStops. It is
     * used after a failed, empty or too-short search, and once at startup.
     */
    public void refreshAdapter(PointAdapter adapter) {
        adapter.notifyDataSetChanged();
        adapter.setPoints(HistoryStore.getRecentPoints(getApplicationContext(), onlyShowStops));
    }

    /**
     * Always reports RESULT_OK and adds only the points that are non-null. A plain back press
     * therefore returns OK with an intent that has no extras.
     */
    @Override
    public void finish() {
        Intent finishIntent = new Intent();
        if (fromPoint != null)
            finishIntent.putExtra("STOP_POINT_FROM", fromPoint);
        if (toPoint != null)
            finishIntent.putExtra("STOP_POINT_TO", toPoint);
        if (selectedPoint != null)
            finishIntent.putExtra("STOP_POINT", selectedPoint);
        setResult(RESULT_OK, finishIntent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any OK result from a child copies whichever points it returned and closes this screen at
        // once, passing them on to the caller. RefinedSearchStopsList always answers RESULT_OK, so
        // backing out of it also closes this screen.
        if (resultCode == RESULT_OK) {

            if (data.hasExtra("STOP_POINT_FROM")) {
                fromPoint = (Point) data.getSerializableExtra("STOP_POINT_FROM");
            }

            if (data.hasExtra("STOP_POINT_TO")) {
                toPoint = (Point) data.getSerializableExtra("STOP_POINT_TO");
            }

            if (data.hasExtra("STOP_POINT")) {
                selectedPoint = (Point) data.getSerializableExtra("STOP_POINT");
            }

            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With globes the nearby-stops list opens under request code 1. Without globes a
            // synthetic point is returned straight away: id "-1", type LOCATION and empty
            // coordinates.
            case R.id.my_position:
                if (showGlobes) {
                    Intent data = new Intent(this, RefinedSearchStopsList.class);
                    data.putExtra("showglobes", this.showGlobes);
                    startActivityForResult(data, 1);
                } else {
                    selectedPoint = new Point();
                    selectedPoint.name = getString(R.string.my_position);
                    selectedPoint.id = "-1";
                    selectedPoint.type = Point.LOCATION;
                    selectedPoint.x = "";
                    selectedPoint.y = "";
                    finish();
                }
                break;
            // Request code 2 makes RefinedSearchStopsList show favorites; it reads the code from
            // the "requestCode" extra that this class's startActivityForResult adds.
            case R.id.favorites:
                Intent data = new Intent(this, RefinedSearchStopsList.class);
                data.putExtra("showglobes", this.showGlobes);
                data.putExtra("onlyshowstops", this.onlyShowStops);
                startActivityForResult(data, 2);
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.stops_detail);

        Intent startIntent = getIntent();

        showGlobes = startIntent.getBooleanExtra("showglobes", false);
        showPosition = startIntent.getBooleanExtra("showposition", false);
        onlyShowStops = startIntent.getBooleanExtra("onlyshowstops", false);

        // Title rules: code 0 with globes gives the stop title, code 1 the "to" title, and any
        // other case the "from" title. A "title" extra overrides all of them.
        int requestCode = startIntent.getIntExtra("requestCode", 0);

        if (requestCode == 0 && showGlobes) {
            setTitle(R.string.main_stop_button_text);
        } else if (requestCode == 1) {
            setTitle(R.string.refined_position_search_title_to);
        } else {
            setTitle(R.string.refined_position_search_title_from);
        }

        if (startIntent.hasExtra("title")) {
            setTitle(startIntent.getStringExtra("title"));
        }

        searchField = (EditText) findViewById(R.id.stops_detail_searchfield);
        // The text is set before the TextWatcher is attached, so a preset search string does not
        // start a query by itself.
        searchField.setText(startIntent.getStringExtra("SEARCH_STRING"));
        searchField.setSelection(searchField.getText().length());

        if (requestCode == 0 && showGlobes) {
            searchField.setHint(R.string.travel_alternatives_from_name);
        }

        stopsList = (ListView) findViewById(R.id.stops_detail_list);


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The header is inflated against the list for layout params but not attached to it. It is
        // then added as a non-selectable header, so every adapter position is offset by the header
        // count.
        headerView = (ViewGroup) inflater.inflate(R.layout.refined_stop_adapter_header, stopsList, false);

        ((TextView) headerView.findViewById(android.R.id.text1)).setText(R.string.latest_searches);

        ((TextView) headerView.findViewById(R.id.text_arrow)).setText(R.string.favorites);

        View myPositionView = headerView.findViewById(R.id.my_position);

        myPositionView.setOnClickListener(this);

        if (!showPosition)
            myPositionView.setVisibility(View.GONE);

        if (!showGlobes)
            ((ImageView) headerView.findViewById(R.id.my_position_arrow)).setVisibility(View.GONE);

        headerView.findViewById(R.id.favorites).setOnClickListener(this);

        // The header is added before setAdapter, which older platform versions require for
        // ListView headers.
        stopsList.addHeaderView(headerView, null, false);

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    searchField.setSelection(searchField.getText().length());

            }
        });

        searchField.addTextChangedListener(this);

        stopsList.setOnItemClickListener(this);

        // The adapter is created after the TextWatcher is attached, which is why afterTextChanged
        // checks it for null.
        adapter = new PointAdapter(this, showGlobes);

        stopsList.setAdapter(adapter);

        refreshAdapter(adapter);

        stopsList.setOnItemLongClickListener(this);

        // Touching the list hides the keyboard; see onTouch.
        stopsList.setOnTouchListener(this);
    }

    @Override
    public Loader<PointList> onCreateLoader(int i, Bundle bundle) {
        // The bundle keys match the ones written in afterTextChanged.
        return new SearchLoader(this, bundle.getString("text"), bundle.getBoolean("showStopsOnly"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated unless only stops are shown and history is on screen. The map entry
        // is then dropped when AppConfig.mapEnabled is false.
        if (!onlyShowStops || resultsShown) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.refined_search, menu);
        }
        if (!AppConfig.mapEnabled)
            menu.removeItem(R.id.menu_map);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Header rows count as list positions. With one header, a tap on list position 1 selects
        // adapter point 0.
        pos -= stopsList.getHeaderViewsCount();
        selectedPoint = adapter.getPoint(pos);
        finish();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {

        // Only history rows can be removed. For search results it returns false, so the long press
        // is not consumed.
        if (!resultsShown) {
            AlertDialog.Builder alert = new AlertDialog.Builder(RefinedSearch.this);

            alert.setTitle(R.string.remove_journey);
            alert.setMessage(R.string.remove_journey_message);

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The adapter index is recomputed from the captured list position when the
                    // user confirms the dialog.
                    Point point = adapter.getPoint(pos - stopsList.getHeaderViewsCount());
                    HistoryStore.removeFromHistory(RefinedSearch.this, point);
                    // The point is removed from both the stored history and the adapter's list, so
                    // the row disappears without reloading the history.
                    adapter.points.remove(point);
                    adapter.notifyDataSetChanged();
                }
            });

            alert.setNegativeButton(R.string.cancel, null);

            alert.create().show();
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_map:
                // With results on screen the map gets the current points; otherwise it opens empty
                // under a "choose on map" title. Either way a point it returns arrives in
                // onActivityResult.
                if (resultsShown) {
                    Intent data = new Intent();
                    data.setClass(this, Stopmap.class);
                    data.putExtra("points", adapter.getPoints());
                    startActivityForResult(data, 1);
                } else {
                    Intent data = new Intent();
                    data.setClass(this, Stopmap.class);
                    data.putExtra("title_key", getString(R.string.choose_on_map));
                    startActivityForResult(data, 1);
                }
                break;

        }

        // The superclass is also called for the map item, even though the item was already handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        deliverResult(loader, (PointList) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the list still scrolls and receives clicks after the keyboard is
        // hidden.
        if (v == stopsList) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
        return false;
    }

    @Override
    public void startActivityForResult(Intent data, int requestCode) {
        // Every child started from here receives its request code as the "requestCode" extra,
        // which RefinedSearchStopsList uses to pick its mode.
        data.putExtra("requestCode", requestCode);
        super.startActivityForResult(data, requestCode);
    }

    /**
     * A null result or an empty result falls back to history. With globes only STOP_AREA points
     * are kept: 5 results with 2 stop areas show 2 rows. Visibility is decided on the unfiltered
     * count, so results with no stop areas leave results mode on with no rows.
     */
    protected synchronized void showResults(PointList result) {
        if (result != null) {
            if (result.getPoints().isEmpty()) {
                adapter.clear();
            }

            ArrayList<Point> filteredList = new ArrayList<Point>();

            if (showGlobes) {
                for (Point point : result.getPoints()) {
                    if (point.getType().equals(Point.STOP_AREA)) {
                        filteredList.add(point);
                    }
                }
            } else {
                filteredList.addAll(result.getPoints());
            }

            adapter.setPoints(filteredList);
            adapter.notifyDataSetChanged();

            if (result.getPoints().isEmpty()) {
                setResultsVisible(false);
                refreshAdapter(adapter);
            } else {
                setResultsVisible(true);
            }

        } else {
            setResultsVisible(false);
            refreshAdapter(adapter);
        }

        supportInvalidateOptionsMenu();
        hideLoading();
    }

    /**
     * When results are visible all header children are hidden, and when they are not they are
     * shown. The exception is my_position, which stays hidden whenever showPosition is false.
     */
    protected void setResultsVisible(boolean resultsVisible) {

        int childVisible;
        if (resultsVisible) {
            childVisible = View.GONE;
        } else {
            childVisible = View.VISIBLE;
        }

        for (int i = 0; i < headerView.getChildCount(); i++) {
            View child = headerView.getChildAt(i);
            if (!showPosition && child.getId() == R.id.my_position) {
                child.setVisibility(View.GONE);
                continue;
            }
            child.setVisibility(childVisible);
        }

        this.resultsShown = resultsVisible;
    }
}
