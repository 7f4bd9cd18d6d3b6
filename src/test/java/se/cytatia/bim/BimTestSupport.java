package se.cytatia.bim;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.TicketServer;

import se.cytatia.bim.fragment.TicketFragment;
import se.cytatia.bim.service.TimeTicker;
import se.cytatia.bim.util.PrefUtil;

/**
 * Test support for the ticket module: the local ticket server (started once, its address set in
 * bim.serverUrl before the module reads it), a fresh module state per test, and waiting on
 * replies that arrive through background threads and the main looper.
 */
public final class BimTestSupport {

    /** The registered user of the server's data set. */
    public static final String PHONE = "46701234567";
    public static final String APP_ID = "1001";
    public static final String GUID = "0a1b2c3d4e5f";

    private static PayingTicketServer sServer;

    /** The ticket server whose payments test code may make paid. */
    public static class PayingTicketServer extends TicketServer {
        private volatile boolean paid;

        public void setPaymentPaid(boolean paid) {
            this.paid = paid;
        }

        @Override
        protected boolean paymentPaid() {
            return paid;
        }
    }

    private BimTestSupport() {
    }

    public static synchronized PayingTicketServer server() {
        if (sServer == null) {
            sServer = new PayingTicketServer();
            try {
                sServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("bim.serverUrl", sServer.getUrl());
        }
        return sServer;
    }

    /** Restores the server's data set and drops the module's singletons of an earlier test. */
    public static PayingTicketServer reset() throws Exception {
        PayingTicketServer server = server();
        server.reset();
        server.setPaymentPaid(false);
        stopTicker();
        String[][] singletons = {
                {"se.cytatia.bim.constants.BimConstants", "sInstance"},
                {"se.cytatia.bim.constants.BimConstants", "APP_ID"},
                {"se.cytatia.bim.http.model.control.ServerCommunicator", "sInstance"},
                {"se.cytatia.bim.db.DatabaseAdapter", "mInstance"},
                {"se.cytatia.bim.db.DatabaseHelper", "mInstance"},
                {"se.cytatia.bim.service.TemplateHandler", "mInstance"},
                {"se.cytatia.bim.service.FetchedTicketsHandler", "mInstance"},
                {"se.cytatia.bim.service.TicketSynchHandler", "mInstance"},
                {"se.cytatia.bim.service.StatusRepportHandler", "mInstance"},
                {"se.cytatia.bim.service.TicketHandler", "mInstance"},
                {"se.cytatia.bim.service.PendingTicketsHandler", "mInstance"},
                {"se.cytatia.bim.service.CreditCardHandler", "mInstance"},
                {"se.cytatia.bim.service.TimeTicker", "mInstance"},
        };
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        return server;
    }

    /**
     * A ticket fragment an earlier test left open keeps the ticker's thread posting to the
     * fragment's handler on the main looper, where it would build this test's time keeper on the
     * old application: stops the thread, then drops what it posted.
     */
    private static void stopTicker() throws Exception {
        Object ticker = field(TimeTicker.class, null, "mInstance");
        if (ticker == null) {
            return;
        }
        ScheduledThreadPoolExecutor exec = (ScheduledThreadPoolExecutor) field(TimeTicker.class, ticker, "exec");
        if (exec != null) {
            exec.shutdownNow();
            exec.awaitTermination(10, TimeUnit.SECONDS);
        }
        for (Object listener : (List<?>) field(TimeTicker.class, ticker, "tfList")) {
            ((Handler) field(TicketFragment.class, listener, "mHandler")).removeCallbacksAndMessages(null);
        }
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Stores the server's registered user in the app's preferences, as registration does. */
    public static void registerUser(Context context) {
        PrefUtil.setApplicationAppidPref(context, APP_ID);
        PrefUtil.setApplicationGuidPref(context, GUID);
        PrefUtil.setRegistredPhoneNumber(context, PHONE);
        PrefUtil.setIsApplicationRegistredAndConfirmedPref(context, true);
        PrefUtil.setIsInitiated(context, true);
    }

    /**
     * Starts RegisterActivity as the dashboard's ticket button does, for a registered user; it
     * forwards to the archive, which is started with the intent it was given.
     */
    public static TicketArchiveActivity startArchive(Context context) throws InterruptedException {
        registerUser(context);
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent("se.cytatia.bim.ticketarchive.START").putExtra("lang", "sv")).setup();
        waitFor(() -> register.get().isFinishing());
        Intent archive = shadowOf(register.get()).getNextStartedActivity();
        return Robolectric.buildActivity(TicketArchiveActivity.class, archive).setup().get();
    }

    public static InputStream keystore(Context context) {
        return context.getResources().openRawResource(R.raw.keystore);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
