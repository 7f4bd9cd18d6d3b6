/*
 * Robolectric test of the clock-sync path. It starts BimService with the scheduled-sync intent,
 * lets the shadow clock pass a slow reply, fires the retry alarm, and runs the service again with
 * the retry intent. It then checks the two requests the local ticket server records, and checks
 * that the TimeKeeper afterwards reports a server time close to the device clock. setUp resets the
 * server and the module's singletons through BimTestSupport and stores the registered user, so
 * each test starts with no earlier sync state.
 */
package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.TicketServer;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.service.BimService;
import se.cytatia.bim.timekeeping.ClockSyncRequestAlarmDelayer;
import se.cytatia.bim.timekeeping.TimeKeeper;

/** Clock sync (cs42): a too slow reply is retried through the alarm and BimService; then the server's time is given. */
@RunWith(RobolectricTestRunner.class)
public class ClockSyncTest {

    private TicketServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = BimTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        BimTestSupport.registerUser(app);
    }

    /**
     * Builds the intent the alarm would deliver, with requestId as an extra; the first scheduled
     * sync uses 0.
     */
    private static Intent scheduledSync(int requestId) {
        return new Intent(ClockSyncRequestAlarmDelayer.ACTION_ON_TRIGGER_SCHEDULED_SYNC)
                .putExtra(ClockSyncRequestAlarmDelayer.EXTRA_REQUEST_ID, requestId);
    }

    /**
     * Counts only the recorded requests that start with m=cs42; other requests the module sends
     * are ignored.
     */
    private long clockSyncs() {
        return server.requests.stream().filter(r -> r.startsWith("m=cs42")).count();
    }

    @Test
    public void tooSlowReplyIsRetriedThenServerTimeIsGiven() throws Exception {
        TimeKeeper timeKeeper = BimConstants.getInstance().getTimeKeeper(app);
        // Before any sync the reported server time is more than a day off, so the final check,
        // under five seconds, can only pass after a successful sync.
        assertTrue(Math.abs(timeKeeper.getCurrentServerUtcTime() - System.currentTimeMillis()) > 86400000L);

        // A scheduled sync as BimService gets it; the reply comes two minutes later, over the
        // server's acceptable round trip of one minute.
        Robolectric.buildService(BimService.class, scheduledSync(0)).create().startCommand(0, 1);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // The first retry is an alarm with no delay to BimService; it fires.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Idles the main looper until the service's background reply has scheduled the retry
        // alarm.
        BimTestSupport.waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // A trigger time equal to the current elapsed realtime means the retry is not delayed.
        assertEquals(SystemClock.elapsedRealtime(), alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);

        // The first request carries BimTestSupport's app id and GUID, and attempt number 1.
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("m=cs42&p0=1001&p1=0a1b2c3d4e5f&p2=1&"));
        // Firing the alarm only records a service start, so the test takes that intent and runs
        // the service itself.
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(ClockSyncRequestAlarmDelayer.ACTION_ON_TRIGGER_SCHEDULED_SYNC, retry.getAction());
        assertEquals(BimService.class.getName(), retry.getComponent().getClassName());
        // The retry keeps request id 0, which ties it to the first sync.
        assertEquals(0, retry.getIntExtra(ClockSyncRequestAlarmDelayer.EXTRA_REQUEST_ID, -1));

        // The second attempt carries its number and the slow round trip.
        Robolectric.buildService(BimService.class, retry).create().startCommand(0, 2);
        // Waits until the server has seen both syncs and the time keeper trusts its clock.
        BimTestSupport.waitFor(() -> clockSyncs() == 2 && timeKeeper.canClockBeTrusted());
        // p3 is the two minutes the shadow clock advanced, in milliseconds: 2 × 60 × 1000 =
        // 120000.
        assertTrue(server.requests.get(1), server.requests.get(1).contains("&p2=2&p3=120000&"));
        assertTrue(Math.abs(timeKeeper.getCurrentServerUtcTime() - System.currentTimeMillis()) < 5000);
    }
}
