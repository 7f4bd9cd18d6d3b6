/*
 * Renders each Journey as a list row with departure time, arrival time, total travel time, change
 * count and status icons. Row views are reused through a ViewHolder kept in the view's tag. When a
 * journey has an origin journey, a second, clickable block shows that journey's struck-through
 * times and icons, with an arrow whose left margin is measured after layout. That margin is cached
 * per orientation in a static map shared by all instances. Dates that differ from the reference
 * date are drawn in blue, and section headers come from methods inherited from SectionedAdapter.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import oak.SectionedAdapter;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;

/**
 * Adapter for the list of journey alternatives.
 */
public class JourneyAdapter extends SectionedAdapter<Journey> {
    /**
     * The context is also cast to TravelAlternatives when an origin block is clicked, so it must
     * be that activity.
     */
    private LayoutInflater inflater;

    /**
     * Stays null until setReferenceDate is called; Utils.isSameDate compares every row date
     * against it to choose blue or black.
     */
    private String referenceDate;

    private Context context;

    public JourneyAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Holds the row's child views, found once when the row is inflated, so recycled rows skip the
     * findViewById lookups.
     */
    static class ViewHolder {
        public TextView departureTime;
        public TextView arrivalTime;
        public TextView travelTime;
        public TextView changesText;
        public TextView departureTimeAlt;
        public TextView arrivalTimeAlt;

        public ImageView lineTypeIcon;

        public ImageView lineTypeIcon2;
        public ImageView guaranteedIcon;
        public ImageView deviationIcon;
        public ImageView affectIcon;

        public View recalculatedView;
        public View recalculatedArrow;
        public View alternateWrapper;

        public ImageView affectIcon2;
        public ImageView deviationIcon2;
        public ImageView guaranteedIcon2;
    }


    /**
     * Static, so a measured arrow margin is shared by every adapter instance. It is keyed by
     * Utils.getOrientation(), so each orientation is measured and stored separately.
     */
    private static HashMap<Integer, Integer> marginByKey = new HashMap<>();
    @Override
    public View createView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent; the holder is then filled and stored as the tag so the
            // else branch can recover it when the view is recycled.
            convertView = inflater.inflate(R.layout.travel_alternatives_row, null);

            holder.departureTime = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_avg);
            holder.departureTimeAlt = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_avg2);

            holder.arrivalTime = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_ank);
            holder.arrivalTimeAlt = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_ank2);
            holder.changesText = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_byten);
            holder.travelTime = (TextView) convertView.findViewById(R.id.travel_alternatives_row_place_restid);
            holder.lineTypeIcon = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_lineType);
            holder.lineTypeIcon2 = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_lineType2);

            holder.deviationIcon = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_deviation);
            holder.affectIcon = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_affect);
            holder.guaranteedIcon = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_garanti);

            holder.recalculatedView = convertView.findViewById(R.id.travel_alternatives_row_recalculated);
            holder.recalculatedArrow = convertView.findViewById(R.id.recalculated_arrow);

            holder.affectIcon2 = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_affect2);
            holder.deviationIcon2 = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_deviation2);
            holder.guaranteedIcon2 = (ImageView) convertView.findViewById(R.id.travel_alternatives_row_toggle_info_garanti2);
            holder.alternateWrapper = convertView.findViewById(R.id.travel_alternatives_row_place_avg2_wrapper);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Row dates are copied into locals here and used at the end for the travel time.
        final Journey journey = getItemAt(position);


        String depDateTime = journey.depDateTime;
        String arrDateTime = journey.arrDateTime;
        // Every origin-related view is set in both branches, so a recycled row never keeps the
        // origin block of a previous journey.
        if (journey.hasOriginJourney()) {
            holder.recalculatedView.setVisibility(View.VISIBLE);
            holder.recalculatedArrow.setVisibility(View.VISIBLE);

            // A cached margin above 0 is applied at once. Otherwise a layout listener measures the
            // views and fills the cache. Rows drawn before a value is cached each register their
            // own listener.
            if(marginByKey.containsKey(Utils.getOrientation()) && marginByKey.get(Utils.getOrientation()) > 0){
                applyArrowMargin(holder.recalculatedArrow);
            }else {

                // Captured as final locals because the anonymous listener runs after this method
                // returns.
                final View recalculatedInfoView = holder.recalculatedView;
                final View alternateTimeView = holder.departureTimeAlt;
                final View arrowView = holder.recalculatedArrow;
                final View alternateWrapper = holder.alternateWrapper;


                holder.recalculatedView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {



                                int arrowWidth = arrowView.getMeasuredWidth();
                                int textWidth = alternateTimeView.getMeasuredWidth();
                                int alternateWidth = alternateWrapper.getMeasuredWidth();
                                int alternativeEnd = (int) Utils.dpToPx(6) + textWidth;

                                int padding = ((alternateWidth - textWidth) + (int) Utils.dpToPx(10)) / 2;

                                // Example at a density where dpToPx(n) gives n: arrow 22, text 40
                                // and wrapper 60 give alternativeEnd 6 + 40 = 46, padding ((60 -
                                // 40) + 10) / 2 = 15, and margin 15 - 11 + 46 = 50.
                                int margin = padding - arrowWidth / 2 + alternativeEnd;


                                // The value is stored before applyArrowMargin reads it back. A
                                // margin of 0 or less is still applied, but the check above never
                                // reuses it, so rows measure again.
                                marginByKey.put(Utils.getOrientation(), margin);
                                applyArrowMargin(arrowView);

                                try {
                                    // Removing the listener stops the margin from being recomputed
                                    // on every later layout pass.
                                    recalculatedInfoView
                                            .getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                } catch (NoSuchMethodError e) {
                                    // older platforms only have the deprecated method
                                    recalculatedInfoView
                                            .getViewTreeObserver()
                                            .removeGlobalOnLayoutListener(this);
                                }


                            }
                        }
                );
            }

            /**
             * Shows a colored triangle for the info affect level of the
             * original journey (red for 0, blue for 1, grey for 2, green
             * for 4); level 3 and unknown levels leave it hidden.
             */
            int originAffect = journey.originJourney.getInfoAffect();
            // Hidden first so that a recycled row whose level matches no visible case keeps no
            // triangle from the previous row.
            holder.affectIcon2.setVisibility(View.INVISIBLE);
            switch (originAffect) {
                case RealTimeInfo.CRITICAL_ID:
                    holder.affectIcon2.setVisibility(View.VISIBLE);
                    holder.affectIcon2.setImageResource(R.drawable.triangle_red);
                    break;
                case RealTimeInfo.NON_CRITICAL_ID:
                    holder.affectIcon2.setVisibility(View.VISIBLE);
                    holder.affectIcon2.setImageResource(R.drawable.triangle_blue);
                    break;
                case RealTimeInfo.PASSED_ID:
                    holder.affectIcon2.setVisibility(View.VISIBLE);
                    holder.affectIcon2.setImageResource(R.drawable.triangle_grey);
                    break;
                case RealTimeInfo.NONE_ID:
                    holder.affectIcon2.setVisibility(View.INVISIBLE);
                    break;
                case RealTimeInfo.ON_TIME_ID:
                    holder.affectIcon2.setVisibility(View.VISIBLE);
                    holder.affectIcon2.setImageResource(R.drawable.triangle_green);
                    break;
            }
            // OR keeps the view's other paint flags while adding the strike-through.
            holder.departureTimeAlt.setPaintFlags(holder.departureTimeAlt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.arrivalTimeAlt.setPaintFlags(holder.arrivalTimeAlt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            holder.departureTimeAlt.setText(Utils.boldText(Utils.extractTime(journey.originJourney.depDateTime)));
            holder.arrivalTimeAlt.setText(Utils.boldText(Utils.extractTime(journey.originJourney.arrDateTime)));

            // Both branches set a color because the row may be recycled from one drawn with the
            // other color.
            if (!Utils.isSameDate(journey.originJourney.depDateTime, referenceDate)) {
                holder.departureTimeAlt.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
            } else {
                holder.departureTimeAlt.setTextColor(context.getResources().getColor(android.R.color.black));
            }
            if (!Utils.isSameDate(journey.originJourney.arrDateTime, referenceDate)) {
                holder.arrivalTimeAlt.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
            } else {
                holder.arrivalTimeAlt.setTextColor(context.getResources().getColor(android.R.color.black));
            }

            // Clicking the origin block hands the origin journey to the hosting
            // TravelAlternatives; the cast fails if the context is anything else.
            holder.recalculatedView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((TravelAlternatives) JourneyAdapter.this.context).openJourney(journey.originJourney);
                }
            });
            // ----- begin touch feedback -----
            holder.recalculatedView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // ACTION_DOWN shows the theme's selectable item background as pressed feedback
                    // and returns true so the rest of the gesture is delivered here. Other
                    // actions, such as moves, return false.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // show the selectable item background while pressed
                            TypedArray a = JourneyAdapter.this.context.getTheme().obtainStyledAttributes(
                                    R.style.Theme_Skanetrafiken, new int[]{R.attr.selectableItemBackground});
                            int selectableItemBackground = a.getResourceId(0, 0);
                            Drawable background = JourneyAdapter.this.context.getResources().getDrawable(
                                    selectableItemBackground);
                            // The resource id is read before recycle; the TypedArray must not be
                            // used after it is returned.
                            a.recycle();
                            view.setBackground(background);
                            return true;
                        // ACTION_UP has no break. After performClick fires the click listener
                        // above, it falls into the ACTION_CANCEL branch and also restores the
                        // origin journey background color.
                        case MotionEvent.ACTION_UP:
                            view.performClick();
                        case MotionEvent.ACTION_CANCEL:
                            view.setBackgroundColor(
                                    JourneyAdapter.this.context.getResources().getColor(R.color.origin_journey_background));
                            return true;
                    }
                    return false;
                }
            });
            // ----- end touch feedback -----

            if (journey.originJourney.hasDeviations()) {
                holder.deviationIcon2.setVisibility(View.VISIBLE);
            } else {
                holder.deviationIcon2.setVisibility(View.INVISIBLE);
            }
            if (journey.originJourney.guaranteed) {
                holder.guaranteedIcon2.setVisibility(View.VISIBLE);
            } else {
                holder.guaranteedIcon2.setVisibility(View.INVISIBLE);
            }

            holder.lineTypeIcon2.setImageDrawable(journey.originJourney.getLineTypeDrawable());

        } else {
            // GONE, unlike INVISIBLE, removes the block and arrow from the layout so journeys
            // without an origin take no extra space.
            holder.recalculatedView.setVisibility(View.GONE);
            holder.recalculatedArrow.setVisibility(View.GONE);
        }

        holder.lineTypeIcon.setImageDrawable(journey.getLineTypeDrawable());

        /**
         * Shows a colored triangle for the info affect level of the journey
         * (red for 0, blue for 1, grey for 2, green for 4); level 3 and
         * unknown levels leave it hidden.
         */
        int affectInfo = journey.getInfoAffect();
        holder.affectIcon.setVisibility(View.INVISIBLE);
        switch (affectInfo) {
            case RealTimeInfo.CRITICAL_ID:
                holder.affectIcon.setVisibility(View.VISIBLE);
                holder.affectIcon.setImageResource(R.drawable.triangle_red);
                break;
            case RealTimeInfo.NON_CRITICAL_ID:
                holder.affectIcon.setVisibility(View.VISIBLE);
                holder.affectIcon.setImageResource(R.drawable.triangle_blue);
                break;
            case RealTimeInfo.PASSED_ID:
                holder.affectIcon.setVisibility(View.VISIBLE);
                holder.affectIcon.setImageResource(R.drawable.triangle_grey);
                break;
            case RealTimeInfo.NONE_ID:
                holder.affectIcon.setVisibility(View.INVISIBLE);
                break;
            case RealTimeInfo.ON_TIME_ID:
                holder.affectIcon.setVisibility(View.VISIBLE);
                holder.affectIcon.setImageResource(R.drawable.triangle_green);
                break;
        }

        // Concatenating with "" passes a String; a bare int would be taken as a string resource
        // id.
        holder.changesText.setText(journey.noOfChanges + "");
        holder.departureTime.setText(Utils.extractTime(journey.depDateTime));

        holder.arrivalTime.setText(Utils.extractTime(journey.arrDateTime));
        // Needs at least one route link. A departure that is not at a timing point is shown bold.
        // Otherwise setTypeface(null, 0) resets the style to normal, which a recycled row needs.
        if (!journey.routeLinks.get(0).isDepartureTimingPoint())
            holder.departureTime.setText(Utils.boldText(holder.departureTime.getText()));
        else
            holder.departureTime.setTypeface(null, 0);

        // Same rule for the arrival, using the last route link.
        if (!journey.routeLinks.get(journey.routeLinks.size() - 1).isArrivalTimingPoint())
            holder.arrivalTime.setText(Utils.boldText(holder.arrivalTime.getText()));
        else
            holder.arrivalTime.setTypeface(null, 0);

        if (!Utils.isSameDate(journey.depDateTime, referenceDate)) {
            holder.departureTime.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
        } else {
            holder.departureTime.setTextColor(context.getResources().getColor(android.R.color.black));
        }

        if (!Utils.isSameDate(journey.arrDateTime, referenceDate)) {
            holder.arrivalTime.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
        } else {
            holder.arrivalTime.setTextColor(context.getResources().getColor(android.R.color.black));
        }

        // Each icon is set to VISIBLE or INVISIBLE in both branches, keeping its space in the row
        // and clearing what a recycled row showed.
        if (journey.guaranteed) {
            holder.guaranteedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.guaranteedIcon.setVisibility(View.INVISIBLE);
        }


        if (journey.hasDeviations()) {
            holder.deviationIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deviationIcon.setVisibility(View.INVISIBLE);
        }
        // The pattern matches the journey date strings once their "T" separator is replaced by a
        // space below.
        DateFormat df = Utils.createDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            String sd = depDateTime.replace("T", " ");
            String ed = arrDateTime.replace("T", " ");
            Date startDate = df.parse(sd);
            Date endDate = df.parse(ed);
            // The millisecond difference divided by 60000 gives whole minutes. For example, 08:05
            // to 09:47 is 102 minutes, which splits into 1 hour and 42 minutes and shows as
            // "1:42".
            int totalTime = (int) (endDate.getTime() - startDate.getTime()) / 60000;
            int hours = totalTime / 60;
            int minutes = totalTime % 60;
            String minutesString = "";
            // A single-digit minute is zero-padded, so 65 minutes shows "1:05" rather than "1:5".
            if (minutes < 10) {
                minutesString = "0" + minutes;
            } else {
                minutesString = "" + minutes;
            }
            holder.travelTime.setText(hours + ":" + minutesString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Sizes the arrow as a 22 dp square and takes its left margin from the cache for the current
     * orientation, so a value must already be stored for that orientation. The negative top and
     * bottom margins of half the size let the arrow reach half its height into the space above and
     * below.
     */
    private void applyArrowMargin(View arrow) {
        arrow.setVisibility(View.VISIBLE);

        int dim = (int) Utils.dpToPx(22);
        int margin = marginByKey.get(Utils.getOrientation());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dim, dim);
        lp.setMargins(margin, - (dim / 2), 0, - (dim / 2));
        arrow.setLayoutParams(lp);

    }

    @Override
    public void bindView(View sectionView, int position, int firstVisiblePosition) {
        ((TextView) sectionView).setText(getSectionNames()[getSectionForPosition(position)]);

    }

    @Override
    protected void bindSectionState(View cell, int position, boolean showSection) {

        if (showSection) {
            cell.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
            ((TextView) cell.findViewById(android.R.id.text1)).setText(getSectionNames()[getSectionForPosition(position)]);
        } else {
            cell.findViewById(android.R.id.text1).setVisibility(View.GONE);
        }

    }

    // --- (public methods) -----------------------------------------------
    public void setReferenceDate(String referenceDate) {
        // Only rows drawn after this call use the new date; rows already on screen keep their
        // colors until they are redrawn.
        this.referenceDate = referenceDate;
    }

    /**
     * Returns true as soon as s starts with one of the strings in getSectionNames() at indexes below getSectionInitials().length.
     * It returns false otherwise, including when that length is 0.
     */
    public boolean startsWithSection(String s) {
        boolean ret = false;
        for (int i = 0; i < getSectionInitials().length; i++) {
            if (s.startsWith(getSectionNames()[i])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Builds a new list on each call from getItemAt(i) for every position below getCount(), so adding or
     * removing entries in the returned list leaves the adapter unchanged.
     */
    public ArrayList<Journey> getJourneys() {
        ArrayList<Journey> ret = new ArrayList<Journey>();
        for (int i = 0; i < getCount(); i++) {
            ret.add(getItemAt(i));
        }
        return ret;
    }
}
