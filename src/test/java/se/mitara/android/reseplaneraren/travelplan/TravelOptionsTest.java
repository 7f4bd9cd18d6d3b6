/*
 * Runs the options screen that the journey form launches and changes the walking speed. It unticks
 * one traffic mode in the modes dialog, hands the options result back to the form and checks the
 * search intent. The launch intent captured from the form both builds the options activity and is
 * passed to receiveResult, so the form gets the result against its own request. The modes dialog
 * is waited for with Server.until because it appears only after background work.
 */
package se.mitara.android.reseplaneraren.travelplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.mitara.android.reseplaneraren.R;

@RunWith(RobolectricTestRunner.class)
public class TravelOptionsTest {

    @Test
    public void theChosenTrafficMeansAndOptionsReachTheSearch() {
        Server.start();
        Activity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
        JourneyPlannerTest.choose(form, R.id.travelplan_stopfieldfrom, JourneyPlannerTest.stop("Malmö C", "80000"));
        JourneyPlannerTest.choose(form, R.id.travelplan_stopfieldto, JourneyPlannerTest.stop("Lund C", "81216"));
        form.findViewById(R.id.options).performClick();
        Intent launch = shadowOf(form).getNextStartedActivity();
        Activity options = Robolectric.buildActivity(TravelOptionsActivity.class, launch).setup().get();

        options.findViewById(R.id.travel_options_walkingspeed_fast).performClick();
        options.findViewById(R.id.travelplan_traficmenasbutton).performClick();
        Server.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = modes.getListView();
        // Unticks the first mode offered (city bus, id 1).
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView description = (TextView) options.findViewById(R.id.travelplan_traficmeans_description);
        // Filled with count - 2 and count: the city bus was just unticked and the car was never
        // ticked, so two of the offered modes are off.
        assertEquals(String.format(options.getString(R.string.d_of_d), list.getCount() - 2, list.getCount()),
                description.getText().toString());

        shadowOf(options).clickMenuItem(R.id.menu_done);
        assertTrue(options.isFinishing());
        // Delivers the options screen's result code and data to the form as a finished
        // sub-activity would; without it the search would keep the form's earlier choices.
        shadowOf(form).receiveResult(launch, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        shadowOf(form).clickMenuItem(R.id.menu_search);

        Intent search = JourneyPlannerTest.searchStarted(form);
        // Regional bus, local train and train: 2 + 4 + 8; the car was never ticked.
        assertEquals("14", search.getStringExtra("transportMode"));
        // The fast walking speed button arrives as the value 2.
        assertEquals(2, search.getIntExtra("option_walking_speed", -1));
    }
}
