/*
 * Lets the user pick a from and to point for a home-screen widget, checks the choice against the
 * server, and stores it per widget id. onCreate reads the widget id from the launching intent and
 * sets a cancelled result so that backing out aborts placement. startSearch builds settings and
 * runs VerifyTravelTask, which fetches departures off the main thread. On success,
 * completeConfiguration saves the settings as JSON, draws the widget and returns RESULT_OK with
 * the id. The static load, save and delete helpers are also called by the provider, and all of
 * them use one preferences file keyed by widget id.
 */
package se.mitara.android.reseplaneraren.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.helpers.HistoryStore;
import se.mitara.android.reseplaneraren.travelplan.BaseTravelFragment;
import se.mitara.android.reseplaneraren.widget.journey.JourneyWidgetResult;

/**
 * The configuration screen for the {@link TravelAppWidgetProvider TravelAppWidgetProvider} AppWidget.
 */
public class TravelAppWidgetConfigureFragment extends BaseTravelFragment {

    /**
     * Combined with the widget id to form each widget's preference key, e.g. id 42 gives
     * from_prefix_42; all three static helpers must build the key the same way.
     */
    private static final String PREF_FROM_PREFIX = "from_prefix_";

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads it from the intent, and the activity
     * finishes if none is supplied.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Kept so that onDestroy can cancel the task and dismiss its progress dialog.
     */
    private VerifyTravelTask mVerifyTask;

    /**
     * Load transport settings for a specific widget.
     */
    static WidgetSettings loadSettings(Context context, int appWidgetId) {
        // Returns null when the widget was never saved or was deleted; onHandleIntent and
        // onDeleted in the provider treat null as an unconfigured widget.
        SharedPreferences prefs = context
                .getSharedPreferences(
                        "se.mitara.android.reseplaneraren.widget.TravelAppWidgetProvider",
                        Activity.MODE_PRIVATE);
        final String settings = prefs.getString(PREF_FROM_PREFIX + appWidgetId, null);
        if (settings != null) {
            return new Gson().fromJson(settings, WidgetSettings.class);
        } else {
            return null;
        }
    }

    /**
     * Serialises the settings to JSON under the widget's key in the file loadSettings reads;
     * commit writes before returning, so buildWidgetViews, called right after in
     * completeConfiguration, can load them.
     */
    static void saveSettings(Context context, int appWidgetId, WidgetSettings settings) {
        Gson gson = new Gson();
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "se.mitara.android.reseplaneraren.widget.TravelAppWidgetProvider",
                Activity.MODE_PRIVATE).edit();
        prefs.putString(PREF_FROM_PREFIX + appWidgetId, gson.toJson(settings));
        prefs.commit();
    }

    /**
     * Removes only this widget's key; the provider's onDeleted calls it for each removed widget.
     */
    static void deleteSettings(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(
                "se.mitara.android.reseplaneraren.widget.TravelAppWidgetProvider",
                Activity.MODE_PRIVATE).edit();
        prefs.remove(PREF_FROM_PREFIX + appWidgetId);
        prefs.commit();
    }

    /**
     * Both endpoints must be chosen, because createSettings dereferences both and is only reached
     * after this check passes.
     */
    private boolean hasValidSelection() {
        return fromPoint != null && toPoint != null;
    }

    /**
     * Runs on the main thread after a successful verification. Order matters: the settings must be
     * saved before buildWidgetViews, which reloads them to show the names and to build the launch
     * intent.
     */
    public void completeConfiguration(JourneyWidgetResult result) {
        // Add history entries
        HistoryStore.addToHistory(getActivity().getApplicationContext(), toPoint);
        HistoryStore.addToHistory(getActivity().getApplicationContext(), fromPoint);

        final Context context = getActivity();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        WidgetSettings settings = createSettings();
        saveSettings(context, mAppWidgetId, settings);

        RemoteViews views = TravelAppWidgetProvider.buildWidgetViews(
                context.getApplicationContext(), mAppWidgetId, result);
        // Draws the widget at once with the verification result instead of waiting for the first
        // scheduled update.
        widgetManager.updateAppWidget(mAppWidgetId, views);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Replaces the RESULT_CANCELED set in onCreate, which tells the host to keep the widget.
        getActivity().setResult(Activity.RESULT_OK, resultValue);
        getActivity().finish();
    }

    /**
     * Fetches departures for the chosen settings on a background thread and shows a progress
     * dialog meanwhile; only the first settings argument is read.
     */
    private class VerifyTravelTask extends
            AsyncTask<WidgetSettings, Void, JourneyWidgetResult> {

        private ProgressDialog progressDialog;

        protected JourneyWidgetResult fetchDepartures(WidgetSettings... args) {
            return TravelAppWidgetProvider
                    .fetchDepartures(getActivity(), args[0]);
        }

        /**
         * A positive result code is a server error shown by its code and message. Zero or negative
         * counts as success, matching the code <= 0 test in buildWidgetViews. A null result, which
         * fetchDepartures returns on any caught exception, shows a generic error.
         */
        protected void showResult(JourneyWidgetResult result) {
            progressDialog.dismiss();

            if (result != null) {
                if (result.code > 0) {
                    DialogUtils.showErrorForCode(getActivity(), result.code,
                            result.message);
                } else {
                    completeConfiguration(result);
                }

            } else {
                DialogUtils.showUnknownError(getActivity());
            }
        }

        @Override
        protected JourneyWidgetResult doInBackground(WidgetSettings... args) {
            return fetchDepartures(args);
        }

        @Override
        protected void onPostExecute(JourneyWidgetResult result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable by the user, so it stays up until showResult or
            // onDestroy dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.subscriptions_verifying_selection), getString(R.string.loading),
                    true, false);
        }

    }

    /**
     * Create settings from selections
     *
     * @return Settings representing the selections
     */
    public WidgetSettings createSettings() {
        // Point ids are stored as |id|type, e.g. id 123 becomes "|123|" followed by its point
        // type; the string is later URL-encoded into the request as selpointfr and selpointto.
        WidgetSettings settings = new WidgetSettings();
        settings.fromPointId = "|" + fromPoint.id + "|" + fromPoint.getPointType();
        settings.toPointId = "|" + toPoint.id + "|" + toPoint.getPointType();
        settings.fromName = fromPoint.name;
        settings.toName = toPoint.name;

        // A negative mask leaves transportMode at its default of 0; any mask of zero or more is
        // copied and later sent as the transportmode query parameter.
        if (trafficMeansMask > -1) {
            settings.transportMode = trafficMeansMask;
        }
        return settings;
    }

    @Override
    public void startSearch() {


        // Verify that we have a valid to and from selection
        if (!hasValidSelection()) {
            DialogUtils
                    .showErrorMessage(
                            getActivity(),
                            getString(R.string.choose_to_and_from_to_add_widget),
                            999);
        } else {
            mVerifyTask = new VerifyTravelTask();
            mVerifyTask.execute(createSettings());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        getActivity().setResult(Activity.RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Missing extras and a missing key both leave the id invalid, so the check below
            // finishes the activity.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        if (mVerifyTask != null) {
            // cancel(false) lets a running fetch finish but stops onPostExecute from running, so
            // completeConfiguration never runs against a destroyed activity.
            mVerifyTask.cancel(false);
            if (mVerifyTask.progressDialog != null && mVerifyTask.progressDialog.isShowing()) {
                mVerifyTask.progressDialog.dismiss();
            }
            mVerifyTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Relabels the inherited search item, reusing it as the save action.
        menu.findItem(R.id.menu_search).setTitle(R.string.save);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Hides the inherited views and buttons that the widget configuration does not use.
        v.findViewById(R.id.travelplan_timedate_wrapper)
                .setVisibility(View.GONE);
        v.findViewById(R.id.radioGroup1).setVisibility(View.GONE);

        optionsButton.setVisibility(View.GONE);
        subscriptionsButton.setVisibility(View.GONE);

        // Switches the inherited prefs field to the widgetpref file before loadSavedPoints runs on
        // the next line.
        prefs = getActivity().getSharedPreferences("widgetpref", 0);

        loadSavedPoints();

        return v;
    }
}
