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

/**
 * Reuses the travel-planning form for departures from a single stop: the destination fields are
 * hidden and the From field picks the stop.
 */
public class StopsFragment extends BaseTravelFragment {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void openStopResults() {
        Intent i = new Intent();
        if(selectedPoint != null) {
            HistoryStore.addToHistory(getActivity().getApplicationContext(), selectedPoint);
            i.setClass(getActivity(), StopsResult.class);
            // The point id must be numeric text; anything else throws NumberFormatException before
            // the result screen starts.
            i.putExtra("selPointFrkey", Integer.parseInt(selectedPoint.id));
            // A checked box maps to direction 0 and an unchecked one to 1.
            int direction = directionCheckBox.isChecked() ? 0 : 1;
            i.putExtra("selDirection", direction);
            i.putExtra("station", selectedPoint.name);
            // The mode is sent as a string and only when it is 0 or more; a negative value leaves
            // the extra out.
            if (transportMode > -1) {
                i.putExtra("transportMode", transportMode + "");
            }

            launchIntent(i);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.from_label)).setText(R.string.travel_alternatives_from_name);

        fromText.setText("");
        view.findViewById(R.id.to_label).setVisibility(View.GONE);
        toField.setVisibility(View.GONE);
        changeButton.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);

        showFrom = true;
        showTo = true;
        showDate = true;

        // These preferences are kept apart from the travel planner's own, under their own name.
        prefs = getActivity().getSharedPreferences("Stoppref", Context.MODE_PRIVATE);
        selectedPoint = null;
        // The selection is cleared before resetState, so the From field starts empty on each new
        // view.
        resetState();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A return trip has no meaning for a departure list, so this menu entry is dropped.
        menu.removeItem(R.id.menu_retur);
    }
}
