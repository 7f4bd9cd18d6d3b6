/*
 * A plain record for one transport mode: its id, its display name and whether it starts checked,
 * with getters for the name and the flag and a one-line text form.
 */
package se.mitara.android.reseplaneraren.transport.xml;

public class TrafficMean {
  public String id, name;
  public boolean defaultChecked;

  public String getName() {
    return name;
  }

  public boolean isDefaultChecked() {
    return defaultChecked;
  }

  @Override
  public String toString() {
    return "transportmode id:" + id + " name:" //$NON-NLS-1$ //$NON-NLS-2$
        + name + " defaultChecked:" + defaultChecked; //$NON-NLS-1$
  }
}
