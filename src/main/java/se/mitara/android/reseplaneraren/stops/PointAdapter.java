/*
 * Shows Point objects as list rows with a name, a type icon and a map button, recycling row views
 * through a ViewHolder kept in each view's tag. The map button is visible only when
 * AppConfig.mapEnabled and the constructor flag are both true. Tapping it starts Stopmap for a
 * result with a one-element "points" list, so the context given to the constructor must be an
 * Activity.
 */
package se.mitara.android.reseplaneraren.stops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class PointAdapter extends BaseAdapter
{
  private Context context;
  /**
   * setPoints stores the caller's list itself, so later changes to that list show through the
   * adapter; clear assigns a new list instead of emptying the old one.
   */
  ArrayList<Point> points = new ArrayList();
  private LayoutInflater inflater;
  private boolean showMapButtons;

  public PointAdapter(Context ctx, boolean showMapButtonsParam)
  {
    this.context = ctx;
    this.inflater = ((LayoutInflater)this.context
      .getSystemService("layout_inflater"));
    this.showMapButtons = showMapButtonsParam;
  }

  public Point getPoint(int index) {
    return (Point)this.points.get(index);
  }

  public void clear() {
    this.points = new ArrayList();
  }

  public void setPoints(ArrayList<Point> points) {
    this.points = points;
  }

  protected void openStopMap(Point point) {
    Intent myIntent = new Intent(this.context, Stopmap.class);
    ArrayList list = new ArrayList();
    list.add(point);
    myIntent.putExtra("points", list);
    ((Activity)this.context).startActivityForResult(myIntent, 0);
  }

  public ArrayList<Point> getPoints()
  {
    return this.points;
  }

  public int getCount() {
    return this.points.size();
  }

  public Object getItem(int position) {
    return getPoint(position);
  }

  public long getItemId(int position) {
    return 0L;
  }

  public boolean hasStableIds()
  {
    return true;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    final Point point = getPoint(position);

    ViewHolder viewHolder = null;
    // Inflates and looks up the child views only when no recycled row is given; a recycled row
    // brings its holder back through getTag.
    if (convertView == null) {
      viewHolder = new ViewHolder();
      convertView = this.inflater.inflate(R.layout.refined_stop_adapter_grouprow, parent, false);

      viewHolder.nameView = ((TextView)convertView.findViewById(R.id.kalle));
      viewHolder.mapButton = ((ImageView)convertView.findViewById(R.id.glob));
      viewHolder.typeIcon = ((ImageView)convertView.findViewById(R.id.type));

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder)convertView.getTag();
    }

    String rstringname = point.name;

    viewHolder.nameView.setText(rstringname);
    // The point is read back from the button's tag at click time, so a recycled row opens the
    // point it currently shows rather than the one it was built for.
    viewHolder.mapButton.setTag(point);
    viewHolder.mapButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        PointAdapter.this.openStopMap((Point)v.getTag());
      }
    });
    // Wraps the button's drawable and tints it black on every bind; the step is skipped when the
    // button has no image.
    final Drawable wrappedDrawable = viewHolder.mapButton.getDrawable();
    if (wrappedDrawable != null) {
      Drawable tintedDrawable = DrawableCompat.wrap(wrappedDrawable);
      DrawableCompat.setTint(tintedDrawable, Color.BLACK);
      viewHolder.mapButton.setImageDrawable(tintedDrawable);
    }

    if (AppConfig.mapEnabled && this.showMapButtons) {
      viewHolder.mapButton.setVisibility(View.VISIBLE);
    } else {
      // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
      viewHolder.mapButton.setVisibility(View.GONE);
    }
    viewHolder.typeIcon.setImageResource(point.getIconResource());
    return convertView;
  }

  public static class ViewHolder
  {
    public TextView nameView;
    public ImageView mapButton;
    public ImageView typeIcon;
  }
}
