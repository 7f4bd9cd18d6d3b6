/*
 * Holds the zone names of each ticket as separate rows, each row tied to a ticket row id from
 * TicketTable. setZonesForTicket appends rows, getZonesForTicket returns them in insertion order,
 * and deleteZonesForTicket removes them. TicketTable calls getZonesForTicket while building each
 * Ticket.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ZoneTable extends Table {
    private static final boolean DEBUG = false;
    private static final String TAG = "ZoneTable";
    private static final String sTableName = "ticket_zon_table";
    private static final String ZONE_ROW_ID = "_id";
    /**
     * Despite its name, this column holds the owning ticket's row id in TicketTable, not a zone
     * id.
     */
    private static final String TICKET_ROW_ID = "ticket_zone_id";
    private static final String TICKET_ZONE_NAME = "ticket_zone";

    private static final String DATABASE_CREATE_TICKET_ZONE_TABLE = "CREATE TABLE " + sTableName + " ("
              + ZONE_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
              + TICKET_ROW_ID + " INTEGER, "
              + TICKET_ZONE_NAME + " TEXT);";

    @Override
    public void create(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_TICKET_ZONE_TABLE);
    }

    @Override
    public void upgrade(int version, SQLiteDatabase database) {
    }

    /**
     * Rows are sorted by their own ascending row id, so zones come back in the order they were
     * inserted. A ticket without zones gives an empty list.
     */
    public List<String> getZonesForTicket(int ticketId, SQLiteDatabase mDb) {
        List<String> ret = new ArrayList<String>();
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + sTableName + " WHERE " + TICKET_ROW_ID + "=" + ticketId + " ORDER BY " + ZONE_ROW_ID + " ASC", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String zone = cursor.getString(cursor.getColumnIndex(TICKET_ZONE_NAME));
                    ret.add(zone);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Only inserts, with one row per zone and no existing rows removed first, so calling it twice
     * for one ticket duplicates its zones. An empty list inserts nothing.
     */
    public void setZonesForTicket(long ticketId, ArrayList<String> zones, SQLiteDatabase mDb) {
        for (String zone : zones) {
            ContentValues values = new ContentValues();
            values.put(TICKET_ROW_ID, ticketId);
            values.put(TICKET_ZONE_NAME, zone);

            mDb.insert(sTableName, null, values);
        }
    }

    public void deleteZonesForTicket(long ticketId, SQLiteDatabase mDb) {
        mDb.delete(sTableName, TICKET_ROW_ID + "=?", new String[] { String.valueOf(ticketId) });
    }

    @Override
    protected String getTableName() {
        return sTableName;
    }

    @Override
    public String getCreationStatement() {
        return DATABASE_CREATE_TICKET_ZONE_TABLE;
    }
}
