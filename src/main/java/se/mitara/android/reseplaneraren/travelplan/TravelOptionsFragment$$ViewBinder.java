/*
 * Fills the six annotated view fields of a TravelOptionsFragment by resource id from the given
 * source, and clears them again on unbind. Each view is looked up first and then cast to the
 * declared type of its field. The same six fields are set in bind and nulled in unbind, so the two
 * lists must change together.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.view.View;

import butterknife.ButterKnife;

import se.mitara.android.reseplaneraren.R;

public class TravelOptionsFragment$$ViewBinder<T extends se.mitara.android.reseplaneraren.travelplan.TravelOptionsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the field, when the id is absent. A layout missing one of
    // these ids therefore fails at bind time rather than later with a null field.
    view = finder.findRequiredView(source, R.id.travelplan_traficmenasbutton, "field 'trafficMeansButton'");
    // castView converts the found view to the field's type and fails with the same field
    // description if the view is of another class.
    target.trafficMeansButton = finder.castView(view, R.id.travelplan_traficmenasbutton, "field 'trafficMeansButton'");
    view = finder.findRequiredView(source, R.id.travelplan_traficmeans_description, "field 'trafficMeansDescription'");
    target.trafficMeansDescription = finder.castView(view, R.id.travelplan_traficmeans_description, "field 'trafficMeansDescription'");
    view = finder.findRequiredView(source, R.id.travel_options_walkingspeed_group, "field 'walkingSpeedGroup'");
    target.walkingSpeedGroup = finder.castView(view, R.id.travel_options_walkingspeed_group, "field 'walkingSpeedGroup'");
    view = finder.findRequiredView(source, R.id.travel_options_changetime_group, "field 'changeTimeGroup'");
    target.changeTimeGroup = finder.castView(view, R.id.travel_options_changetime_group, "field 'changeTimeGroup'");
    view = finder.findRequiredView(source, R.id.travel_options_priority_group, "field 'priorityGroup'");
    target.priorityGroup = finder.castView(view, R.id.travel_options_priority_group, "field 'priorityGroup'");
    view = finder.findRequiredView(source, R.id.travel_options_switch_stop, "field 'switchStopSwitch'");
    target.switchStopSwitch = finder.castView(view, R.id.travel_options_switch_stop, "field 'switchStopSwitch'");
  }

  @Override
  public void unbind(T target) {
    // After unbind, any use of these fields in the fragment throws a NullPointerException instead
    // of touching a view that is no longer shown.
    target.trafficMeansButton = null;
    target.trafficMeansDescription = null;
    target.walkingSpeedGroup = null;
    target.changeTimeGroup = null;
    target.priorityGroup = null;
    target.switchStopSwitch = null;
  }
}
