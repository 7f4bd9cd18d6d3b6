/*
 * Reuses the shared travel-search form as a departures-from-one-stop form. onCreateView hides the
 * destination, favorites and subscription controls, limits lookups to stops, and loads the last
 * choice from its own preference file. startSearch records the chosen stop in history and opens
 * StopsResult with the stop id, direction, name and optional transport mask. The options menu
 * drops the menu_retur item.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.HistoryStore;
import se.mitara.android.reseplaneraren.travelplan.BaseTravelFragment;

public class StopsFragment extends BaseTravelFragment {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startSearch() {
        Intent i = new Intent();
        // With no stop chosen, the search does nothing and no activity is started.
        if(fromPoint != null) {
            HistoryStore.addToHistory(getActivity().getApplicationContext(), fromPoint);
            i.setClass(getActivity(), StopsResult.class);
            i.putExtra("selPointFrkey", Integer.parseInt(fromPoint.id));
            // A checked departure button maps to direction 0 and an unchecked one to 1.
            int direction = departureRadio.isChecked() ? 0 : 1;
            i.putExtra("selDirection", direction);
            i.putExtra("station", fromPoint.name);
            // A mask of -1 leaves the extra out, so StopsResult receives no transportMode. Any
            // other value is passed as a string.
            if (trafficMeansMask > -1) {
                i.putExtra("transportMode", trafficMeansMask + "");
            }

            startSearchActivity(i);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.from_label)).setText(R.string.travel_alternatives_from_name);

        // The parent view is reused: the destination field and the favorites and subscriptions
        // buttons are hidden rather than removed.
        fromStopField.setText("");
        view.findViewById(R.id.to_label).setVisibility(View.GONE);
        toStopField.setVisibility(View.GONE);
        favoritesButton.setVisibility(View.GONE);
        subscriptionsButton.setVisibility(View.GONE);

        // These flags make the shared form offer globes and the current position, and list only
        // stops.
        showGlobes = true;
        showPosition = true;
        onlyShowStops = true;

        // prefs is switched to the private "Stoppref" file before loadSavedPoints runs.
        prefs = getActivity().getSharedPreferences("Stoppref", Context.MODE_PRIVATE);
        fromPoint = null;
        // The selection is cleared before loadSavedPoints, so the From field shows the stop last
        // chosen on this form, or nothing.
        loadSavedPoints();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.menu_retur);
    }
}
