/*
 * Checks how the journey form fetches info messages from Server and shows them. The banner runs
 * the ordinary messages together and opens their full list. An urgent message opens its own screen
 * until it is acknowledged. An urgent message fetched after its screen closed still shows on the
 * next screen. started drains the form's started intents until one targets the wanted class.
 * Clearing "last_updated_infomessages" in the "prefs" preferences lets a second screen fetch
 * again.
 */
package se.mitara.android.reseplaneraren.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.travelplan.Server;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;

@RunWith(RobolectricTestRunner.class)
public class InfoMessagesTest {

    static final String TRACK_WORK = "Track work between Lund C and Malmö C this weekend. Some local trains are replaced by buses.";
    static final String SIGNAL_FAILURE = "Signal failure at Malmö C. Expect delays for trains.";

    /**
     * Intents read before the match are discarded, so a later call sees only newer ones; null
     * means none matched.
     */
    static Intent started(Activity activity, Class<?> screen) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void theBannerShowsTheMessagesAndOpensTheirList() {
        Server.start();
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        // The banner view takes the id of the fragment tag that holds it.
        TextView banner = (TextView) form.findViewById(R.id.urgent_message_fragment);
        // The fetch completes asynchronously, so the test waits until the banner has text.
        Server.until(() -> banner.getText().toString().trim().length() > 0);
        List<String> requests = Server.requests("/infomessage.asp");
        assertEquals(1, requests.size());
        // The single request carries the customer and language query, here "cust=mitara&lang=en".
        assertTrue(requests.get(0), requests.get(0).contains("cust=mitara&lang=en"));
        // Messages are joined with eight spaces: TRACK_WORK comes first, then the start of the
        // next message. The urgent signal-failure text is kept out of the banner.
        assertTrue(banner.getText().toString(), banner.getText().toString().startsWith(TRACK_WORK + "        City bus 2"));
        assertTrue(!banner.getText().toString().contains(SIGNAL_FAILURE));

        banner.performClick();
        Intent list = started(form, InfoMessagesActivity.class);
        Activity messages = Robolectric.buildActivity(InfoMessagesActivity.class, list).setup().get();
        ListView rows = (ListView) messages.findViewById(R.id.list);
        // The list holds all three messages, including the urgent one at index 2.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals(SIGNAL_FAILURE,
                ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void anUrgentMessageIsShownUntilItIsAcknowledged() {
        Server.start();
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        Server.until(() -> ((TextView) form.findViewById(R.id.urgent_message_fragment)).getText().toString().trim().length() > 0);
        Intent urgent = started(form, UrgentInfomessage.class);
        assertEquals(1003L, urgent.getLongExtra("CASENO", 0));
        Activity screen = Robolectric.buildActivity(UrgentInfomessage.class, urgent).setup().get();
        // The shown text is expected to end in one trailing space.
        assertEquals(SIGNAL_FAILURE + " ",
                ((TextView) screen.findViewById(R.id.urgent_info_message_messagetext)).getText().toString());
        screen.findViewById(R.id.urgent_info_message_ok).performClick();
        assertTrue(screen.isFinishing());

        // The next fetch (at most one a minute) finds the same urgent message and no longer shows it.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .remove("last_updated_infomessages").commit();
        Activity again = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        // Waiting for the second request makes sure the check below runs against the new fetch,
        // not a leftover result.
        Server.until(() -> Server.requests("/infomessage.asp").size() == 2);
        Server.until(() -> ((TextView) again.findViewById(R.id.urgent_message_fragment)).getText().toString().trim().length() > 0);
        assertNull(started(again, UrgentInfomessage.class));
    }

    @Test
    public void anUrgentMessageFetchedAfterTheScreenClosedIsShownOnTheNextScreen() {
        Server.start();
        // The first screen's download runs only once that screen has closed.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<TravelplanActivity> first = Robolectric.buildActivity(TravelplanActivity.class).setup();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        first.pause().stop().destroy();
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Activity again = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        Server.until(() -> started(again, UrgentInfomessage.class) != null);
        // There are two requests: the first screen's late download and the second screen's own
        // fetch.
        assertEquals(2, Server.requests("/infomessage.asp").size());
    }
}
