/*
 * Serializable pair of a price and county code, both package-private strings.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class CountyInfo implements Serializable {
    String price;
    String countyCode;
}
