/*
 * Carries the real-time data of one entry: departure and arrival deviations in minutes, affect
 * codes, changed stop points and a cancel flag. Numbers that were never set hold -1000, which the
 * has methods test. convertFromStringValue turns parsed affect text into the integer codes that
 * Journey and Line compare. getDescription builds the Swedish status text from these fields.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

import c.a.a.b.a_2;

public class RealTimeInfo implements Serializable {

    /**
     * convertFromStringValue matches these names exactly and case-sensitively.
     */
    protected static final String NONE = "NONE";
    protected static final String NON_CRITICAL = "NON_CRITICAL";
    protected static final String CRITICAL = "CRITICAL";
    protected static final String PASSED = "PASSED";

    /**
     * Affect codes: CRITICAL 0, NON_CRITICAL 1, PASSED 2, NONE 3, ON_TIME 4. Journey.getInfoAffect
     * and Line.hasDetails compare deviation affects against these constants.
     */
    public static final int NONE_ID = 3;
    public static final int NON_CRITICAL_ID = 1;
    public static final int CRITICAL_ID = 0;
    public static final int PASSED_ID = 2;
    public static final int ON_TIME_ID = 4;

    /**
     * -1000 means not set, as checked by hasDepTimeDeviation and hasArrTimeDeviation.
     */
    public int depTimeDeviation = -1000;
    public int arrTimeDeviation = -1000;

    
    /**
     * Also -1000 until set; hasDepDeviationAffect and hasArrDeviationAffect test for it.
     */
    public int depDeviationAffect = -1000;
    public int arrDeviationAffect = -1000;

    public String newDepPoint;

    public String newArrPoint;

    public boolean canceled = false;

    /**
     * When a_2.b(value) is true the text is parsed as an integer. Otherwise the four names map to
     * their codes, and any other text, including lower-case forms, yields ON_TIME_ID.
     */
    public static int convertFromStringValue(String value) {
        if (a_2.b(value)) {
            return Integer.parseInt(value);
        } else if (value.equals(PASSED)) {
            return PASSED_ID;

        } else if (value.equals(NONE)) {
            return NONE_ID;

        } else if (value.equals(NON_CRITICAL)) {
            return NON_CRITICAL_ID;

        } else if (value.equals(CRITICAL)) {
            return CRITICAL_ID;
        } else {
            return ON_TIME_ID;
        }
    }

    public String getDescription() {
        String desc = "";

        // A new departure point takes precedence over a departure deviation, which takes
        // precedence over cancellation, so a canceled entry with a deviation reports the
        // deviation. With nothing set the result is ''.
        if (hasNewDepPoint()) {
            desc = "Nytt läge: " + newDepPoint;
        } else if (hasDepTimeDeviation()) {
            // Example: 5 gives 'Sen 5 min', 0 gives 'I tid' and -3 gives 'Tidig 3 min'.
            if (depTimeDeviation > 0) {
                desc = "Sen " + depTimeDeviation + " min";
            } else if (depTimeDeviation == 0) {
                desc = "I tid";
            } else {
                desc = "Tidig " + (depTimeDeviation * -1) + " min";
            }
        } else if (isCanceled()) {
            desc = "Inställd";
        }

        return desc;

    }

    public boolean hasArrDeviationAffect() {
        return arrDeviationAffect != -1000;
    }

    public boolean hasArrTimeDeviation() {
        return arrTimeDeviation != -1000;
    }

    public boolean hasDepDeviationAffect() {
        return depDeviationAffect != -1000;
    }

    public boolean hasDepTimeDeviation() {
        return depTimeDeviation != -1000;
    }

    public boolean hasNewDepPoint() {
        return newDepPoint != null;
    }

    public boolean isCanceled() {
        return canceled;
    }

}
