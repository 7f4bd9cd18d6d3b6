/*
 * Index and text pair, joined by Line.getFootNotesString as 'index - text'.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class FootNote implements Serializable {
    public String index;
    public String text;
}
