/*
 * Drives the saved-timetables screen and the timetable search screen under Robolectric against the
 * test server, following one timetable through search, download, listing, opening, refresh, update
 * and deletion. Server is started before each test, and every request it receives is recorded. The
 * helpers count the recorded requests, trigger an action, wait with until for a new request or
 * view state, and then idle the main looper so that posted UI work runs. download starts from the
 * saved screen's menu. outdatedTimetable reuses download and then makes the kept file stale, so
 * that the next saved screen is offered a newer version.
 */
package se.mitara.android.reseplaneraren.timetables;

import static se.mitara.android.reseplaneraren.stops.Screens.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.mitara.android.reseplaneraren.travelplan.Server.until;
import static se.mitara.android.reseplaneraren.stops.Screens.text;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.TimetableStore;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.travelplan.Server;

@RunWith(RobolectricTestRunner.class)
public class TimetablesTest {

    /**
     * Every test here reads from and counts requests to the test server, so it is started before
     * each one.
     */
    @Before
    public void startServer() {
        Server.start();
    }

    /**
     * Inflates each adapter row fresh with getView and no recycled view, and ends each row's
     * visible texts with "--\n". For example, a row with a title and a subtitle gives
     * "title\nsubtitle\n--\n", which lets a test compare a whole list as one string.
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            out.append(text(list.getAdapter().getView(i, null, list))).append("--\n");
        return out.toString();
    }

    /** The saved timetables screen, once its silent update check has been answered. */
    private TimetablesActivity savedTimetables() {
        // Counted before the screen is built, so the wait below ends only on the check sent by
        // this new screen and not on one sent by an earlier screen in the same test.
        int checks = requests("timetableUpdates.asp").size();
        TimetablesActivity screen = Robolectric.buildActivity(TimetablesActivity.class).setup().get();
        until(() -> requests("timetableUpdates.asp").size() > checks);
        // Seeing the request arrive does not run the screen's handling of the answer; idling the
        // main looper lets that posted work finish before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Every item whose text equals name is selected in turn, so the last match wins. If nothing
     * matches, the selection stays as it was. Idling the looper afterwards lets the selection
     * listener run.
     */
    private static void choose(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(name))
                spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the timetables of Lund, then its Pågatåg lines, then line 101, taps the one found and
     * waits until its file was kept and handed to a viewer.
     */
    private TimetableInfo download(TimetablesActivity saved) {
        // Under Robolectric, the menu click only records the intent, so the search activity is
        // built from that intent by hand.
        shadowOf(saved).clickMenuItem(R.id.menu_search);
        Intent opened = shadowOf(saved).getNextStartedActivity();
        TimetablesSearchActivity search = Robolectric.buildActivity(TimetablesSearchActivity.class, opened).setup().get();
        Spinner types = (Spinner) search.findViewById(R.id.traffic_spinner);
        Spinner municipalities = (Spinner) search.findViewById(R.id.municipality_spinner);
        // The spinners are used only once the type spinner has an adapter, that is, once the
        // screen has loaded its choices.
        until(() -> types.getAdapter() != null);
        ListView found = (ListView) search.findViewById(android.R.id.list);
        choose(municipalities, "Lund");
        // Choosing the municipality alone already fills the result list. The test server answers
        // with three timetables for Lund.
        until(() -> found.getAdapter() != null && found.getCount() == 3);
        choose(types, "Pågatåg");
        // Choosing a line type must leave the municipality as chosen. The loop below requires the
        // "all municipalities" entry to appear exactly once, not once per reload.
        assertEquals("Lund", municipalities.getSelectedItem().toString());
        int placeholders = 0;
        for (int i = 0; i < municipalities.getCount(); i++)
            if (municipalities.getItemAtPosition(i).toString().equals(search.getString(R.string.all_municipalities)))
                placeholders++;
        assertEquals(1, placeholders);
        ((EditText) search.findViewById(R.id.line_field)).setText("101");
        until(() -> requests("timetableQuery.asp").contains(
                "/timetableQuery.asp?&cust=mitara&searchstring=101&municipalityid=1281&linetypekey=4"));
        // Typing showed the loading row; only the newest query's result hides it (the replaced
        // query of Pågatåg in Lund lists the same line).
        until(() -> search.findViewById(R.id.secondary_loading).getVisibility() == View.GONE);
        assertEquals(1, found.getCount());
        assertTrue(rows(found), rows(found).startsWith("Pågatåg 101 Helsingborg\n"));

        // Tapping the only row starts the download. The wait ends once a viewer activity has been
        // queued, which happens only after the file is stored.
        found.performItemClick(null, 0, 0);
        until(() -> shadowOf(search).peekNextStartedActivity() != null);
        assertEquals(2, requests("tidtabeller/tidtabell-101.pdf").size());
        // The downloaded timetable is the first saved entry. Its file takes the server file's name
        // and must not be empty.
        TimetableInfo kept = TimetableStore.loadTimetables(search).get(0);
        File file = new File(kept.getAbsoluteFile(search));
        assertTrue(file.getName(), file.getName().equals("tidtabell-101.pdf") && file.length() > 0);
        Intent viewer = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer is handed a file URI built from the kept file's path, typed as a PDF.
        assertEquals("file://" + file.getPath(), viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());
        return kept;
    }

    @Test
    public void aTimetableFoundByLineTypeIsKeptOpenedListedAndDeleted() throws Exception {
        // Passing the first saved screen into download also means its silent update check has
        // already been counted.
        TimetablesActivity saved = savedTimetables();
        TimetableInfo kept = download(saved);

        // Reopening the saved screen sends a new update check that names each kept file followed
        // by the date it was kept.
        TimetablesActivity again = savedTimetables();
        // Today's date in Stockholm as LocalDate.toString writes it (yyyy-MM-dd). The '#' between
        // the file name and the date reaches the server encoded as %23.
        String today = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Stockholm")).toString();
        List<String> checks = requests("timetableUpdates.asp");
        assertEquals("/timetableUpdates.asp?cust=mitara&tables=tidtabell-101.pdf%23" + today, checks.get(checks.size() - 1));
        ListView list = (ListView) again.findViewById(android.R.id.list);
        // The kept row shows the name line, then the subtitle, and nothing else.
        assertEquals("Pågatåg 101 Helsingborg\n" + kept.getSubtitle() + "\n--\n", rows(list));
        list.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(again).getNextStartedActivity();
        assertEquals("file://" + kept.getAbsoluteFile(again), viewer.getDataString());

        // The refresh button lives in a row built by getView, so its click listener is set by the
        // adapter itself rather than by the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.refresh).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(again.getString(R.string.update_complete), ShadowToast.getTextOfLatestToast());
        checks = requests("timetableUpdates.asp");
        // The three checks are one from each of the two saved screens opened in this test, plus
        // one from the refresh.
        assertEquals(3, checks.size());

        // In edit mode a tap checks the row instead of opening it. The delete item is then clicked
        // through the window's view tree.
        shadowOf(again).clickMenuItem(R.id.menu_edit);
        list.performItemClick(null, 0, 0);
        assertTrue(list.isItemChecked(0));
        again.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting has to remove the list row, the stored entry and the file on disk, all three.
        assertEquals(0, list.getCount());
        assertTrue(TimetableStore.loadTimetables(again).isEmpty());
        assertFalse(new File(kept.getAbsoluteFile(again)).exists());
    }

    /** A downloaded timetable whose kept file is older than the server's version; returns the file. */
    private File outdatedTimetable() throws Exception {
        // Writing the three bytes "old" and setting the modification time to the epoch makes the
        // kept copy older than the server's. The later waits for length greater than 3 detect that
        // a real download has replaced it.
        TimetableInfo kept = download(savedTimetables());
        File file = new File(kept.getAbsoluteFile(RuntimeEnvironment.getApplication()));
        Files.write(file.toPath(), "old".getBytes());
        file.setLastModified(0);
        return file;
    }

    @Test
    public void aKeptTimetableWithANewerVersionIsDownloadedAgainWhenTheUserAgrees() throws Exception {
        File file = outdatedTimetable();

        TimetablesActivity saved = savedTimetables();
        // Opening the screen sends the update check, and its answer brings up the question dialog.
        // The wait ends once that dialog is the latest one.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version is available for 101. Do you want to update?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends once the file has grown past the 3 bytes written by outdatedTimetable.
        // "%PDF" is how a PDF file begins.
        until(() -> file.length() > 3);
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF"));
        // Updating overwrites the kept entry; it does not add a second one.
        assertEquals(1, TimetableStore.loadTimetables(saved).size());
    }

    @Test
    public void refreshingATimetableWithANewerVersionDownloadsItAndClosesTheUpdatingDialog() throws Exception {
        File file = outdatedTimetable();
        TimetablesActivity saved = savedTimetables();
        // The offer is declined here, so that the row's refresh button is what downloads the newer
        // version.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ListView list = (ListView) saved.findViewById(android.R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.refresh).performClick();
        // The progress dialog appears at once on refresh, so it is captured before waiting.
        ProgressDialog updating = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The wait ends when a different dialog has become the latest and is no longer showing. By
        // then the update has finished, and the captured progress dialog must be closed too.
        until(() -> ShadowDialog.getLatestDialog() != updating && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF"));
        assertFalse(updating.isShowing());
    }
}
