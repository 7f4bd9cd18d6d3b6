/*
 * Models one travel-plan result: departure and arrival date-time strings, prices, change count and
 * an ordered list of route links, each with a Line and optional RealTime. The time accessors pass
 * the raw strings to Utils for parsing or extraction, and getSection supplies oak's SectionItem
 * key from the departure date. getInfoAffect, hasDeviations and getLineTypeDrawable each walk
 * every route link and fold the links into one journey-level answer, so routeLinks must be
 * non-null before any of them is called.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import oak.SectionItem;
import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class Journey implements Serializable, SectionItem {
    public String arrWalkDist;
    public String depWalkDist;
    public String distance;
    public int noOfChanges;
    /**
     * Two times separated by '/', departure first and arrival second. Dashes inside each part are
     * removed before it is parsed as mmss.
     */
    public String originalTime;
    public ArrayList<PriceInfo> prices;
    public ArrayList<RouteLink> routeLinks;
    public String depDateTime;
    public String arrDateTime;
    public String sequenceNo;
    public boolean guaranteed = false;
    public String journeyResultKey;
    public String fareType;
    public String noOfZones;
    public String priceZoneList;
    public String cO2factor;
    public String cO2value;
    /**
     * Read only by isTicketAvailable: an empty string allows sales, while null or any text does
     * not.
     */
    public String salesRestriction;
    public String journeyKey;
    public boolean recalculated;
    /**
     * hasOriginJourney reports only whether this reference is non-null.
     */
    public Journey originJourney;
    public boolean isOriginJourney;

    public Calendar getArrivalCalendar() throws ParseException {
        return Utils.parseCalendar(this.arrDateTime);
    }

    public String getArrivalTime() {
        return Utils.extractTime(this.arrDateTime);
    }

    public Calendar getDepartureCalendar() throws ParseException {
        return Utils.parseCalendar(this.depDateTime);
    }

    /**
     * Returns the text before the first 'T', so 'YYYY-MM-DDThh:mm' gives 'YYYY-MM-DD'. Without a
     * 'T' the whole string comes back.
     */
    public String getDepartureDateString() {
        return this.depDateTime.split("T")[0];
    }

    public String getDepartureTime() {
        return Utils.extractTime(this.depDateTime);
    }

    /**
     * Codes returned: 0 (critical) when any link has a critical affect, then 1 deviated, 4 on
     * time, 2 passed, 3 otherwise. The order of the checks decides which status wins.
     */
    public int getInfoAffect() {
        // Each flag can be set by a different link or entry, and none is cleared once set; the
        // precedence below then picks a single code.
        boolean deviated = false;
        boolean onTime = false;
        boolean critical = false;
        boolean passed = false;

        // Example: link one has a PASSED departure and link two a NON_CRITICAL arrival. passed and
        // deviated are both set, and the result is 1. Links without RealTime contribute nothing,
        // so with no real-time data at all the result is NONE_ID (3).
        for (RouteLink rl : routeLinks) {
            RealTime rt = rl.realTime;
            if (null != rt) {
                for (RealTimeInfo rti : rt.realTimeInfoList) {
                    if (RealTimeInfo.PASSED_ID == rti.depDeviationAffect || RealTimeInfo.PASSED_ID == rti.arrDeviationAffect) {
                        passed = true;
                    }

                    // && binds tighter than ||, so an entry counts as on time when either
                    // departure or arrival has a NONE affect together with a zero deviation.
                    if (RealTimeInfo.NONE_ID == rti.depDeviationAffect && 0 == rti.depTimeDeviation || RealTimeInfo.NONE_ID == rti.arrDeviationAffect
                            && 0 == rti.arrTimeDeviation) {
                        onTime = true;
                    }

                    if (RealTimeInfo.NON_CRITICAL_ID == rti.depDeviationAffect || RealTimeInfo.NON_CRITICAL_ID == rti.arrDeviationAffect) {
                        deviated = true;
                    }

                    if (RealTimeInfo.CRITICAL_ID == rti.depDeviationAffect || RealTimeInfo.CRITICAL_ID == rti.arrDeviationAffect) {
                        critical = true;
                    }

                }
            }
        }

        // A critical affect on any single link makes the whole journey report 0, whatever the
        // other links say.
        if (critical) {
            return RealTimeInfo.CRITICAL_ID;
        } else if (deviated) {
            return RealTimeInfo.NON_CRITICAL_ID;
        } else if (onTime) {
            return RealTimeInfo.ON_TIME_ID;
        } else if (passed) {
            return RealTimeInfo.PASSED_ID;
        } else {
            return RealTimeInfo.NONE_ID;
        }
    }

    public Drawable getLineTypeDrawable() {
        Drawable icon = null;

        // Any single call-trip link marks the whole journey.
        boolean isCallTrip = false;
        // först ordnar vi ut om det är en callTrip
        for (RouteLink routeLink : routeLinks) {
            if (routeLink.callTrip) {
                isCallTrip = true;
            }
        }

        // A journey that has changes and also a call trip gets the phone icon, because the
        // call-trip check comes first.
        if ((noOfChanges != 0) || isCallTrip) {
            // callTrip -> telefonikonen, byten -> flertrafikikonen
            if (isCallTrip) {
                icon = ReseplanerarenApplication.getAppContext().getResources().getDrawable(R.drawable.phone);
            } else {
                icon = ReseplanerarenApplication.getAppContext().getResources().getDrawable(R.drawable.multi);
            }
        } else {
            // ordnar fram rätt ikon
            try {
                for (RouteLink routeLink : routeLinks) {
                    final String lineType = routeLink.line.lineTypeName;

                    // Walking links are skipped only when there is more than one link, so a
                    // single-link walking journey still takes the icon for its own line type.
                    if (routeLink.line.lineTypeId == Line.LINETYPE_WALKING && routeLinks.size() != 1) {
                        // gångsträckor hoppas över när resan har flera delar
                    } else {
                        icon = Utils.getStopIcon(lineType);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception, for example from a link whose line is null, is printed and the
                // icon found so far is returned. The icon is null when every link of a multi-link
                // journey is walking.
                e.printStackTrace();
            }
        }
        return icon;
    }

    /**
     * Takes the part after '/', removes dashes, parses it as mmss and reformats it as mm:ss, so
     * '12-45' gives '12:45'. A ParseException gives ''. originalTime must contain '/'.
     */
    public String getOriginalArrivalTime() {
        SimpleDateFormat fromDataFormat = Utils.createDateFormat("mmss");
        SimpleDateFormat toDateFormat = Utils.createDateFormat("mm:ss");
        String beautified = "";
        try {
            beautified = toDateFormat.format(fromDataFormat.parse(originalTime.split("/")[1].replace("-", "")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return beautified;
    }

    /**
     * Same conversion as getOriginalArrivalTime, but on the part before '/'.
     */
    public String getOriginalDepartureTime() {
        SimpleDateFormat fromDataFormat = Utils.createDateFormat("mmss");
        SimpleDateFormat toDateFormat = Utils.createDateFormat("mm:ss");
        String beautified = "";
        try {
            beautified = toDateFormat.format(fromDataFormat.parse(originalTime.split("/")[0].replace("-", "")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return beautified;
    }

    @Override
    public String getSection() {
        return Utils.extractDate(this.depDateTime);
    }

    /**
     * Stops at the first link whose deviation list is non-null and non-empty; a null list counts
     * as no deviations.
     */
    public boolean hasDeviations() {
        boolean hasDeviations = false;

        for (RouteLink rl : routeLinks) {
            if (rl.deviations != null && !rl.deviations.isEmpty()) {
                hasDeviations = true;
                break;
            }
        }

        return hasDeviations;
    }

    public boolean hasOriginJourney() {
        return originJourney != null;
    }

    /**
     * True only for a non-null, empty salesRestriction.
     */
    public boolean isTicketAvailable() {
        if (salesRestriction != null && salesRestriction.equals("")) {
            return true;
        } else {
            return false;
        }
    }
}
