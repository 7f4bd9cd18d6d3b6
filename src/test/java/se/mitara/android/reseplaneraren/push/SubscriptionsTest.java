/*
 * Drives the push-subscription screens end to end under Robolectric against a local travel server.
 * Tests subscribe the device either directly over HTTP or through the forms, open the list and
 * detail screens, and check both what the screens show and which request paths the server
 * recorded. Robolectric records started activities but does not launch them, so each screen is
 * built from the intent the previous one started, and results are passed back by hand with
 * receiveResult. Server replies arrive asynchronously, so each check that needs one first waits
 * with until, and dialog clicks are followed by idling the main looper.
 */
package se.mitara.android.reseplaneraren.push;

import static se.mitara.android.reseplaneraren.travelplan.Server.until;
import static se.mitara.android.reseplaneraren.travelplan.JourneyPlannerTest.choose;
import static se.mitara.android.reseplaneraren.travelplan.JourneyPlannerTest.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.push.data.PushLine;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import stubs.TravelServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /**
     * Shared by the tests and helpers and reassigned before each test; sent() reads the requests
     * this instance recorded.
     */
    private static TravelServer server;

    /** Starts the server once. */
    @Before
    public void startServer() {
        server = TravelServer.ensureStarted();
    }

    /**
     * The registration id the app keeps for this device; subscribe() and the expected request
     * paths pass it as the dev parameter.
     */
    private static String dev() {
        return ReseplanerarenApplication.getRegistrationId();
    }

    /** Subscribes this device on the server as the new-subscription screen does. */
    private static void subscribe(int seq, String fromId, String toId) throws Exception {
        // Sends the query the form would send, with fixed hours 0600 to 1000 and WeekDays=127, so
        // list rows later show a subtitle starting with 06:00 - 10:00. The stream is closed at
        // once because only the server-side effect matters.
        Utils.openUrlStream(AppConfig.baseUrl + "1/createPush.aspx?dev=" + dev() + "&iPhone=0&Seq=" + seq
                + "&FromId=" + fromId + "&ToId=" + toId + "&FromTime=0600&ToTime=1000&WeekDays=127&lang=sv").close();
    }

    /**
     * An exact match on path plus query as the server stored them, so a different parameter order
     * or encoding makes it false.
     */
    private static boolean sent(String request) {
        return server.requests().contains(request);
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    /**
     * Asks the adapter for a fresh row with no recycled view, so a row can be read without the
     * list being laid out.
     */
    private static View row(Activity screen, int position) {
        ListView list = list(screen);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the subscription list and waits for the server's reply. */
    private static PushActivity openList() {
        // setup() takes the screen through create, start and resume, but the adapter is only set
        // once the reply has arrived, hence the wait.
        PushActivity screen = Robolectric.buildActivity(PushActivity.class).setup().get();
        until(() -> list(screen).getAdapter() != null);
        return screen;
    }

    private static PushDetailActivity openDetail(PushActivity list, int position) {
        // Taps the row and builds the detail screen from the intent that tap recorded; the detail
        // adapter likewise appears only after the subscription's lines come back.
        shadowOf(list(list)).performItemClick(position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class, intent).setup().get();
        until(() -> list(detail).getAdapter() != null);
        return detail;
    }

    /** The last screen of that class the activity started (the form may show an urgent message first). */
    private static Intent started(Activity activity, Class<? extends Activity> screen) {
        Intent found = null;
        // Drains every recorded start and keeps the last match, so no stale intents are left for
        // later calls; fails through assertNotNull when nothing matched.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull(screen.getName() + " not started", found);
        return found;
    }

    /** Ticks (or unticks) an item of the latest multi-choice dialog. */
    private static void tick(int position) {
        // Expects the latest dialog to be a multi-choice support AlertDialog. Clicking an item
        // flips its checked state, so ticking the same item twice undoes it.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(position);
    }

    /** Waits for the dialog that follows a progress dialog. */
    private static void awaitDialog() {
        // A ProgressDialog is not a support AlertDialog, so the type check skips it. isShowing
        // skips an AlertDialog that was already dismissed earlier in the test.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, such as closing the dialog or starting a screen,
        // before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void atStartTheDeviceRegistersForPushUnderTheIdItKeeps() {
        // Registration runs in the background at start-up, so the hub preferences are polled until
        // they hold tags. The tag must equal the device id, and the handle must equal the token in
        // the other preferences file.
        Context app = RuntimeEnvironment.getApplication();
        String id = dev();
        assertFalse(id.isEmpty());
        SharedPreferences hub = app.getSharedPreferences("azure_hub_YOUR_NOTIFICATION_HUB_NAME", Context.MODE_PRIVATE);
        until(() -> hub.contains("tags"));
        assertEquals(id, hub.getString("tags", null));
        assertEquals(app.getSharedPreferences("gcm_stand_in", 0).getString("token", null), hub.getString("pnsHandle", null));
        assertNotNull(PushDeviceHelper.getUrbanAirshipToken());
    }

    @Test
    public void theTravelFormsSubscriptionsButtonListsTheDevicesSubscriptions() throws Exception {
        // One stored subscription, seq 2, so the list shows exactly one row.
        subscribe(2, "80000", "81216");
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        form.findViewById(R.id.subscriptions).performClick();
        // The button raises a dialog before the list opens; confirming it lets the list screen
        // start.
        confirm();
        Intent intent = started(form, PushActivity.class);

        PushActivity screen = Robolectric.buildActivity(PushActivity.class, intent).setup().get();
        until(() -> list(screen).getAdapter() != null);

        assertEquals(1, list(screen).getAdapter().getCount());
        // The server has been told that the device's Urban Airship id is now its own id.
        assertTrue(sent("/1/changeDevToken.aspx?android=1&old=" + PushDeviceHelper.getUrbanAirshipToken() + "&new=" + dev()
                + AppConfig.customerQuery));
        View row = row(screen, 0);
        assertEquals(screen.getString(R.string.subscription_from, "Malmö C"), text(row, R.id.from_text));
        assertEquals(screen.getString(R.string.subscription_to, "Lund C"), text(row, R.id.to_text));
        // The hours 0600 and 1000 sent by subscribe appear as 06:00 - 10:00; the rest of the
        // subtitle is not checked.
        assertTrue(text(row, R.id.subtitle).startsWith("06:00 - 10:00 "));
    }

    @Test
    public void aNewSubscriptionIsCheckedWithTheServerAndListed() throws Exception {
        PushActivity screen = openList();
        assertEquals(0, list(screen).getAdapter().getCount());
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        Intent add = started(screen, NewPrenumerationActivity.class);
        // With the list empty, the new-subscription screen is handed seq 2, the same seq the other
        // tests pass to subscribe.
        assertEquals(2, add.getIntExtra("extra_seq", 0));

        NewPrenumerationActivity form = Robolectric.buildActivity(NewPrenumerationActivity.class, add).setup().get();
        choose(form, R.id.travelplan_stopfieldfrom, stop("Malmö C", "80000"));
        choose(form, R.id.travelplan_stopfieldto, stop("Lund C", "81216"));
        // Only the end time is changed, to 18:30. The start keeps the form's default, which the
        // request below expects as 0900.
        form.findViewById(R.id.to_time_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The days start as Monday to Friday. Ticking position 5 adds a day, and the request below
        // expects WeekDays=63, which is six set bits (0b111111).
        assertEquals("Mon, Tue, Wed, Thu, Fri", ((Button) form.findViewById(R.id.days_button)).getText().toString());
        form.findViewById(R.id.days_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tick(5);
        confirm();
        // The traffic-means dialog comes after a progress dialog, hence awaitDialog. Ticking item
        // 0 changes the choice, which reaches the server as transportmode=14.
        form.findViewById(R.id.travelplan_traficmenasbutton).performClick();
        awaitDialog();
        tick(0);
        confirm();
        shadowOf(form).clickMenuItem(R.id.menu_search);
        awaitDialog();

        // Unlike subscribe's fixed sv, lang here comes from AppConfig.
        assertTrue(sent("/1/createPush.aspx?dev=" + dev() + "&iPhone=0&Seq=2&FromId=80000&ToId=81216&FromTime=0900"
                + "&ToTime=1830&WeekDays=63&lang=" + AppConfig.getLanguage() + "&transportmode=14"));
        assertEquals("Prenumerationen har sparats.", dialogText());
        confirm();
        // Confirming the saved message finishes the form. Its result is then delivered by hand,
        // and the list must add the row without reloading.
        assertTrue(form.isFinishing());
        shadowOf(screen).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(1, list(screen).getAdapter().getCount());

        // A newly opened list, loaded from the server, shows the stored hours 09:00 - 18:30.
        View row = row(openList(), 0);
        assertEquals(screen.getString(R.string.subscription_to, "Lund C"), text(row, R.id.to_text));
        assertTrue(text(row, R.id.subtitle).startsWith("09:00 - 18:30 "));
    }

    @Test
    public void aSubscriptionOpensOnItsLines() throws Exception {
        subscribe(2, "80000", "81216");
        PushDetailActivity detail = openDetail(openList(), 0);

        assertTrue(sent("/1/getsingleprenumeration.aspx?dev=" + dev() + "&seq=2"));
        assertTrue(list(detail).getAdapter().getCount() > 0);
        View row = row(detail, 0);
        // Detail rows are lines named by train type and number, and the failure message carries
        // the actual text. These rows hide the to text and the arrow.
        assertTrue(text(row, R.id.from_text), text(row, R.id.from_text).matches("(Pågatåg|Öresundståg) \\d+"));
        assertEquals(View.GONE, row.findViewById(R.id.to_text).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.arrow).getVisibility());
    }

    @Test
    public void aLineIsRemovedFromTheSubscription() throws Exception {
        subscribe(2, "80000", "81216");
        PushDetailActivity detail = openDetail(openList(), 0);
        // The count and the first line are captured before removal, so the sent id and the
        // shrunken count can be checked afterwards.
        int lines = list(detail).getAdapter().getCount();
        PushLine line = (PushLine) list(detail).getAdapter().getItem(0);

        // The refresh button on a row starts the removal, and confirm accepts the question it
        // raises. The wait covers the server round trip.
        row(detail, 0).findViewById(R.id.refresh).performClick();
        confirm();
        until(() -> list(detail).getAdapter().getCount() == lines - 1);

        assertTrue(sent("/1/removeLine.aspx?dev=" + dev() + "&Seq=2&Id=" + line.id));
        // Reopening both screens shows that the removal was stored on the server, not only in the
        // local adapter.
        assertEquals(lines - 1, list(openDetail(openList(), 0)).getAdapter().getCount());
    }

    @Test
    public void aSubscriptionIsRemoved() throws Exception {
        subscribe(2, "80000", "81216");
        // A second subscription, seq 3, in the opposite direction. Removing row 0 must send Seq=2,
        // so the list has to show seq 2 first.
        subscribe(3, "81216", "80000");
        PushActivity screen = openList();

        row(screen, 0).findViewById(R.id.refresh).performClick();
        confirm();
        until(() -> list(screen).getAdapter().getCount() == 1);

        assertTrue(sent("/1/removePush.aspx?dev=" + dev() + "&Seq=2"));
        assertEquals(1, list(openList()).getAdapter().getCount());
    }

    @Test
    public void theSettingsDecideHowAPushMessageIsNotified() {
        PushActivity screen = openList();
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        PushPreferencesActivity settings = Robolectric.buildActivity(PushPreferencesActivity.class,
                started(screen, PushPreferencesActivity.class)).setup().get();
        RecyclerView rows = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.push_preferences_fragment)).getListView();
        // The preference rows appear asynchronously, and three are expected.
        until(() -> rows.getChildCount() == 3);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(android.R.id.title);
            // Only the row titled with the sound preference is clicked. One click must leave sound
            // disabled.
            if (title.getText().toString().equals(settings.getString(R.string.push_sound))) {
                rows.getChildAt(i).performClick();
            }
        }
        assertFalse(AppConfig.isSoundEnabled());

        Context app = RuntimeEnvironment.getApplication();
        // Simulates an incoming push by broadcasting a receive intent with a message extra to the
        // app's own package. Idling lets the receiver run and post its notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "Line 5 is diverted."));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // get(0) fails if nothing was posted. The defaults must keep the vibrate bit but lack the
        // sound bit, following the setting just changed.
        assertEquals(0, shown.defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.DEFAULT_VIBRATE, shown.defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void errorRepliesShowTheCodesOwnTextOrElseTheServersMessage() throws Exception {
        NewPrenumerationActivity form = Robolectric.buildActivity(NewPrenumerationActivity.class).setup().get();
        choose(form, R.id.travelplan_stopfieldfrom, stop("Malmö C", "80000"));
        choose(form, R.id.travelplan_stopfieldto, stop("Lund C", "81216"));
        // Built without an intent. The start picker gets 01:00 and the end picker 02:00, a window
        // for which the server finds no journey.
        for (int button : new int[] {R.id.travelplan_timefield, R.id.to_time_button}) {
            form.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(button == R.id.to_time_button ? 2 : 1, 0);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(form).clickMenuItem(R.id.menu_search);
        awaitDialog();
        assertEquals(form.getString(R.string.no_journey_found), dialogText());
        confirm();
        // The app's own text for the reply code is shown, and the form stays open so the times can
        // be changed.
        assertFalse(form.isFinishing());

        subscribe(2, "80000", "81216");
        PushActivity screen = openList();
        // The subscription is deleted on the server after the list has loaded it, so the row is
        // still shown but the detail request fails.
        Utils.openUrlStream(AppConfig.baseUrl + "1/removePush.aspx?dev=" + dev() + "&Seq=2").close();
        shadowOf(list(screen)).performItemClick(0);
        PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class,
                started(screen, PushDetailActivity.class)).setup().get();
        awaitDialog();
        assertEquals("Prenumerationen finns inte", dialogText());
        // For this reply the server's message is shown, and the detail list never gets an adapter.
        assertEquals(null, list(detail).getAdapter());
    }

    @Test
    public void withoutARegistrationIdNoSubscriptionIsAdded() {
        PushActivity screen = openList();
        // Clearing the stored key removes the registration id, after the list has already loaded
        // with it.
        RuntimeEnvironment.getApplication().getSharedPreferences("gcm_key", Context.MODE_PRIVATE).edit().clear().commit();

        shadowOf(screen).clickMenuItem(R.id.menu_search);

        // Without an id, adding a subscription starts no screen and shows the account error
        // instead.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.subscription_no_google_account_error_msg), dialogText());
    }
}
