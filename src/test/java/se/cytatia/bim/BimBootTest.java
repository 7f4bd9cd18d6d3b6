package se.cytatia.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TicketServer;

import se.cytatia.bim.service.BimService;
import se.cytatia.bim.util.PrefUtil;

/** BimBoot hands boot, shutdown, time and network events to the time keeping and BimService. */
@RunWith(RobolectricTestRunner.class)
public class BimBootTest {

    private TicketServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = BimTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        BimTestSupport.registerUser(app);
    }

    /** Sends the broadcast to the manifest's receivers; returns the service start it made, run. */
    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(BimService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(BimService.class, started).create().startCommand(0, 1);
        }
        return started;
    }

    @Test
    public void eventsReachTimeKeepingAndService() throws Exception {
        // Shutdown is handled in the receiver itself: no service start.
        assertNull(broadcast("android.intent.action.ACTION_SHUTDOWN"));
        assertTrue(PrefUtil.getShutdownHandled(app));

        // Boot: the service hands it to the time keeper, which asks for a sync.
        assertEquals(Intent.ACTION_BOOT_COMPLETED, broadcast(Intent.ACTION_BOOT_COMPLETED).getAction());
        BimTestSupport.waitFor(() -> !PrefUtil.getShutdownHandled(app));
        assertTrue(PrefUtil.getClockSyncNeeded(app));

        assertEquals(Intent.ACTION_TIME_CHANGED, broadcast(Intent.ACTION_TIME_CHANGED).getAction());
        assertEquals(Intent.ACTION_TIMEZONE_CHANGED, broadcast(Intent.ACTION_TIMEZONE_CHANGED).getAction());
        assertTrue(server.requests.isEmpty());

        // Network up: with boot handled, the needed clock sync goes to the server.
        assertEquals("android.net.conn.CONNECTIVITY_CHANGE", broadcast("android.net.conn.CONNECTIVITY_CHANGE").getAction());
        BimTestSupport.waitFor(() -> PrefUtil.getClockCanBeTrusted(app) && !PrefUtil.getClockSyncNeeded(app));
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("m=cs42&p0=1001")));
    }
}
