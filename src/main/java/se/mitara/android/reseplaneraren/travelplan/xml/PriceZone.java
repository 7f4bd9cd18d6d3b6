/*
 * Holds a single price zone identifier.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class PriceZone implements Serializable {
    
    public String id;
    
}
