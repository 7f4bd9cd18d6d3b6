package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Realtime data for a link. The lists start empty, so callers can iterate over them without null
 * checks.
 */
public class RealTime implements Serializable {

    public List<RealTimeInfo> realTimeInfoList = new ArrayList<RealTimeInfo>(0);

    public List<ThreeFieldRecord> realTimeRoadInfoList = new ArrayList<ThreeFieldRecord>(0);

    /**
     * Adds real time info for this real time field
     * @param realTimeInfo To be added
     */
    public void addRealTimeInfo(final RealTimeInfo realTimeInfo) {
        this.realTimeInfoList.add(realTimeInfo);
    }

    /**
     * Adds realtime road info for this real time field
     * @param realTimeRoadInfo To be added
     */
    public void addRealTimeRoadInfo(final ThreeFieldRecord realTimeRoadInfo) {
        this.realTimeRoadInfoList.add(realTimeRoadInfo);
    }
}
