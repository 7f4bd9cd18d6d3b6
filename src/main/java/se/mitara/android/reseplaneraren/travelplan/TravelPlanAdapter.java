/*
 * Feeds a ListView with a travel plan's legs, each a RouteLink, and with date delimiter rows that
 * hold plain strings. getItemViewType picks the row layout by whether the position is in
 * delimiterPositions. getView inflates that layout once per recycled view, caches its child views
 * in a RouteRowViewHolder tag, and then binds the row. Binding a route row first resets every
 * field it may change, because a recycled view still shows the previous row. It then fills in
 * real-time status, stop names, times, stop points, footnotes and deviations.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;
import se.mitara.android.reseplaneraren.travelplan.xml.RouteLink;

public class TravelPlanAdapter extends BaseAdapter {
	/**
	 * Positions of delimiter rows, stored as Integer. A position stored here must hold a String in
	 * rows, because getView casts it.
	 */
	private TreeSet<Object> delimiterPositions;
	private LayoutInflater inflater;
	/**
	 * RouteLink objects and delimiter Strings in display order. Its size is the row count, and its
	 * index is the item id.
	 */
	List <Object> rows = new ArrayList<Object>();
	private Context context;
	/**
	 * Display names shown in place of stop names that contain the user defined coordinate marker:
	 * fromName for the departure side and toName for the arrival side.
	 */
	private final String fromName;
	private final String toName;
	
	public TravelPlanAdapter(Context paramContext, String fromName, String toName) {
		context = paramContext;
		delimiterPositions = new TreeSet<Object>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fromName=fromName;
		this.toName=toName;
	}
	
	/**
	 * Appends a leg as a route row at the end. It does not touch delimiterPositions, so the new
	 * row has type 0 unless its position is already stored there.
	 */
	public void addRoute (RouteLink paramRouteLink)
	  {
	    this.rows.add(paramRouteLink);
	  }

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int pos) {
		return rows.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so a row's id changes when rows are inserted before it.
		return pos;
	}

	public int getItemViewType (int pos) 
	{
		// Example: with delimiterPositions {0, 3}, positions 0 and 3 return 1 (date delimiter
		// layout), and positions 1, 2 and 4 return 0 (route layout).
		if (this.delimiterPositions.contains(Integer.valueOf(pos)))
			return 1;
		return 0;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
    	RouteRowViewHolder holder = null;
    	int rowType = getItemViewType(pos);
    	
    	// ListView passes back only a view of the same type as pos, because getViewTypeCount and
    	// getItemViewType agree. A recycled view's tag therefore holds exactly the fields this
    	// type binds.
    	if (convertView == null) {
      		holder = new RouteRowViewHolder();
      		switch (rowType) {
      		case 0:
      			// Every child view is looked up once here, so later rebinds of this recycled view
      			// skip findViewById.
      			convertView = inflater.inflate(R.layout.route_row, null);
      			holder.lineTypeImage = 	(ImageView) convertView.findViewById(R.id.route_row_line_type_img);
      			holder.lineTypeName	= 	(TextView)  convertView.findViewById(R.id.route_row_line_type_name);
      			holder.routeNo		= 	(TextView)	convertView.findViewById(R.id.route_row_no);
      			holder.nameFrom		= 	(TextView)	convertView.findViewById(R.id.route_row_name_from);
      			holder.depDateTime 	= 	(TextView)	convertView.findViewById(R.id.route_row_dep_date_time);
      			holder.triangleFrom =	(ImageView)	convertView.findViewById(R.id.route_row_trianglefrom);
      			holder.infoFromText = 	(TextView)	convertView.findViewById(R.id.route_row_info_from_text);  
      			holder.depTimingPoint = (TextView)  convertView.findViewById(R.id.route_row_dep_is_timing_point);
      			holder.nameTo 		= 	(TextView)	convertView.findViewById(R.id.route_row_name_to);
      			holder.arrDateTime		= 	(TextView)	convertView.findViewById(R.id.route_row_arr_date_time);
      			holder.triangleTo 	= 	(ImageView)	convertView.findViewById(R.id.route_row_triangleto);
      			holder.infoToText	= 	(TextView)  convertView.findViewById(R.id.route_row_info_to_text);
      			holder.arrTimingPoint	= 	(TextView)  convertView.findViewById(R.id.route_row_arr_is_timing_point);
      			holder.stopPointDep	= 	(TextView)	convertView.findViewById(R.id.route_row_stoppoint_dep);
      			holder.stopPointArr	= 	(TextView)	convertView.findViewById(R.id.route_row_stoppoint_arr);
      			holder.towards		=	(TextView)  convertView.findViewById(R.id.route_row_towards);
      			holder.towardsWrapper = (RelativeLayout) convertView.findViewById(R.id.route_row_towards_wrapper);
      			holder.footNotes	= 	(TextView)  convertView.findViewById(R.id.route_row_foot_notes);
      			holder.footNoteText	= 	(TextView)	convertView.findViewById(R.id.route_row_text_foot_note);
      			holder.deviations 	= 	(LinearLayout)	convertView.findViewById(R.id.route_row_deviations);
      			holder.recalculated =   (TextView)  convertView.findViewById(R.id.route_recalculated);
      			holder.arrowImage	=	(ImageView) convertView.findViewById(R.id.arrow);
      			break;
      		case 1:
      			convertView = inflater.inflate(R.layout.travel_alternatives_row_datedelimiter, null);
      			// A delimiter holder fills only dateDelimiter. The route fields stay null and are
      			// never read for type 1.
      			holder.dateDelimiter	= (TextView) convertView.findViewById(R.id.travel_alternatives_row_datedelimiter_field);
      			break;
      			default:
      		}
     	convertView.setTag(holder);
    	}
    	else {
      		holder = (RouteRowViewHolder)convertView.getTag();
    	}
    	
		switch (rowType) {
		case 0:
			RouteLink routeLink = (RouteLink) rows.get(pos);
			String depDateAndTime = routeLink.depDateTime;
			String arrDateAndTime = routeLink.arrDateTime;
			
			boolean depDeviation = false;
			boolean arrDeviation = false;
			// Resets the status texts and hides both timing point times, because a recycled view
			// may still show the previous row's real-time state. The loop below writes only to the
			// views whose status matches.
			holder.infoFromText.setText("");
			holder.infoToText.setText("");
			holder.depTimingPoint.setText("00:00");
			holder.depTimingPoint.setVisibility(View.INVISIBLE);
			holder.arrTimingPoint.setText("00:00");
			holder.arrTimingPoint.setVisibility(View.INVISIBLE);

			// realTimeInfoList is iterated without a null check, so a non-null realTime must carry
			// a list. Entries are applied in order, and each matching branch overwrites the same
			// views, so the last matching entry decides what the row shows.
			if (routeLink.realTime != null) {
				for (RealTimeInfo realTimeInfo : routeLink.realTime.realTimeInfoList) {
					// Departure status by depDeviationAffect: passed shows the dep label and the
					// shifted time in normal type on a grey triangle; none with zero deviation
					// shows bold on-time text on green; non-critical shows a bold new time on
					// blue; critical shows red, either cancelled with no time or a bold new time.
					if (RealTimeInfo.PASSED_ID == realTimeInfo.depDeviationAffect) {
						holder.triangleFrom.setImageResource(R.drawable.triangle_grey);
						depDeviation=true;
						holder.infoFromText.setText(R.string.dep);
						// The shifted time is routeLink.depDateTime plus depTimeDeviation minutes,
						// with the minutes passed to Utils as a string.
						holder.depTimingPoint.setText(Utils.addMinutesToTime(routeLink.depDateTime, "" + realTimeInfo.depTimeDeviation));
						holder.depTimingPoint.setTypeface(null, Typeface.NORMAL);
						holder.depTimingPoint.setVisibility(View.VISIBLE);
					}
					
					// A NONE status with a nonzero deviation matches no branch and leaves the
					// departure side as it was reset.
					if (RealTimeInfo.NONE_ID == realTimeInfo.depDeviationAffect && realTimeInfo.depTimeDeviation == 0) {
						holder.triangleFrom.setImageResource(R.drawable.triangle_green);
						depDeviation=true;
						holder.infoFromText.setText(Utils.boldText(context.getString(R.string.on_time)));
					}
					
					if (RealTimeInfo.NON_CRITICAL_ID == realTimeInfo.depDeviationAffect) {
						holder.triangleFrom.setImageResource(R.drawable.triangle_blue);
						depDeviation=true;
						holder.infoFromText.setText(R.string.new_time);
						holder.depTimingPoint.setText(Utils.boldText(Utils.addMinutesToTime(routeLink.depDateTime, "" + realTimeInfo.depTimeDeviation)));
						holder.depTimingPoint.setVisibility(View.VISIBLE);
					}
					if (realTimeInfo.depDeviationAffect==RealTimeInfo.CRITICAL_ID) {
						holder.triangleFrom.setImageResource(R.drawable.triangle_red);
						depDeviation = true;
						// A cancelled leg shows the cancelled label and hides the time. Otherwise
						// the new time is shown in bold.
						if (realTimeInfo.canceled) {
							holder.infoFromText.setText(R.string.canceled);
							holder.depTimingPoint.setVisibility(View.INVISIBLE);
						} else {
							holder.infoFromText.setText(R.string.new_time);
							holder.depTimingPoint.setText(Utils.boldText(Utils.addMinutesToTime(routeLink.depDateTime, "" + realTimeInfo.depTimeDeviation)));
							holder.depTimingPoint.setVisibility(View.VISIBLE);
						}
					}
					// The arrival side follows the same rules as the departure side, using
					// arrDeviationAffect, arrTimeDeviation and arrDateTime, and writes to the To
					// views.
					if (RealTimeInfo.PASSED_ID == realTimeInfo.arrDeviationAffect) {
						holder.triangleTo.setImageResource(R.drawable.triangle_grey);
						arrDeviation=true;
						holder.infoToText.setText(R.string.arr);
						holder.arrTimingPoint.setText(Utils.addMinutesToTime(routeLink.arrDateTime, "" + realTimeInfo.arrTimeDeviation));
						holder.arrTimingPoint.setTypeface(null, Typeface.NORMAL);
						holder.arrTimingPoint.setVisibility(View.VISIBLE);
					}
					
					if (RealTimeInfo.NONE_ID == realTimeInfo.arrDeviationAffect && realTimeInfo.arrTimeDeviation == 0) {
						holder.triangleTo.setImageResource(R.drawable.triangle_green);
						arrDeviation=true;
						holder.infoToText.setText(Utils.boldText(context.getString(R.string.on_time)));
					}
					
					if (RealTimeInfo.NON_CRITICAL_ID == realTimeInfo.arrDeviationAffect) {
						holder.triangleTo.setImageResource(R.drawable.triangle_blue);
						arrDeviation=true;
						holder.infoToText.setText(R.string.new_time);						
						holder.arrTimingPoint.setText(Utils.boldText(Utils.addMinutesToTime(routeLink.arrDateTime, "" + realTimeInfo.arrTimeDeviation)));
						holder.arrTimingPoint.setVisibility(View.VISIBLE);
					}
					if (realTimeInfo.arrDeviationAffect==RealTimeInfo.CRITICAL_ID) {
						holder.triangleTo.setImageResource(R.drawable.triangle_red);
						arrDeviation = true;
						if (realTimeInfo.canceled) {
							holder.infoToText.setText(R.string.canceled);
							holder.arrTimingPoint.setVisibility(View.INVISIBLE);
						} else {
							holder.infoToText.setText(R.string.new_time);
							holder.arrTimingPoint.setText(Utils.boldText(Utils.addMinutesToTime(routeLink.arrDateTime, "" + realTimeInfo.arrTimeDeviation)));
							holder.arrTimingPoint.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			//Set trafficmean
			Drawable image = Utils.getStopIcon(routeLink.line.lineTypeName);
			holder.lineTypeImage.setImageDrawable(image);
			holder.lineTypeName.setText(routeLink.line.getLineDescription());
			
			// A stop the planner marks as a user defined coordinate shows the name passed to the
			// constructor instead of its raw coordinate text.
			if (routeLink.from.name!=null && routeLink.from.name.contains("user defined coordinate:")) 
				holder.nameFrom.setText(fromName);			
			else holder.nameFrom.setText(routeLink.from.name);
			if ((routeLink.to.name!=null && routeLink.to.name.contains("user defined coordinate:"))) 
				holder.nameTo.setText(toName);			
			else holder.nameTo.setText(routeLink.to.name);
			
			// The towards text is set even when its wrapper is hidden.
			if (!routeLink.hasTowards()) {
				holder.towardsWrapper.setVisibility(View.GONE);
			} else holder.towardsWrapper.setVisibility(View.VISIBLE);
			holder.towards.setText(routeLink.line.towards);

			// Both times are cleared first, so if extractTime throws, the row shows blanks instead
			// of the recycled row's times. One try covers both calls, so a failure on the
			// departure time also leaves the arrival time blank.
			holder.depDateTime.setText("");
			holder.arrDateTime.setText("");
			try {
	            holder.depDateTime.setText(Utils.extractTime(depDateAndTime));
	            holder.arrDateTime.setText(Utils.extractTime(arrDateAndTime));
			} catch (Exception e) {	e.printStackTrace(); }
			
				
			// Times at stops that are not timing points are drawn bold. Timing point times have
			// their typeface set to normal.
			if (!routeLink.isDepartureTimingPoint()) {
				holder.depDateTime.setText(Utils.boldText(holder.depDateTime.getText()));
			} else {
				holder.depDateTime.setTypeface(null,Typeface.NORMAL);
			}			
			if (!routeLink.isArrivalTimingPoint()) {
				holder.arrDateTime.setText(Utils.boldText(holder.arrDateTime.getText()));
			} else {
				holder.arrDateTime.setTypeface(null,Typeface.NORMAL);
			}
				
			// Each triangle shows only if a real-time branch above matched for this row. Otherwise
			// it is hidden but keeps its space in the layout.
			if (depDeviation==false) holder.triangleFrom.setVisibility(View.INVISIBLE);
			else holder.triangleFrom.setVisibility(View.VISIBLE);
			if (arrDeviation==false) holder.triangleTo.setVisibility(View.INVISIBLE);
			else holder.triangleTo.setVisibility(View.VISIBLE);
			
			holder.stopPointDep.setText(routeLink.getDepartureStopPointString());
			holder.stopPointArr.setText(routeLink.getArrivalStopPointString());
			
			// The footnote label and the footnote text are shown or removed together, and GONE
			// also frees their space.
			if (routeLink.hasFootNotes()) {
				holder.footNotes.setVisibility(View.VISIBLE);
				holder.footNoteText.setVisibility(View.VISIBLE);
				holder.footNoteText.setText(routeLink.getFootNotesString());
			} else {
				holder.footNotes.setVisibility(View.GONE);
				holder.footNoteText.setVisibility(View.GONE);
			}
			
			// Deviation views are rebuilt from scratch on each bind, because a recycled row still
			// holds the previous row's children. Each view is inflated against the container to
			// get its layout params, then attached by addView.
			holder.deviations.removeAllViews();
			if (routeLink.deviations != null) {
				for (Deviation dev : routeLink.deviations) {
					View devView = inflater.inflate(R.layout.route_row_deviations_view, holder.deviations, false);
					TextView tDevHeader = (TextView) devView.findViewById(R.id.route_row_dev_header2);
					TextView tDevText = (TextView) devView.findViewById(R.id.route_row_text_dev_shorttext);
					tDevHeader.setText(dev.header);
					tDevText.setText(dev.getDescriptionText());
					holder.deviations.addView(devView);
				}
			}
			// The arrow shows only for legs that have details.
			if (routeLink.hasDetails())
				holder.arrowImage.setVisibility(View.VISIBLE);
			else holder.arrowImage.setVisibility(View.GONE);
			
			break;
		case 1:
			// Delimiter rows hold their label as a String in rows.
			holder.dateDelimiter.setText((String) rows.get(pos));
			break;
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of values getItemViewType returns (0 and 1), because ListView
		// keeps a separate recycle pool for each type.
		return 2;
	}

	/**
	 * One holder class serves both layouts and is stored as the row view's tag. Only the fields of
	 * the layout that was inflated are set.
	 */
	public static class RouteRowViewHolder {		// rows from travelinfo
		public ImageView lineTypeImage;
		public TextView lineTypeName;
		public TextView routeNo;
		public TextView towards;
		public RelativeLayout towardsWrapper;
		public TextView nameFrom;
		public TextView dateDelimiter;
		public TextView depDateTime;
		public ImageView triangleFrom;
		public TextView infoFromText;
		public TextView depTimingPoint;
		public TextView nameTo;
		public TextView arrDateTime;
		public TextView arrTimingPoint;
		public ImageView triangleTo;
		public TextView infoToText;
		public TextView footNotes;
		public TextView footNoteText;
		public TextView stopPointDep;
		public TextView stopPointArr;
		public TextView recalculated;
		public LinearLayout deviations;
		public ImageView arrowImage;
	}
}
