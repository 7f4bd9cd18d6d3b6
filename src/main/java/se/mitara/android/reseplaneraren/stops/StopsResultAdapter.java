/*
 * Renders each Line item as one departure row in a sectioned list. Row views are reused through a
 * ViewHolder kept in the view's tag. The line icon, description, stop point and direction are set
 * first. The time text is then chosen from the minutes until departure and
 * AppConfig.showMinutesUntilDeparture, and each real-time entry can override it. After that come
 * handling for departures already passed, colouring by date, footnotes, deviation subviews and the
 * detail arrow. The selectedDate from setSelectedDate is shared by all rows, and section titles
 * come from the SectionedAdapter base class.
 */
package se.mitara.android.reseplaneraren.stops;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ParseException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import oak.SectionedAdapter;
import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.helpers.Utils;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTime;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;

/**
 * List adapter that renders one row per departing line at a stop, grouping rows into sections
 * whose header titles come from getSectionNames().
 */
public class StopsResultAdapter extends SectionedAdapter<Line> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Compared with each row's journeyDateTime to colour rows on another date; it stays null until
     * setSelectedDate is called.
     */
    private String selectedDate;

    /**
     * Caches the row's child views so a recycled row is bound without repeating findViewById; one
     * instance is stored as each inflated row's tag.
     */
    public static class ViewHolder{

        public ImageView lineTypeImg;
        public TextView  lineTypeName;
        public TextView  stopPoint;
        public RelativeLayout  stopPointRow;
        public TextView  nameTo;
        public TextView  fromTo;
        public TextView  dateTime;
        public TextView  secondTime;
        public TextView  infoText;
        public TextView  timingPointText;
        public ImageView triangleTo;
        public TextView  footNotes;
        public TextView  footNoteText;
        public LinearLayout deviations;
        public ImageView detailArrow;
    }

    /**
     * The context must supply LAYOUT_INFLATER_SERVICE; the inflater is used for both the rows and
     * the deviation subviews inside them.
     */
    public StopsResultAdapter(Context ctx) {
        context  = ctx;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Binds a section header view, which must be a TextView; the title is looked up through
     * getSectionForPosition on the given row position.
     */
    @Override
    public void bindView(View header, int position, int firstVisiblePosition) {
        TextView tv = (TextView) header;
        tv.setText(getSectionNames()[getSectionForPosition(position)]);
    }

    /**
     * Shows the section title inside a row only when it is the first row of its section; otherwise
     * text1 is GONE so the row takes no header space.
     */
    @Override
    protected void bindSectionState(View view, int position, boolean isFirstInSection) {
        if (isFirstInSection) {
            view.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(android.R.id.text1)).setText(getSectionNames()[getSectionForPosition(position)]);
        } else {
            view.findViewById(android.R.id.text1).setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // fromDelay stays 0 when there is no real-time data; farAway true means the row shows a
        // clock time rather than a countdown.
        int fromDelay = 0;
        boolean farAway = true;
        // A row is inflated only when there is no recycled view to reuse; a recycled view keeps
        // its earlier texts and visibilities, which is why the code below resets most fields
        // before it sets them.
        if (convertView == null) {

            holder = new ViewHolder();

            // Passing the parent with attachToRoot false applies the parent's layout params
            // without adding the row to it; the list itself adds the row.
            convertView            = inflater.inflate(R.layout.stops_result_row, parent, false);
            holder.lineTypeImg     = (ImageView)       convertView.findViewById(R.id.stops_result_line_type_img);
            holder.lineTypeName    = (TextView)        convertView.findViewById(R.id.stops_result_line_type_name);
            holder.stopPoint       = (TextView)        convertView.findViewById(R.id.stops_result_stop_point);
            holder.stopPointRow    = (RelativeLayout)  convertView.findViewById(R.id.stops_result_stoppoint_row);
            holder.nameTo          = (TextView)        convertView.findViewById(R.id.stops_result_name_to);
            holder.fromTo          = (TextView)        convertView.findViewById(R.id.stops_result_frto);
            holder.dateTime        = (TextView)        convertView.findViewById(R.id.stops_result_arr_date_time);
            holder.secondTime      = (TextView)        convertView.findViewById(R.id.stops_result_arr_date_time2);
            holder.infoText        = (TextView)        convertView.findViewById(R.id.stops_result_info_to_text);
            holder.timingPointText = (TextView)        convertView.findViewById(R.id.stops_result_arr_is_timing_point);
            holder.triangleTo      = (ImageView)       convertView.findViewById(R.id.stops_result_triangleto);
            holder.footNotes       = (TextView)        convertView.findViewById(R.id.stops_result_foot_notes);
            holder.footNoteText    = (TextView)        convertView.findViewById(R.id.stops_result_text_foot_note);
            holder.deviations      = (LinearLayout)    convertView.findViewById(R.id.stops_result_deviations);
            holder.detailArrow     = (ImageView)       convertView.findViewById(R.id.stops_result_detail_arrow);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Line stopResultRow = getItemAt(position);
        RealTime checkSeconTime = stopResultRow.realTime;

        Drawable d = Utils.getStopIcon(stopResultRow.lineTypeName);

        holder.lineTypeImg.setImageDrawable(d);
        holder.lineTypeName.setText(stopResultRow.getLineDescription());


        // A null or empty stop point hides its whole row with GONE so it takes no space, and the
        // text is still set below.
        if (stopResultRow.getStopPoint() == null || stopResultRow.getStopPoint().equals("")) {
            holder.stopPointRow.setVisibility(View.GONE);
        } else {
            holder.stopPointRow.setVisibility(View.VISIBLE);
        }

        holder.stopPoint.setText(stopResultRow.getStopPoint());


        // INVISIBLE rather than GONE keeps the space of the towards label, so the row layout does
        // not shift between rows with and without a direction.
        if (stopResultRow.towards != null && !stopResultRow.towards.equals("")) {
            holder.fromTo.setVisibility(View.VISIBLE);
        } else {
            holder.fromTo.setVisibility(View.INVISIBLE);
        }

        holder.nameTo.setText(stopResultRow.towards);

        // Keep the departure delay of the last real-time entry
        if (checkSeconTime != null) {
            for (RealTimeInfo rti : checkSeconTime.realTimeInfoList) {
                fromDelay = rti.depTimeDeviation;
            }
        }

        // A negative value means the scheduled time has passed, and the block further down handles
        // that case.
        int diff = stopResultRow.getTimeDiffInMinutes();

        // In countdown mode a diff from 0 to 30 inclusive shows "now" or, for example, "ca 12 min"
        // for a diff of 12, with the clock time in secondTime. Any other diff shows only the clock
        // time and marks the row farAway. With countdown off, secondTime is not set here.
        if( AppConfig.showMinutesUntilDeparture == true ){
            if( diff <=30 && diff >=0){
                if(diff == 0){
                    holder.dateTime.setText(R.string.now);
                } else {
                    holder.dateTime.setText("ca " + diff + " min");
                }

                holder.secondTime.setText(Utils.extractTime(stopResultRow.journeyDateTime));
                farAway = false;
            } else{
                holder.dateTime.setText(Utils.extractTime(stopResultRow.journeyDateTime));
                holder.secondTime.setText("");
                farAway = true;
            }
        }else{
            holder.dateTime.setText(Utils.extractTime(stopResultRow.journeyDateTime));
            farAway = true;
        }

        // Clears the real-time fields so a recycled row does not keep a triangle, info text or new
        // time from an earlier row.
        boolean showTriangle = false;
        holder.infoText.setText("");
        holder.timingPointText.setText("00:00");
        holder.timingPointText.setVisibility(View.INVISIBLE);

        if (stopResultRow.realTime != null) {
            // Entries are applied in list order, so a later entry overwrites texts and images set
            // by an earlier one.
            for (RealTimeInfo rti : stopResultRow.realTime.realTimeInfoList) {
                // A passed departure gets a grey triangle and a "dep" time in clock mode. In
                // countdown mode it instead shows "departed" with the time adjusted by this
                // entry's deviation.
                if(RealTimeInfo.PASSED_ID == rti.depDeviationAffect) {
                    showTriangle = true;
                    if( AppConfig.showMinutesUntilDeparture == false) {
                        holder.triangleTo.setImageResource(R.drawable.triangle_grey);
                        try {
                            holder.infoText.setText(R.string.dep);
                            holder.timingPointText.setText(Utils.addMinutesToTime(stopResultRow.journeyDateTime, "" + rti.depTimeDeviation));
                            holder.timingPointText.setVisibility(View.VISIBLE);
                            holder.timingPointText.setTypeface(null, Typeface.NORMAL);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }else{
                        holder.dateTime.setText(R.string.departed);
                        holder.secondTime.setText(Utils.addMinutesToTime(stopResultRow.journeyDateTime, "" + rti.depTimeDeviation));
                    }
                }
                // Only an entry with no deviation and zero minutes counts as on time: a far row
                // gets a green triangle with bold on-time text, and a near row has its countdown
                // written again.
                if(RealTimeInfo.NONE_ID == rti.depDeviationAffect && rti.depTimeDeviation == 0){
                    if(farAway){
                        holder.triangleTo.setImageResource(R.drawable.triangle_green);
                        showTriangle = true;
                        holder.infoText.setText(Utils.boldText(context.getString(R.string.on_time)));
                    }else{
                        if(diff == 0){
                            holder.dateTime.setText(R.string.now);
                        }else{
                            holder.dateTime.setText("ca " + diff + " min");
                        }
                        holder.secondTime.setText(Utils.extractTime(stopResultRow.journeyDateTime));
                    }
                }
                // A non-critical deviation gives a far row a blue triangle and a bold new time
                // from the deviation minutes. A near row gets a countdown without the "ca" prefix
                // and the adjusted time in secondTime.
                if(RealTimeInfo.NON_CRITICAL_ID == rti.depDeviationAffect){
                    if(farAway){
                        holder.triangleTo.setImageResource(R.drawable.triangle_blue);
                        showTriangle = true;
                        holder.infoText.setText(R.string.new_time);
                        holder.timingPointText.setText(Utils.boldText(Utils.addMinutesToTime(stopResultRow.journeyDateTime, "" + rti.depTimeDeviation)));
                        holder.timingPointText.setVisibility(View.VISIBLE);
                    }else{
                        if(diff == 0){
                            holder.dateTime.setText(R.string.now);
                        }else{
                            holder.dateTime.setText(diff + " min");
                        }
                        holder.secondTime.setText(Utils.addMinutesToTime(stopResultRow.journeyDateTime, "" + rti.depTimeDeviation));
                    }
                }

                // A critical deviation always uses the red triangle when shown. A canceled entry
                // shows the canceled text, and a near canceled row falls back to the scheduled
                // clock time in place of the countdown.
                if(RealTimeInfo.CRITICAL_ID == rti.depDeviationAffect) {

                    if(farAway){
                        holder.triangleTo.setImageResource(R.drawable.triangle_red);

                        if(rti.canceled){
                            holder.infoText.setText(R.string.canceled);
                            showTriangle = true;
                        }else{
                            holder.infoText.setText(R.string.new_time);
                            holder.timingPointText.setText(Utils.boldText(Utils.addMinutesToTime(stopResultRow.journeyDateTime, "" + rti.depTimeDeviation)));
                            holder.timingPointText.setVisibility(View.VISIBLE);
                            showTriangle = true;
                        }
                    }else{
                        if(!rti.canceled){
                            if(diff == 0){
                                holder.dateTime.setText(R.string.now);
                            }else{
                                holder.dateTime.setText(diff + " min");
                            }
                            holder.secondTime.setText(Utils.addMinutesToTime(stopResultRow.journeyDateTime, "" + rti.depTimeDeviation));
                        }else{
                            showTriangle = true;
                            holder.triangleTo.setImageResource(R.drawable.triangle_red);
                            holder.infoText.setText(R.string.canceled);
                            holder.dateTime.setText(Utils.extractTime(stopResultRow.journeyDateTime));
                        }
                    }
                }
            }
        }

        // A passed scheduled time overrides the real-time texts above, using fromDelay, the
        // deviation of the last real-time entry. Clock mode shows a grey "dep" line. Countdown
        // mode hides the triangle and info and shows "departed" with the adjusted time.
        if(diff < 0){
            if( AppConfig.showMinutesUntilDeparture == false) {
                try {

                    holder.triangleTo.setImageResource(R.drawable.triangle_grey);
                    holder.infoText.setText(R.string.dep);
                    holder.timingPointText.setText(Utils.addMinutesToTime(stopResultRow.journeyDateTime, "" + fromDelay));
                    holder.timingPointText.setVisibility(View.VISIBLE);
                    holder.timingPointText.setTypeface(null, Typeface.NORMAL);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else{
                showTriangle = false;
                holder.infoText.setText("");
                holder.timingPointText.setText("00:00");
                holder.timingPointText.setVisibility(View.INVISIBLE);
                holder.dateTime.setText(R.string.departed);
                holder.dateTime.setTypeface(null, Typeface.NORMAL);
                holder.secondTime.setText(Utils.addMinutesToTime(stopResultRow.journeyDateTime, "" + fromDelay));
            }
        }

        // Rows whose journey date differs from selectedDate get the blue text colour, and all
        // other rows the dark one, so recycled rows never keep the wrong colour.
        if(!Utils.isSameDate(selectedDate, stopResultRow.journeyDateTime)) {
            holder.dateTime.setTextColor(context.getResources().getColor(R.color.bluetextforeground1));
        }else{
            holder.dateTime.setTextColor(context.getResources().getColor(R.color.darktextforeground));
        }


        // The triangle and info text share one flag; INVISIBLE keeps their space so time columns
        // stay aligned across rows.
        if (showTriangle == false) {
            holder.triangleTo.setVisibility(View.INVISIBLE);
            holder.infoText.setVisibility(View.INVISIBLE);
        } else {
            holder.triangleTo.setVisibility(View.VISIBLE);
            holder.infoText.setVisibility(View.VISIBLE);
        }

        boolean hasFootNotes = stopResultRow.hasFootNotes();
        String footnotes = stopResultRow.getFootNotesString();
        if (hasFootNotes) {
            holder.footNotes.setVisibility(View.VISIBLE);
            holder.footNoteText.setVisibility(View.VISIBLE);
            holder.footNoteText.setText(footnotes);
        } else {
            holder.footNotes.setVisibility(View.GONE);
            holder.footNoteText.setVisibility(View.GONE);
        }

        // Recycled rows still hold the deviation subviews of the row they showed before, so these
        // must be removed before adding this row's subviews.
        holder.deviations.removeAllViews();
        if(stopResultRow.deviations != null){
            for (Deviation deviation : stopResultRow.deviations) {
                // Each Deviation gets its own inflated view showing its header and description
                // text, added in list order.
                View devView = inflater.inflate(R.layout.route_row_deviations_view, holder.deviations, false);
                TextView devHead = (TextView) devView.findViewById(R.id.route_row_dev_header2);
                TextView devText = (TextView) devView.findViewById(R.id.route_row_text_dev_shorttext);

                devHead.setText(deviation.header);
                devText.setText(deviation.getDescriptionText());

                holder.deviations.addView(devView);
            }
        }

        // The time is bolded only when the row is not a timing point, is shown as a clock time and
        // has not departed. isTimingPoint is compared as the string "true" and must not be null
        // here.
        if( !stopResultRow.isTimingPoint.equals("true") && farAway && diff >= 0){
            holder.dateTime.setText(Utils.boldText(holder.dateTime.getText()));
        } else{
            holder.dateTime.setTypeface(null, Typeface.NORMAL);
        }

        // INVISIBLE keeps the arrow's space so rows with and without details line up.
        if( stopResultRow.hasDetails() ){
            holder.detailArrow.setVisibility(View.VISIBLE);
        } else{
            holder.detailArrow.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Only stores the date; rows use it the next time they are bound.
     */
    public void setSelectedDate(String date){
        selectedDate = date;
    }

    /**
     * True when the given string starts with any section title. The loop is bounded by getSectionInitials().length
     * but indexes c(), so the two arrays are expected to have the same length; an empty section
     * list gives false.
     */
    public boolean matchesSection(String section){

        boolean matches = false;
        for(int a = 0; a < getSectionInitials().length; a++){
            // This is a prefix test, so a section string matches whenever it begins with one of
            // the titles, even if more text follows.
            if(section.startsWith( getSectionNames()[a] )){
                matches = true;
                break;
            }
        }

        return matches;
    }
}
