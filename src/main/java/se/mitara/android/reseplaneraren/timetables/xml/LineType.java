/*
 * Holds one line type with its key, display name and the municipalities collected for it. toString
 * returns the name, so list widgets that call toString show it directly.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;

public class LineType implements Serializable {

    private String lineTypeKey = "-1";
    private String name;

    private ArrayList<Municipality> municipalities;

    /**
     * Until setLineTypeKey and setName are called, an instance carries the key "-1" and the name
     * from the all_linetypes string resource.
     */
    public LineType(Context context) {
        name = context.getString(R.string.all_linetypes);
        municipalities = new ArrayList<Municipality>();
    }

    public void addMunicipality(Municipality municipality) {
        municipalities.add(municipality);
    }

    public String getLineTypeKey() {
        return lineTypeKey;
    }

    public ArrayList<Municipality> getMunicipalities() {
        return municipalities;
    }

    public String getName() {
        return name;
    }


    public void setLineTypeKey(String lineTypeKey) {
        this.lineTypeKey = lineTypeKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
