/*
 * Shows a list of zone names, one per row, in a TextView set to an Arial font loaded from the
 * app's assets. A view holder is created when a row view is inflated and stored in the view's tag.
 * A recycled view gets its holder back from the tag, so the TextView is looked up only once per
 * inflated view.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import se.cytatia.bim.R;

public class TicketZoneAdapter extends ArrayAdapter<String> {

  private final int resId;
  private final List<String> items;

  private Typeface faceArial;
  
  private LayoutInflater mInflater;
  
  public TicketZoneAdapter(Context context, int features, List<String> items) {
    super(context, features, items);
    resId = features;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.items = items;

    // The typeface is loaded once per adapter and shared by every row.
    faceArial = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/arial.ttf");
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    View view = convertView;
    if (view == null) {
      view = mInflater.inflate(resId, parent, false);
      holder = new ViewHolder(view);
      view.setTag(holder);
      // The font is set only on inflation, because a recycled view keeps the typeface it already
      // has.
      holder.zone.setTypeface(faceArial);
    } else {
      holder = (ViewHolder) view.getTag();
    }
      
    holder.zone.setText(items.get(position));

    return view;
  }

  /**
   * Holds the zone TextView found when a row view is inflated, so rebinding only sets its text.
   */
  private static class ViewHolder {
    public TextView zone = null;

    ViewHolder(View view) {
      zone = (TextView) view.findViewById(R.id.ticket_back_zone_name);
    }
  }

}
