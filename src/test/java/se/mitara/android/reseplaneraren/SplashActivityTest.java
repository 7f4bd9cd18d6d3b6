/*
 * Checks the two ways the splash hands over to the dashboard: its splashTimer running out, and a
 * tap on the splash text. The test reads the splashTimer field directly, calling get to wait out
 * the delay and isCancelled to see whether a tap stopped it. After the wait, idling the main
 * looper runs any work queued there before the started intents are read.
 */
package se.mitara.android.reseplaneraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void theSplashOpensTheDashboardWhenItsSecondIsOver() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Straight after create, nothing has been started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // get blocks until the timer is done, and the following idle lets whatever it queued on
        // the main thread run.
        splash.splashTimer.get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // A second read finds no further intent, so the timer started the dashboard just once.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aTapOnTheSplashOpensTheDashboardAtOnceAndOnlyOnce() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        splash.findViewById(R.id.splash_text).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The tap cancels the timer. Idling afterwards and still finding no second intent shows
        // the cancelled timer starts nothing more.
        assertTrue(splash.splashTimer.isCancelled());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
