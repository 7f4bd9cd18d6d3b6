/*
 * Reuses the travel-search form to create a favorite instead of running a search. The view hides
 * the time and date block, the radio group, and the subscription and favorite buttons. Saved
 * points are not loaded, and the search menu item is relabelled as done. Starting the search saves
 * an AwesomeFavorite built from the chosen points and settings through FavoriteStore, then
 * finishes the activity.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.DialogUtils;
import se.mitara.android.reseplaneraren.travelplan.BaseTravelFragment;

public class NewFavoriteFragment extends BaseTravelFragment {

  @Override
  public void loadSavedPoints() {
    // disable loadSavedPoints in super class
  }

  @Override
  public void startSearch() {
    if (this.initPrefs()) {
      // Points are compared by name only, so two different places with the same name are also
      // rejected.
      if (fromPoint.name.equals(toPoint.name)) {
        DialogUtils.showTitledMessageWithCode(getActivity(), getString(R.string.observ),
            getString(R.string.error_same_from_to), 999);
      } else {
        // addFavorite skips a favorite that equals one already stored, so a duplicate just closes
        // the screen without adding anything.
        FavoriteStore.addFavorite(getActivity().getApplicationContext(),
            new AwesomeFavorite(fromPoint, toPoint, trafficMeansMask,
                pendingCount, pendingFlags,
                transportModeDescription, priority, changeTime,
                changeStop, walkingSpeed));
        getActivity().finish();
      }
    } else {
      DialogUtils.showErrorMessage(getActivity(),
          getString(R.string.choose_to_and_from_to_add_favorite),
          999);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    MenuItem searchItem = menu.findItem(R.id.menu_search);
    searchItem.setTitle(R.string.done);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    showPosition = false;
    view.findViewById(R.id.travelplan_timedate_wrapper).setVisibility(View.GONE);
    view.findViewById(R.id.radioGroup1).setVisibility(View.GONE);
    subscriptionsButton.setVisibility(View.GONE);
    favoritesButton.setVisibility(View.GONE);
    showGlobes = false;
    onlyShowStops = false;
    // Calls the no-op override above, so no saved points are loaded.
    loadSavedPoints();
    return view;
  }

  private boolean initPrefs() {
    // True only when both endpoints have been chosen.
    return fromPoint != null && toPoint != null;
  }

  @Override
  public void onViewCreated(View view,
                            @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    removeUrgentMessage();
  }
}
