package se.mitara.android.reseplaneraren.travelplan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import stubs.TravelServer;

/** The local travel server for the tests, and waiting for what the app fetches from it. */
public final class Server {

    private Server() {
    }

    /** Starts the server once and forgets what it received before. */
    public static TravelServer start() {
        TravelServer server = TravelServer.ensureStarted();
        server.reset();
        return server;
    }

    /** The text of the dialog shown last. */
    public static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(20);
        }
    }

    /** The requests the server received for a page (lower-case path, e.g. "/resultspage.asp"). */
    public static List<String> requests(String page) {
        List<String> found = new ArrayList<>();
        for (String r : TravelServer.ensureStarted().requests()) {
            String path = r.contains("?") ? r.substring(0, r.indexOf('?')) : r;
            if (path.toLowerCase().replaceAll("/+", "/").equals(page)) {
                found.add(r);
            }
        }
        return found;
    }
}
