/*
 * Models one bought ticket: route, zones, price, type, aztec image and the times that decide how
 * long it stays valid once activated. Instances are made only through the nested Builder, whose
 * build step also derives the validity duration for tickets that already carry an activation time.
 * activateTicket stamps a server-deduced UTC time, computes the duration through
 * getCalculatedActivationTime and writes ACTIVE to the database, while getRemainingActivationTime
 * and needsPatternRefresh read those values later. Tickets in the old time format skip the UTC
 * path and use the server-supplied end instead.
 */
package se.cytatia.bim.domain.model;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.service.TicketHandler;

public class Ticket implements Serializable {

    /**
     * Ordinals serve as the integer status codes passed in and out, so reordering the constants
     * changes how stored ints map to states.
     */
    public static enum TicketStatus {
        ACTIVE, INACTIVE, CONSUMED
    };

    /**
     * Single-use builder: build hands over the one Ticket it holds and clears its reference, so
     * setter calls after build throw NullPointerException and a second build returns null.
     */
    public static class Builder {

        private Ticket ticket = new Ticket();

        public Builder addZone(String zone) {
            ticket.addZon(zone);
            return this;
        }

        public Ticket build() {

            Ticket tmp = null;

            if (ticket != null) {
                // The duration is derived here, so setMinimumValidityDuration and
                // setExplicitValidityEndTime must be called before build; a stamp of 0 means not
                // yet activated and leaves the duration at 0.
                if (ticket.utcActivationTimeStamp > 0) {
                    ValidTime validTime = ticket.getCalculatedActivationTime(ticket.utcActivationTimeStamp);
                    ticket.activationValidTime = validTime.getEnd() - validTime.getStart();
                }
                tmp = ticket;
                ticket = null;
            }

            return tmp;
        }

        public Builder setActivationTimeStampUtc(long activationTime) {
            ticket.setActivationTimeStampUtc(activationTime);
            return this;
        }

        public Builder setAztecImage(byte[] aztecImage) {
            ticket.setAztecImage(aztecImage);
            return this;
        }

        public Builder setAztecValidityEndTimeUtc(long endActivationTime) {
            ticket.setAztecValidityEndTimeUtc(endActivationTime);
            return this;
        }

        public Builder setDbTicketId(int dbId) {
            ticket.set_Id(dbId);
            return this;
        }

        /**
         * If set (0 or more), the ticket's validity ends at this many minutes after midnight in the server time zone,
         * moved to the next day if the minimum validity duration would not be reached.
         * 
         * @param minute
         *            minutes after midnight, or a negative value for no explicit end time
         */
        public Builder setExplicitValidityEndTime(int minute) {
            ticket.setExplicitValidityEndTime(minute);
            return this;
        }

        public Builder setFrom(String from) {
            ticket.setFrom(from);
            return this;
        }

        public Builder setFromBigZone(String from) {
            ticket.setFromBigZone(from);
            return this;
        }

        public Builder setIsFerry(boolean containsFerry) {
            ticket.setIsFerry(containsFerry);
            return this;
        }

        public Builder setIsGift(boolean isGift) {
            ticket.setIsGift(isGift);
            return this;
        }

        /**
         * The minimum valid time in minutes
         */
        public Builder setMinimumValidityDuration(long minimumValidTime) {
            ticket.setMinimumValidityDuration(minimumValidTime);
            return this;
        }

        /**
         * Old time format: the start and end activation time are provided by the server.
         */
        public Builder setOldTimeFormatInfo(long startActivationTime, long endActivationTime) {
            ticket.setOldTimeFormatInfo(startActivationTime, endActivationTime);
            return this;
        }

        public Builder setPrice(String price) {
            ticket.setPrice(price);
            return this;
        }

        public Builder setStatus(int ticketStatus) {
            ticket.setStatus(ticketStatus);
            return this;
        }

        public Builder setTicketCreateTime(long creationTime) {
            ticket.setTicketcreateDateTime(creationTime);
            return this;
        }

        public Builder setTicketId(String ticketId) {
            ticket.setTicketId(ticketId);
            return this;
        }

        public Builder setTicketUUID(String uuid) {
            ticket.setTicketGUID(uuid);
            return this;
        }

        public Builder setTo(String to) {
            ticket.setTo(to);
            return this;
        }

        public Builder setToBigZone(String to) {
            ticket.setToBigZone(to);
            return this;
        }

        /**
         * Call setTypeName first, since an id of 0 is resolved from the type name, which is still
         * null if it is set later.
         */
        public Builder setTypeIconId(int typeId) {
            ticket.setTypeIconId(typeId);
            return this;
        }

        public Builder setTypeName(String typeName) {
            ticket.setTypeName(typeName);
            return this;
        }

        /**
         * If set to true the activation and end time for the ticket will be provided in UTC. If set to false local
         * times are provided.
         */
        public Builder setUsesUtcTimeStamps(boolean usesUtc) {
            ticket.setUsesUtcTimestamps(usesUtc);
            return this;
        }
    }

    private final static boolean DEBUG = false;

    private final static String TAG = "Ticket";

    private static final long serialVersionUID = 1L;

    /**
     * Get the ticket status matching the given ordinal, INACTIVE if none matches
     */
    public static TicketStatus getStatus(int ticketStatusAsInt) {
        // Scans values() and stops on the first match; for example 2 gives CONSUMED, while 7 or -1
        // give INACTIVE.
        TicketStatus retStatus = TicketStatus.INACTIVE;
        for (TicketStatus status : TicketStatus.values()) {
            if (ticketStatusAsInt == status.ordinal()) {
                retStatus = status;
                break;
            }
        }
        return retStatus;
    }

    /**
     * Database row id, used by activateTicket and ticketConsumed to address the stored ticket.
     */
    private long _Id;
    private long activationValidTime;
    private byte[] aztecImage;
    private long aztecValidityEndTime;
    private String from;
    private String mFromBigZone;
    private boolean mIsGift;
    private boolean mRouteContainsFerry;
    private String mToBigZone;
    /**
     * In minutes, not milliseconds; getCalculatedActivationTime converts it.
     */
    private long minimumValidityDuration;
    private long oldFormatActivationTime;
    private long oldFormatEndActivationTime;
    private String price;
    private int explicitValidityEndTime;
    private TicketStatus status;
    private String ticketGUID;
    private String ticketId;
    private long ticketcreateDateTime;
    private String to;
    private String type;
    /**
     * Stays -1 until setTypeIconId stores an id; a 0 id with an unrecognised type name also leaves
     * it at -1.
     */
    private int typeIconId = -1;
    private final ArrayList<String> zoneList = new ArrayList<String>();
    /**
     * UTC mode is the default; only setOldTimeFormatInfo or setUsesUtcTimestamps(false) turn it
     * off, which makes getRemainingActivationTime use oldFormatEndActivationTime.
     */
    private boolean mUsesUtc = true;
    /**
     * 0 means never activated; build derives activationValidTime only when this is above 0.
     */
    private long utcActivationTimeStamp = 0;

    /**
     * Private so tickets are created only through Builder.
     */
    private Ticket() {
        // -1 selects the minimum-duration path in getCalculatedActivationTime; 0 or more is an end
        // minute after midnight.
        explicitValidityEndTime = -1;
        status = TicketStatus.INACTIVE;
        utcActivationTimeStamp = 0;
    }

    private void addZon(String zone) {
        zoneList.add(zone);
    }

    private void setActivationTimeStampUtc(final long activationTime) {
        utcActivationTimeStamp = activationTime;
    }

    private void setAztecImage(byte[] aztecImage) {
        this.aztecImage = aztecImage;
    }

    private void setAztecValidityEndTimeUtc(long endActivationTime) {
        aztecValidityEndTime = endActivationTime;
    }

    private void setExplicitValidityEndTime(int minute) {
        explicitValidityEndTime = minute;
    }

    private void setFrom(String from) {
        this.from = from;
    }

    private void setMinimumValidityDuration(long minimumValidityDuration) {
        this.minimumValidityDuration = minimumValidityDuration;
    }

    private void setOldTimeFormatInfo(long startActivationTime, long endActivationTime) {
        // Switching to the old format turns UTC mode off, so a later setUsesUtcTimestamps(true)
        // turns it back on while the old-format times stay stored.
        mUsesUtc = false;
        oldFormatActivationTime = startActivationTime;
        oldFormatEndActivationTime = endActivationTime;
    }

    private void setPrice(String price) {
        this.price = price;
    }

    private void setStatus(int ticketStatus) {
        // An unknown code leaves the current status untouched, INACTIVE from the constructor; the
        // loop does not break, but ordinals are unique so at most one constant matches.
        for (TicketStatus status : TicketStatus.values()) {
            if (ticketStatus == status.ordinal()) {
                this.status = status;
            }
        }
    }

    private void setTicketGUID(String guid) {
        ticketGUID = guid;
    }

    private void setTicketId(String id) {
        ticketId = id;
    }

    private void setTicketcreateDateTime(long dateTime) {
        ticketcreateDateTime = dateTime;
    }

    private void setTo(String to) {
        this.to = to;
    }

    private void setTypeIconId(int id) {
        // An id of 0 means the icon is derived from the type name
        if (id == 0 && !TextUtils.isEmpty(type)) {
            // Matching ignores case; a 0 id whose name matches none of the three leaves typeIconId
            // at its previous value, while a 0 id with an empty or null name falls to the else
            // branch and stores 0.
            if (type.equalsIgnoreCase("Vuxen")) {
                typeIconId = 1;
            } else if (type.equalsIgnoreCase("Barn")) {
                typeIconId = 2;
            } else if (type.equalsIgnoreCase("Duo/Familj")) {
                typeIconId = 3;
            }
        } else {
            typeIconId = id;
        }
    }

    private void setTypeName(String type) {
        this.type = type;
    }

    private void setUsesUtcTimestamps(boolean usesUtc) {
        mUsesUtc = usesUtc;
    }

    private void set_Id(int id) {
        _Id = id;
    }

    public void activateTicket(DatabaseAdapter dbAdapter, Context context) {
        // Server UTC now is deduced from elapsedRealtime, a clock counted since boot that changes
        // to the wall clock do not move, via the time keeper held by BimConstants.
        utcActivationTimeStamp = BimConstants.getInstance().getTimeKeeper(context)
                .deduceServerUTCTime(SystemClock.elapsedRealtime());
        ValidTime validTime = getCalculatedActivationTime(utcActivationTimeStamp);
        // The duration is kept so getActivationEndTimeStampUtc can add it to the stamp without
        // recomputing; the database row gets ACTIVE and the stamp.
        activationValidTime = validTime.getEnd() - validTime.getStart();
        dbAdapter.uppdateTicketStatusWithStartEndValidTime(this.get_Id(), TicketStatus.ACTIVE, utcActivationTimeStamp);
    }

    @Override
    public boolean equals(Object other) {
        // Two tickets are equal when their GUIDs match or both GUIDs are null or empty, so two
        // tickets with null GUIDs count as equal whatever their other fields; non-Ticket arguments
        // fall back to Object.equals.
        boolean isEqual = false;

        if (other instanceof Ticket) {
            String otherTicketGuid = ((Ticket) other).getTicketGUID();
            if ((ticketGUID != null && ticketGUID.equals(otherTicketGuid))
                    || (TextUtils.isEmpty(otherTicketGuid) && TextUtils.isEmpty(ticketGUID))) {
                isEqual = true;
            }
        } else {
            isEqual = super.equals(other);
        }

        return isEqual;
    }

    public long getActivationEndTimeStampUtc() {
        // Meaningful only once build or activateTicket has set activationValidTime; for example a
        // stamp of 1,000,000 with a 5,400,000 ms duration ends at 6,400,000.
        return utcActivationTimeStamp + getActivationValidTime();
    }

    public long getActivationTimeStampUtc() {
        return utcActivationTimeStamp;
    }

    public long getActivationValidTime() {
        return activationValidTime;
    }

    public byte[] getAztecImage() {
        return aztecImage;
    }

    public long getAztecValidityEndTime() {
        return aztecValidityEndTime;
    }

    public ValidTime getCalculatedActivationTime(final long activationTime) {

        ValidTime validTime = null;

        /*
         * If the ticket has an explicit validity end time (minutes after midnight in the server time zone) it is used
         * when calculating the valid time for the ticket.
         * 
         * Else the minimum valid time is added to the activation time.
         */
        if (explicitValidityEndTime >= 0) {
            // The calendar works in the server time zone, so the end minute counts from the
            // server's midnight, not the device's.
            Calendar currentCal = Calendar.getInstance(BimConstants.getInstance().getServerTimeZone());
            currentCal.setTimeInMillis(activationTime);
            currentCal.set(Calendar.HOUR_OF_DAY, 0);
            currentCal.set(Calendar.MINUTE, 0);
            currentCal.set(Calendar.SECOND, 0);
            // Setting MINUTE after zeroing the hour relies on the lenient calendar to carry extra
            // minutes into hours, so 270 becomes 04:30.
            currentCal.set(Calendar.MINUTE, explicitValidityEndTime);

            long futureCalTimeInMillis = currentCal.getTimeInMillis();
            long oneMinMillis = 60000; // 60 * 1000

            float referenceTime = (float) minimumValidityDuration;
            // Minutes from activation to the candidate end; negative when that end has already
            // passed on the activation day.
            float curTime = ((float) (futureCalTimeInMillis - activationTime)) / ((float) (oneMinMillis));

            boolean isTooSoon = curTime < referenceTime;

            // With end minute 240 and minimum 180: activation at 22:00 gives 04:00 the same day,
            // -1080 minutes, too soon, so the end moves to 04:00 next day; activation at 00:30
            // gives 210 minutes, enough, so 04:00 that day stays.
            if (isTooSoon) {
                // Adding one to DAY_OF_YEAR lets the lenient calendar roll past the year end into
                // the next year.
                currentCal.set(Calendar.DAY_OF_YEAR, 1 + currentCal.get(Calendar.DAY_OF_YEAR));
            }

            validTime = new ValidTime(activationTime, currentCal.getTimeInMillis());
        } else {
            // Converts minutes to milliseconds, so 90 adds 5,400,000 ms.
            long activationTimeValidTime = activationTime + minimumValidityDuration * 60 * 1000;
            validTime = new ValidTime(activationTime, activationTimeValidTime);
        }

        return validTime;
    }

    public int getExplicitValidityEndTime() {
        return explicitValidityEndTime;
    }

    public String getFrom() {
        return from;
    }

    public String getFromBigZone() {
        return mFromBigZone;
    }

    public boolean getIsFerry() {
        return mRouteContainsFerry;
    }

    public boolean getIsGift() {
        return mIsGift;
    }

    public long getMinimumValidityDuration() {
        return minimumValidityDuration;
    }

    public long getOldFormatActivationEndTimeStamp() {
        return oldFormatEndActivationTime;
    }

    public long getOldFormatActivationTimeStamp() {
        return oldFormatActivationTime;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Returns the remaining activation time in milliseconds
     * 
     * @param timeNow
     *            Current time in milliseconds
     */
    public long getRemainingActivationTime(final long timeNow) {
        // Goes negative once the end has passed; UTC tickets use the activation stamp plus
        // duration, old-format tickets the server-given end, so timeNow must be in the same time
        // base.
        return (mUsesUtc ? getActivationEndTimeStampUtc() - timeNow : oldFormatEndActivationTime - timeNow);
    }

    public TicketStatus getStatus() {
        return status;
    }

    public String getTicketGUID() {
        return ticketGUID;
    }

    public String getTicketId() {
        return ticketId;
    }

    public long getTicketcreateDateTime() {
        return ticketcreateDateTime;
    }

    public String getTo() {
        return to;
    }

    public String getToBigZone() {
        return mToBigZone;
    }

    public String getType() {
        return type;
    }

    public int getTypeIconId() {
        return typeIconId;
    }

    /**
     * Returns the live list, so callers see, and can change, the zones added through the builder.
     */
    public ArrayList<String> getZoneList() {
        return zoneList;
    }

    public long get_Id() {
        return _Id;
    }

    public boolean isOldTimeFormat() {
        return !mUsesUtc;
    }

    public boolean needsPatternRefresh(final long timeNow, final long timeUntilStatusUpdate) {

        boolean needsRefresh = false;
        // The end is computed as if the ticket were activated at timeNow, not from the stored
        // activation stamp.
        long ticketEndActTime = getCalculatedActivationTime(timeNow).getEnd();

        // A refresh is needed when that end falls after timeUntilStatusUpdate, or when an aztec
        // end time is set (above 0) and has passed; an aztec end of 500 with timeNow 600 forces
        // one.
        if (ticketEndActTime > timeUntilStatusUpdate || (aztecValidityEndTime > 0 && timeNow > aztecValidityEndTime)) {
            needsRefresh = true;
        }

        return needsRefresh;
    }

    public void setFromBigZone(String bigZone) {
        mFromBigZone = bigZone;
    }

    public void setIsFerry(boolean containsFerry) {
        mRouteContainsFerry = containsFerry;
    }

    public void setIsGift(boolean isGift) {
        mIsGift = isGift;
    }

    public void setToBigZone(String bigZone) {
        mToBigZone = bigZone;
    }

    public void ticketConsumed(Context context) {
        // Updates the stored status through TicketHandler, keyed by the database id _Id.
        TicketHandler.getInstance(context).uppdateTicketStatus(get_Id(), TicketStatus.CONSUMED);
    }

    public void updateAztec(final byte[] aztecPattern, final long endOfValidity) {
        // Takes the same pair RefreshPatternResponse carries: a new aztec image and its UTC end of
        // validity, which needsPatternRefresh checks.
        setAztecValidityEndTimeUtc(endOfValidity);
        setAztecImage(aztecPattern);
    }

}
