package se.mitara.android.reseplaneraren.timetables.xml;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.R;

/**
 * A municipality to search timetables in. It starts with the id -1 and the "all municipalities"
 * name until set otherwise.
 */
public class Municipality implements Serializable {

    private int id = -1;
    private String name;

    public Municipality(Context context) {
        name = context.getString(R.string.all_municipalities);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Municipalities are the same when their ids are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Municipality && ((Municipality) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
