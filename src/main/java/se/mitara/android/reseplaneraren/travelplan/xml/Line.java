/*
 * Describes the line used on one route link: type, name, operator, timing, and attached
 * deviations, footnotes and real-time data. getLineDescription and getFootNotesString build
 * display text, while getSection and getTimeDiffInMinutes work from the journeyDateTime string.
 * getStopPoint and hasDetails compare lineTypeName with localized string resources fetched through
 * the application context, so lineTypeName must be non-null and that context must be available.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;

import oak.SectionItem;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class Line implements Serializable, SectionItem {
    public ArrayList<Deviation> deviations;
    public ArrayList<FootNote> footNotes;
    public String journeyDateTime;
    public int lineTypeId;
    public String lineTypeName;
    public String name;
    public String no;
    public String operatorId;
    public String operatorName;
    public ArrayList<SixFieldRecord> pointsOnRouteLink;

    public String provider;
    
    public String routeLinkKey;

    public String runNo;
    public String towards;
    public String transportModeId;
    public String transportModeName;
    public String isTimingPoint;
    
    /**
     * lineTypeId value that hasDetails and Journey.getLineTypeDrawable treat as a walking link.
     */
    public static int LINETYPE_WALKING = 0;
    
    public RealTime realTime;
    /**
     * The default '0', or null, means there is no train number, so getLineDescription falls back
     * to the type and name.
     */
    public String trainNo = "0";

    /**
     * Used to get the line description
     * @return The line description
     */
    public String getLineDescription() {

        // A real train number wins, for example 'Tåg' with trainNo '345' gives 'Tåg 345'.
        if (this.trainNo != null && !this.trainNo.equals("0")) {
            return this.lineTypeName + " " + this.trainNo;

        } else if (this.lineTypeName != null && !this.lineTypeName.equals("")) {
            // Example: 'Tåg' and name '12' share no substring, so the result is 'Tåg 12'. A name
            // that already contains the type name is returned alone. name must be non-null here.
            if (this.lineTypeName != null && this.lineTypeName.toLowerCase().contains(this.name.toLowerCase())) {
                return this.lineTypeName;
            } else if (this.lineTypeName != null && this.name.toLowerCase().contains(this.lineTypeName.toLowerCase())) {
                return this.name;
            } else {
                return this.lineTypeName + " " + this.name;
            }

        } else {
            return this.name;
        }
    }

    /**
     * Each note becomes 'index - text', joined by newlines with none after the last, so two notes
     * give '1 - A\n2 - B'. A null list gives ''. indexOf uses Object identity because FootNote
     * does not override equals.
     */
    public String getFootNotesString() {
        String s = "";
        if (footNotes != null) {
            for (FootNote fn : footNotes) {
                s += (fn.index + " - " + fn.text);
                if (footNotes.indexOf(fn) != footNotes.size() - 1) {
                    s += "\n";
                }
            }
        }
        return s;
    }

    @Override
    public String getSection() {
        String dateTime = "";
        try {
            // The first ten characters form the date key. A shorter string is logged and yields
            // ''.
            dateTime = this.journeyDateTime.substring(0, 10);
        } catch (StringIndexOutOfBoundsException e) {
            System.err.println("Ett felaktigt datum " + e.getMessage() + "Strängen " + this.journeyDateTime);
        }
        return dateTime;
    }

    private String stopPoint;
    public void setStopPoint(String stopPoint) {
        this.stopPoint = stopPoint;
    }

    public String getStopPoint() {
        
        // For a line type equal to the localized ferry resource, the stored stop point is hidden
        // and '' is returned.
        if( this.lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser)) ) {
            // Hoppar ut om linetypen är Färja
            return "";
        }
        return stopPoint;
    }

    /**
     * Used to get the number of minutes to departure time
     * 
     * @return The number of minutes to deperture
     */
    public int getTimeDiffInMinutes() {

        // Only the last entry's depTimeDeviation survives the loop; without real-time data the
        // deviation is 0.
        int deviation = 0;
        if (realTime != null) {
            for (RealTimeInfo rti : realTime.realTimeInfoList) {
                deviation = rti.depTimeDeviation;
            }
        }

        // Stays -1 if journeyDateTime cannot be parsed.
        int timeDiff = -1;
        try {
            // Example: departure 10:05 with deviation 2, and now 10:00:30. The difference is 7 min
            // minus 30 s, which is 6.5, floored to 6. A departure 30 s ago gives -0.5, floored to
            // -1.
            timeDiff = (int) Math
                    .floor(((Utils.parseCalendar(this.journeyDateTime).getTimeInMillis() + (deviation * 60000)) - Utils
                            .getStockholmCalendar().getTimeInMillis()) / 60000.0);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeDiff;
    }

    public boolean hasDetails() {
        // A link counts as cancelled only when an entry has both a CRITICAL arrival affect and the
        // canceled flag set.
        boolean isCancelled = false;
        if (this.realTime != null) {
            for (RealTimeInfo rti : this.realTime.realTimeInfoList) {
                if (rti.arrDeviationAffect == RealTimeInfo.CRITICAL_ID) {
                    if (rti.isCanceled()) {
                        isCancelled = true;
                        break;
                    }
                }
            }
        }

        // Details are offered only for links with a routeLinkKey that are not walking, not
        // cancelled, not ferries and whose type name does not start with the localized nartrafik
        // text.
        return this.routeLinkKey != null && this.lineTypeId != Line.LINETYPE_WALKING && !isCancelled
                && !this.lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser))
                && !this.lineTypeName.startsWith(ReseplanerarenApplication.getAppContext().getString(R.string.nartrafik))
                ;
    }

    public boolean hasFootNotes() {
        // getFootNotesString never returns null, so this is true exactly when at least one
        // footnote exists.
        return (getFootNotesString() != null && !getFootNotesString().isEmpty());
    }
}
