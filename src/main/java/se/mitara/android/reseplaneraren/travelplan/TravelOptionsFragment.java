/*
 * Reads the starting choices from the host activity's launch intent in onCreate and uses them in
 * onCreateView to check the matching radio buttons and the switch. After that the widgets
 * themselves hold the current choices. The traffic means selection lives in the inherited
 * trafficMeansMask, pendingCount and pendingFlags fields, which the loading callbacks overwrite
 * through updateTrafficMeans. The done menu item reads every widget, packs the values into a
 * result intent under the same keys onCreate reads, and finishes the activity.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import se.mitara.android.reseplaneraren.R;

/**
 * Lets the user pick travel plan options (traffic means, priority, change
 * time, stops and walking speed) and returns them as the activity result.
 */
public class TravelOptionsFragment extends TrafficMeansFragment {

    /**
     * ButterKnife.bind in onCreateView assigns these views, so they are null until the view exists
     * and must not be used from onCreate.
     */
    protected @Bind(R.id.travel_options_walkingspeed_group) RadioGroup walkingSpeedGroup;
    protected @Bind(R.id.travel_options_changetime_group) RadioGroup changeTimeGroup;
    protected @Bind(R.id.travel_options_priority_group) RadioGroup priorityGroup;
    protected @Bind(R.id.travel_options_switch_stop) SwitchCompat switchStopSwitch;
    protected @Bind(R.id.travelplan_traficmeans_description) TextView trafficMeansDescription;
    protected @Bind(R.id.travelplan_traficmenasbutton) Button trafficMeansButton;

    /**
     * Carried from the launch intent, or from the latest updateTrafficMeans call, into the result
     * intent; this fragment never shows it on screen.
     */
    private String transportModeDescription;

    /**
     * walkingSpeed can have three options 0 = normal 1 = slow 2 = fast
     */
    private int walkingSpeedOption;
    /**
     * changeTimeSpeed can have three options 0 = normal 1 = +5min 2 = +10min
     */
    private int changeTimeOption;
    /**
     * priority can have two options 0 = normal 1 = fewest_changes
     */
    private int priorityOption;
    /**
     * stopSwitch can have two options 0 = normal 1 = on
     */
    private int stopSwitchOption;

    /**
     * The slow button gives 1 and the fast button gives 2. The normal button, or no checked button
     * (id -1), gives 0.
     */
    private int getWalkingSpeedOption() {
        int walkingSpeedOption = 0;
        switch (walkingSpeedGroup.getCheckedRadioButtonId()) {
        case R.id.travel_options_walkingspeed_slow:
            walkingSpeedOption = 1;
            break;
        case R.id.travel_options_walkingspeed_fast:
            walkingSpeedOption = 2;
            break;
        default:
            walkingSpeedOption = 0;
            break;
        }
        return walkingSpeedOption;
    }

    /**
     * Gives 1 when the stop switch is on and 0 otherwise, the inverse of how onCreateView turns
     * the stored value back into the switch state.
     */
    private int getStopSwitchOption() {
        return switchStopSwitch.isChecked() ? 1 : 0;
    }

    /**
     * Plus five gives 1, plus ten gives 2, and anything else, including no selection, gives 0.
     * onCreateView uses these codes directly as child indexes, so the buttons must stay in the
     * order normal, plus five, plus ten.
     */
    private int getChangeTimeOption() {
        int changeTimeOption = 0;
        switch (changeTimeGroup.getCheckedRadioButtonId()) {
        case R.id.travel_options_changetime_plus_five:
            changeTimeOption = 1;
            break;
        case R.id.travel_options_changetime_plus_ten:
            changeTimeOption = 2;
            break;
        default:
            changeTimeOption = 0;
            break;
        }
        return changeTimeOption;
    }

    /**
     * Only the fewest changes button gives 1; every other state, including no selection, gives 0.
     */
    private int getPriorityOption() {
        int priorityOption = 0;
        switch (priorityGroup.getCheckedRadioButtonId()) {
        case R.id.travel_options_priority_fewest_changes:
            priorityOption = 1;
            break;
        default:
            priorityOption = 0;
            break;
        }
        return priorityOption;
    }

    /**
     * The values come from the widgets at call time, not from the fields set in onCreate, so the
     * result reflects what the user has chosen. Because the keys match the ones onCreate reads,
     * passing these extras back as launch extras reopens the screen with the same choices.
     * pendingCount goes under the checked key and pendingFlags under the count key, the same
     * pairing onCreate uses when reading.
     */
    public void sendResult() {
        Intent intent = new Intent();
        intent.putExtra("option_traffic_means", trafficMeansMask);
        intent.putExtra("option_priority", getPriorityOption());
        intent.putExtra("option_change_time", getChangeTimeOption());
        intent.putExtra("option_change_stop", getStopSwitchOption());
        intent.putExtra("option_walking_speed", getWalkingSpeedOption());
        intent.putExtra("option_transport_modes_checked", this.pendingCount);
        intent.putExtra("option_transport_modes_count", this.pendingFlags);
        intent.putExtra("transport_mode_description", transportModeDescription);
        // The result is set before finish so the caller receives this intent together with
        // RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK, intent);

        getActivity().finish();
    }

    /**
     * Stores the traffic means selection and shows how many of them are checked.
     * 
     * @param count
     * @param flags
     * @param trafficMeansMask
     * @param transportModeDescription
     */
    public void updateTrafficMeans(int count, int flags, int trafficMeansMask, String transportModeDescription) {
        // The first argument is stored in pendingFlags and the second in pendingCount. The callers
        // in this class pass their values in the matching order: onCreateView passes pendingFlags
        // first and so gets it back in the same field.
        this.pendingFlags = count;
        this.pendingCount = flags;
        this.trafficMeansMask = trafficMeansMask;
        this.transportModeDescription = transportModeDescription;
        // When both values are 0 the description is cleared. Otherwise R.string.d_of_d is
        // formatted with flags first and count second, so flags 3 and count 7 fill the two numbers
        // with 3 and 7.
        if (flags == 0 && count == 0) {
            trafficMeansDescription.setText(null);
        } else {
            trafficMeansDescription.setText(String.format(getString(R.string.d_of_d), flags, count));
        }
    }

    @Override
    protected void setLoading(boolean loading) {
        // The button is disabled while loading, so its click handler cannot start loadTrafficMeans
        // again until something re-enables it.
        if (loading) {
            trafficMeansDescription.setText(R.string.loading_travel_options);
            trafficMeansButton.setEnabled(false);
        } else {
            // Setting an empty string drops the loading text; the counts come back only when
            // updateTrafficMeans runs again.
            trafficMeansDescription.setText("");
            trafficMeansButton.setEnabled(true);
        }
    }

    @Override
    public void onModesSelected(String[] names, int selectedCount, int weightSum, String summary) {
        // Arguments shift position on the way in: the array length lands in pendingFlags,
        // selectedCount in pendingCount, weightSum in trafficMeansMask and summary in
        // transportModeDescription. For example, 5 names with selectedCount 2 and weightSum 6 store
        // pendingFlags 5, pendingCount 2 and mask 6, and the text is formatted with 2 and 5.
        updateTrafficMeans(names.length, selectedCount, weightSum, summary);
    }

    @Override
    public void onTrafficMeansReady() {
        // Passes the stored values back in only to redraw the description text. pendingFlags goes
        // in first, and the method stores the first argument in pendingFlags, so every field keeps
        // its value.
        updateTrafficMeans(pendingFlags, pendingCount, trafficMeansMask, transportModeDescription);
        trafficMeansButton.setEnabled(true);
    }

    @Override
    protected void onTrafficMeansFailed() {
        // On failure the loading text is cleared and the button re-enabled so the user can try
        // again; the earlier counts are not redrawn.
        setLoading(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the done item, the only path
        // to sendResult, would not appear.
        setHasOptionsMenu(true);

        // Each int extra defaults to 0 when missing, which selects the normal choice in each
        // group. transportModeDescription stays null if it is absent.
        Intent intent = getActivity().getIntent();
        trafficMeansMask = intent.getIntExtra("option_traffic_means", 0);
        priorityOption = intent.getIntExtra("option_priority", 0);
        changeTimeOption = intent.getIntExtra("option_change_time", 0);
        stopSwitchOption = intent.getIntExtra("option_change_stop", 0);
        walkingSpeedOption = intent.getIntExtra("option_walking_speed", 0);
        pendingCount = intent.getIntExtra("option_transport_modes_checked", 0);
        pendingFlags = intent.getIntExtra("option_transport_modes_count", 0);
        transportModeDescription = intent.getStringExtra("transport_mode_description");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.travel_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.travel_options_fragment, container, false);
        // Must run before any bound field is used below; it fills the @Bind fields through the
        // matching ViewBinder.
        ButterKnife.bind(this, v);

        trafficMeansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This click is the only place here that starts the inherited loadTrafficMeans.
                loadTrafficMeans();
            }
        });

        ((Checkable) priorityGroup.getChildAt(priorityOption)).setChecked(true);
        ((Checkable) changeTimeGroup.getChildAt(changeTimeOption)).setChecked(true);
        // The priority and change time codes above are used directly as child indexes. The walking
        // speed buttons, however, are ordered slow, normal, fast, while the stored codes are
        // normal 0, slow 1, fast 2. So the code is remapped to a child index here, and an unknown
        // code falls back to the normal button at index 1.
        int walkingSpeedPosition = 0;
        switch (walkingSpeedOption) {
        case 0:
            walkingSpeedPosition = 1; // Default
            break;
        case 1:
            walkingSpeedPosition = 0; // Slow
            break;
        case 2:
            walkingSpeedPosition = 2; // Fast
            break;
        default:
            walkingSpeedPosition = 1;
        }
        ((Checkable) walkingSpeedGroup.getChildAt(walkingSpeedPosition)).setChecked(true);
        // Only a stored 1 turns the switch on; any other value leaves it off.
        switchStopSwitch.setChecked(stopSwitchOption == 1);

        // Redraws the traffic means description from the values read in onCreate. pendingFlags
        // goes in first, and updateTrafficMeans stores it back into pendingFlags.
        updateTrafficMeans(pendingFlags, pendingCount, trafficMeansMask, transportModeDescription);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_done:
            sendResult();
            break;
        }
        // For the done item, sendResult has already finished the activity; super still receives
        // the call so other items get the default handling.
        return super.onOptionsItemSelected(item);
    }

}
