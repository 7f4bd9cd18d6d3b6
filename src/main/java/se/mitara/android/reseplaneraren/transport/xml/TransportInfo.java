/*
 * Holds the result of a transport-mode query. It keeps a status code, a message and the modes in
 * the order they were added, and it renders all of them as multi-line text.
 */
package se.mitara.android.reseplaneraren.transport.xml;

import java.util.ArrayList;
import java.util.List;

public class TransportInfo {
  public String code = ""; //$NON-NLS-1$
  public String message = ""; //$NON-NLS-1$
  /**
   * Filled only through addTransportMode. getTransportModes hands out this live list rather than a
   * copy, so a caller's changes to it show up here.
   */
  List<TrafficMean> transportModes = new ArrayList<>();

  public List<TrafficMean> getTransportModes() {
    return transportModes;
  }

  public void addTransportMode(TrafficMean mode) {
    transportModes.add(mode);
  }

  @Override
  public String toString() {
    String toReturn = "code:" + code + "\n Message:" + message + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    for (TrafficMean mode : transportModes) {
      toReturn += mode.toString() + "\n"; //$NON-NLS-1$
    }
    return toReturn;
  }
}
