/*
 * Walks through the app as a user would and prints each screen as an indented text tree instead of
 * asserting. start brings up the local servers and finds the launcher activity through the package
 * manager. It then creates the splash, waits out its timer and opens the dashboard from the intent
 * the splash started. Next it taps each visible dashboard entry and opens whatever that starts.
 * show idles the main looper so pending UI work is done, then print walks the view tree below the
 * content view.
 */
package se.mitara.android.reseplaneraren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TicketServer;
import stubs.TravelServer;

/**
 * Starts the app the way its host does and prints what its screens show:
 * mvn -B -q test -Dtest=Start
 * Robolectric starts the manifest's launcher activity; the splash opens the dashboard, and each
 * dashboard entry is tapped in turn. Surefire's default pattern leaves this class out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The local replacement servers in stubs/server. */
    private static void startServers() throws Exception {
        TravelServer.ensureStarted();
        new TicketServer().start(TicketServer.DEFAULT_PORT);
    }

    /**
     * Hidden views are skipped together with their whole subtree. A text view prints its text, or
     * its hint when the text is empty, and nothing when both are blank, so an empty EditText with
     * hint "From" prints "[EditText] From". A WebView prints its last loaded URL and its children
     * are not visited. Any other group recurses with two more spaces of indent.
     */
    private static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.toString().trim().length() > 0) {
                out.append(indent).append("[").append(view.getClass().getSimpleName()).append("] ")
                        .append(shown).append('\n');
            }
        }
        if (view instanceof WebView) {
            out.append(indent).append("[WebView] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    private static void show(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle()).append('\n');
        // Printing starts at the content view, so the window decoration is left out; the title
        // appears in the header line instead.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "", out);
        System.out.print(out);
    }

    private static Activity open(Intent intent) {
        try {
            // The target class is loaded by name from the intent. A ClassNotFoundException is
            // rethrown unchecked so the tap loop's catch can report it.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void start() throws Exception {
        startServers();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // The first launcher match is used, and get(0) throws if there is none. The built activity
        // is SplashActivity regardless; the resolved name is only set on the intent it receives.
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(SplashActivity.class, launcher).create().get();
        show(splash);

        splash.splashTimer.get();
        shadowOf(Looper.getMainLooper()).idle();
        Activity main = open(shadowOf(splash).getNextStartedActivity());
        show(main);

        int[] entries = {R.id.main_travelplan_text, R.id.main_timetables_text, R.id.main_stops_text,
                R.id.main_tickets_text, R.id.main_traffic_info_text};
        for (int entry : entries) {
            View button = main.findViewById(entry);
            // Entries hidden in this build are skipped, so the run only shows taps a user could
            // make.
            if (button.getVisibility() != View.VISIBLE) {
                continue;
            }
            System.out.println();
            System.out.println("-> tap " + ((TextView) button).getText());
            button.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            try {
                // A failure to load or build the screen is printed and the loop goes on. If the
                // tap started nothing, next is null and open throws a NullPointerException, which
                // is reported the same way as "== null could not start here".
                show(open(next));
            } catch (RuntimeException e) {
                System.out.println("== " + next + " could not start here: " + e);
            }
        }
    }
}
