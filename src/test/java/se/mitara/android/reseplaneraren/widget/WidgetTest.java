/*
 * Exercises the home-screen widget under Robolectric. A widget is created on the shadow
 * AppWidgetManager, its configure screen is filled like the journey form, and the provider's
 * requests to the local travel server are counted by URL prefix. Refreshes are triggered by firing
 * the scheduled alarm or clicking the update button, then running UpdateService by hand through
 * runUpdate. blank empties the departure time first, so a time that shows later proves the refresh
 * ran. The deletion tests check that the saved settings and the alarm go only when no configured
 * widget is left.
 */
package se.mitara.android.reseplaneraren.widget;

import static se.mitara.android.reseplaneraren.travelplan.Server.until;
import static se.mitara.android.reseplaneraren.travelplan.JourneyPlannerTest.choose;
import static se.mitara.android.reseplaneraren.travelplan.JourneyPlannerTest.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.TravelAlternatives;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import stubs.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Static because the static requests helper reads it; startServer assigns it again before each
     * test.
     */
    private static TravelServer server;

    private final Context app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);
    /**
     * The shadow of the alarm service lets a test look at the refresh alarm and fire it at once
     * instead of waiting for its interval.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Starts the server once and forgets the requests it had.
     */
    @Before
    public void startServer() {
        server = TravelServer.ensureStarted();
        server.reset();
    }

    /**
     * Counts requests whose full text, path and query together, starts with the prefix, so the
     * query parameters must appear in exactly the order given. A bare "/widget.asp?" counts every
     * widget request.
     */
    private static int requests(String start) {
        int n = 0;
        for (String r : server.requests()) {
            if (r.startsWith(start)) {
                n++;
            }
        }
        return n;
    }

    private String text(int widgetId, int view) {
        // Reads from the view the shadow manager holds for this widget id, so it reflects the
        // latest updateAppWidget.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(view)).getText().toString();
    }

    /** The host binds a new widget (the provider's onUpdate) and starts its configure activity. */
    private Activity configure(int[] id) {
        // The array is an out-parameter, so the caller gets the new widget id as well as the
        // returned activity.
        id[0] = widgets.createWidget(TravelAppWidgetProvider.class, R.layout.widget_layout);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, TravelAppWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id[0]);
        // The configure intent carries the widget id, which place expects back in the activity's
        // result.
        return Robolectric.buildActivity(TravelAppWidgetConfigureActivity.class, intent).setup().get();
    }

    private int place() {
        return place(false);
    }

    /** Places a widget for the route Malmö C - Lund C, leaving out city buses if asked. */
    private int place(boolean noCityBus) {
        int[] id = new int[1];
        Activity form = configure(id);
        choose(form, R.id.travelplan_stopfieldfrom, stop("Malmö C", "80000"));
        choose(form, R.id.travelplan_stopfieldto, stop("Lund C", "81216"));
        if (noCityBus) {
            form.findViewById(R.id.travelplan_traficmenasbutton).performClick();
            // The modes dialog shows only after background work, so the main looper is run until
            // it is up.
            until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
            // Position 0 is the city bus; clicking it unticks it, which yields the
            // transportmode=14 request in the traffic-mode test.
            shadowOf(modes.getListView()).performItemClick(0);
            modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(form).clickMenuItem(R.id.menu_search);
        // The screen finishes only after the server accepts the route; for a rejected route it
        // stays open with a dialog instead.
        until(form::isFinishing);
        // The host keeps the widget only when it gets RESULT_OK together with the same widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(id[0], shadowOf(form).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return id[0];
    }

    /** The launcher is the task in front, as when the user looks at the home screen. */
    private void homeScreenInFront() {
        // updatesWaitForTheHomeScreenAndLeaveUnconfiguredWidgetsAlone shows refreshes do nothing
        // until both this HOME resolve entry and the matching front task are in place.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        task.numRunning = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Runs the update service for the intent the widget or the alarm started. */
    private void runUpdate() {
        // Robolectric only records started services, so the intent is taken here and handled by
        // hand; each runUpdate needs one service start of its own.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TravelAppWidgetProvider.UpdateService.class.getName(), started.getComponent().getClassName());
        // create() runs before onHandleIntent so the service is set up the way the system would
        // leave it before handling.
        Robolectric.buildIntentService(TravelAppWidgetProvider.UpdateService.class, started).create().get()
                .onHandleIntent(started);
    }

    /** Empties the widget's departure time, so that a refresh shows. */
    private void blank(int id) {
        RemoteViews blank = new RemoteViews(app.getPackageName(), R.layout.widget_layout);
        blank.setTextViewText(R.id.middle_time, "");
        // Only the departure time is emptied, so a time matching the pattern afterwards can come
        // only from a later refresh.
        manager.updateAppWidget(id, blank);
    }

    @Test
    public void aConfiguredWidgetShowsTheDeparturesOfItsRoute() {
        int id = place();

        // Placing the widget makes exactly one widget request, with both points URL-encoded, "|"
        // written as %7C.
        assertEquals(1, requests("/widget.asp?ver=new&selpointto=%7C81216%7C0&selpointfr=%7C80000%7C0&cust="));
        WidgetSettings kept = TravelAppWidgetConfigureFragment.loadSettings(app, id);
        assertEquals("|80000|0", kept.fromPointId);
        assertEquals("|81216|0", kept.toPointId);
        assertEquals("Malmö C - Lund C", text(id, R.id.to_and_from));
        for (int time : new int[] {R.id.left_time, R.id.middle_time, R.id.right_time, R.id.server_time}) {
            assertTrue(text(id, time), text(id, time).matches("\\d\\d:\\d\\d"));
        }
    }

    @Test
    public void theWidgetIsRefreshedOpenedAndRemovedAsItsHostDoes() throws Exception {
        int id = place();
        homeScreenInFront();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The alarm repeats every 60000 ms, one minute, on the elapsed-realtime clock.
        assertEquals(60000, alarm.interval);
        blank(id);
        alarms.fireAlarm(alarm);
        runUpdate();
        assertTrue(text(id, R.id.middle_time).matches("\\d\\d:\\d\\d"));

        blank(id);
        widgets.getViewFor(id).findViewById(R.id.update_button).performClick();
        runUpdate();
        assertTrue(text(id, R.id.middle_time).matches("\\d\\d:\\d\\d"));
        // Three requests: one from configuring, one from the alarm, one from the update button.
        assertEquals(3, requests("/widget.asp?ver=new&selpointto=%7C81216%7C0&selpointfr=%7C80000%7C0&cust="));

        widgets.getViewFor(id).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TravelAlternatives.class.getName(), opened.getComponent().getClassName());
        assertEquals("|80000|0", opened.getStringExtra("selpointfr"));
        assertEquals("Lund C", opened.getStringExtra("to_name"));
        // A tap on the widget opens the journey list from now, with the same extras the search
        // form sends.
        assertTrue(opened.getBooleanExtra("justnu", false));

        // The deletion broadcast is handed straight to the widget's provider, as the host would
        // send it.
        widgets.getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertNull(TravelAppWidgetConfigureFragment.loadSettings(app, id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRouteTheServerRejectsIsNotSaved() {
        int[] id = new int[1];
        Activity form = configure(id);
        choose(form, R.id.travelplan_stopfieldfrom, stop("Malmö C", "80000"));
        // Both ends are the same stop, so the server rejects the route and a dialog shows instead
        // of the screen finishing.
        choose(form, R.id.travelplan_stopfieldto, stop("Malmö C", "80000"));
        shadowOf(form).clickMenuItem(R.id.menu_search);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(form.getString(R.string.departure_and_destination_are_the_same), message.getText().toString());
        // The rejected route leaves no settings and a cancelled result, so the host does not keep
        // the widget.
        assertNull(TravelAppWidgetConfigureFragment.loadSettings(app, id[0]));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    @Test
    public void theTrafficModesChosenForAWidgetFilterItsDeparturesAndItsAlternatives() {
        int id = place(true);

        // With the city bus unticked, the request adds transportmode=14, that is 2 + 4 + 8.
        assertEquals(1, requests("/widget.asp?ver=new&selpointto=%7C81216%7C0&selpointfr=%7C80000%7C0&cust=mitara&transportmode=14"));
        widgets.getViewFor(id).performClick();
        // Alternatives opened from the widget keep the same mode filter as its departures.
        assertEquals("14", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("transportMode"));
    }

    @Test
    public void updatesWaitForTheHomeScreenAndLeaveUnconfiguredWidgetsAlone() {
        int id = place();
        // The second widget is bound but never configured, so it has no route to fetch.
        int waiting = widgets.createWidget(TravelAppWidgetProvider.class, R.layout.widget_layout);
        blank(id);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runUpdate();
        // Without the launcher in front the update leaves the blanked time empty; the total of 2
        // below, one from placing and one from the later alarm, shows that this alarm made no
        // request.
        assertEquals("", text(id, R.id.middle_time));

        homeScreenInFront();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runUpdate();
        assertTrue(text(id, R.id.middle_time).matches("\\d\\d:\\d\\d"));
        // The unconfigured widget stays empty and adds no request to the count.
        assertEquals("", text(waiting, R.id.middle_time));
        assertEquals(2, requests("/widget.asp?"));
    }

    @Test
    public void theAlarmStaysWhileAConfiguredWidgetIsLeft() {
        int first = place();
        int second = place();

        widgets.getAppWidgetProviderFor(first).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        // One alarm serves all widgets, so deleting one of two leaves it scheduled, and the
        // remaining widget's settings stay saved.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(TravelAppWidgetConfigureFragment.loadSettings(app, second));
    }
}
