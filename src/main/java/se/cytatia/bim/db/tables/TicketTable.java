/*
 * Stores tickets in an encrypted SQLite table and rebuilds them as Ticket objects, taking each
 * ticket's zone names from a ZoneTable row keyed by the ticket's row id. Writes flatten a Ticket
 * into one row per insert. The status is saved as its TicketStatus ordinal, so reordering that
 * enum changes what saved rows mean. The minimum validity is saved in milliseconds and read back
 * in minutes. Reads run a query, walk the cursor and map each row through getTicketFromCursor.
 * Both cursor and zone lookups use the same SQLiteDatabase the caller passes in.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;

public class TicketTable extends Table {
    private static final String TAG = "TicketTable";
    private static final boolean DEBUG = false;

    private static final String sTableName = "ticket_table";
    private static final String TICKET_ROW_ID = "_id";
    private static final String FROM_NAME = "from_name";
    private static final String TO_NAME = "to_name";
    private static final String TICKET_ID = "ticket_id";
    private static final String TICKET_GUID_ID = "ticket_guid_id";
    private static final String CREATION_TIME_STAMP = "creation_time_stamp";
    private static final String ACTIVATION_TIME_STAMP = "activation_time_stamp";
    private static final String ACTIVATION_END_TIME_STAMP = "activation_end_time_stamp";
    /**
     * The column name speaks of a time stamp, but the column holds the minimum validity duration
     * in milliseconds, converted with MINUTES_TO_MILLIS_FACTOR on both write and read.
     */
    private static final String ACTIVATION_MIN_VALID_TIME = "activation_valid_time_stamp";
    private static final String EXPLICIT_VALID_TIME_END = "explicit_valid_time_end";
    private static final String TICKET_PRICE = "ticket_price";
    private static final String TICKET_TYPE = "ticket_type";
    private static final String TICKET_TYPE_ICON_ID = "ticket_type_icon_id";
    private static final String TICKET_STATUS = "ticket_status";
    private static final String AZTEC_IMAGE = "aztec_image";
    private static final String AZTEC_VALIDITY_END_TIME = "aztec_validity_end_time";
    private static final String TICKET_IS_GIFT = "ticket_is_gift";
    private static final String TICKET_FROM_BIG_ZONE = "ticket_from_big_zone";
    private static final String TICKET_TO_BIG_ZONE = "ticket_to_big_zone";
    private static final String TICKET_IS_FERRY = "ticket_is_ferry";

    //@formatter:off
    private static final String DATABASE_CREATE_TICKET_TABLE = "CREATE TABLE " + sTableName + " ("
              + TICKET_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
              + FROM_NAME + " TEXT, "
              + TO_NAME + " TEXT, "
              + TICKET_ID + " TEXT, "
              + TICKET_GUID_ID + " TEXT, "
              + CREATION_TIME_STAMP + " INTEGER, "
              + ACTIVATION_TIME_STAMP + " INTEGER, "
              + ACTIVATION_END_TIME_STAMP + " INTEGER, "
              + ACTIVATION_MIN_VALID_TIME + " INTEGER, "
              + EXPLICIT_VALID_TIME_END +" INTEGER, "
              + TICKET_PRICE + " TEXT,"
              + TICKET_TYPE + " TEXT, "
              + TICKET_TYPE_ICON_ID + " INTEGER, "
              + TICKET_STATUS + " INTEGER, "
              + AZTEC_IMAGE + " BLOB, "
              + AZTEC_VALIDITY_END_TIME + " INTEGER, "
              + TICKET_IS_GIFT + " INTEGER, "
              + TICKET_FROM_BIG_ZONE + " TEXT, "
              + TICKET_TO_BIG_ZONE + " TEXT, "
              + TICKET_IS_FERRY + " INTEGER" +");";
    //@formatter:on

    private static final long MINUTES_TO_MILLIS_FACTOR = 60000;

    /**
     * The IF EXISTS clause lets this run without error when the table was never created.
     */
    public static void dropTable(SQLiteDatabase mDb) {
        mDb.execSQL("DROP TABLE IF EXISTS " + sTableName);
    }

    @Override
    public void upgrade(int version, SQLiteDatabase database) {
        if (version <= 1) {
            database.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + CREATION_TIME_STAMP + ";");
        }
        if (version <= 3) {
            database.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_TYPE_ICON_ID + ";");
        }
        if (version <= 4) {
            database.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + AZTEC_IMAGE + ";");
            database.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + AZTEC_VALIDITY_END_TIME + ";");
            database.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + EXPLICIT_VALID_TIME_END + " INTEGER NOT NULL DEFAULT -1;");
        }
        if (version <= 5) {
            database.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_IS_GIFT + " INTEGER NOT NULL DEFAULT 0;");
        }
        if (version <= 6) {
            database.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_FROM_BIG_ZONE + ";");
            database.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_TO_BIG_ZONE + ";");
            database.execSQL("ALTER TABLE " + sTableName + " ADD COLUMN " + TICKET_IS_FERRY + " INTEGER NOT NULL DEFAULT 0;");
        }
    }

    /**
     * Returns 0 when the ticket is null, otherwise the result of insert, which is the new row id
     * or -1 on failure. Zones are not written here; callers store them through ZoneTable with the
     * returned row id.
     */
    public long addTicket(Ticket ticket, SQLiteDatabase mDb) {
        long ret = 0;
        if (ticket != null) {
            ContentValues values = new ContentValues();
            values.put(FROM_NAME, ticket.getFrom());
            values.put(TO_NAME, ticket.getTo());
            values.put(TICKET_ID, ticket.getTicketId());
            values.put(TICKET_GUID_ID, ticket.getTicketGUID());
            values.put(CREATION_TIME_STAMP, ticket.getTicketcreateDateTime());
            values.put(ACTIVATION_TIME_STAMP, ticket.getActivationTimeStampUtc());
            // An end stamp of 0 makes getTicketFromCursor take the newer activation-only branch
            // for this row.
            values.put(ACTIVATION_END_TIME_STAMP, 0);
            values.put(ACTIVATION_MIN_VALID_TIME, ticket.getMinimumValidityDuration() * MINUTES_TO_MILLIS_FACTOR);
            values.put(EXPLICIT_VALID_TIME_END, ticket.getExplicitValidityEndTime());
            values.put(TICKET_PRICE, ticket.getPrice());
            values.put(TICKET_TYPE, ticket.getType());
            values.put(TICKET_TYPE_ICON_ID, ticket.getTypeIconId());
            // Stored as an ordinal, which getTicketFromCursor passes back to the builder as an
            // int.
            values.put(TICKET_STATUS, ticket.getStatus().ordinal());
            values.put(AZTEC_IMAGE, ticket.getAztecImage());
            values.put(AZTEC_VALIDITY_END_TIME, ticket.getAztecValidityEndTime());
            values.put(TICKET_IS_GIFT, ticket.getIsGift());
            values.put(TICKET_FROM_BIG_ZONE, ticket.getFromBigZone());
            values.put(TICKET_TO_BIG_ZONE, ticket.getToBigZone());
            // Stored as 1 or 0 and read back with a greater-than-zero test.
            values.put(TICKET_IS_FERRY, ticket.getIsFerry() ? 1 : 0);

            ret = mDb.insert(sTableName, null, values);
        }
        return ret;
    }

    /**
     * Removes only the ticket row; its zone rows stay until ZoneTable.deleteZonesForTicket is
     * called with the same row id.
     */
    public void deleteTicket(long id, SQLiteDatabase mDb) {
        mDb.delete(sTableName, TICKET_ROW_ID + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * The ticket id column is not unique, so every row sharing this id is deleted.
     */
    public void deleteTicketByTicketId(String ticketId, SQLiteDatabase mDb) {
        mDb.delete(sTableName, TICKET_ID + "=?", new String[] { ticketId });
    }

    public void clear(SQLiteDatabase mDb) {
        // The always-true where clause deletes every row but keeps the table. Because the key is
        // AUTOINCREMENT, SQLite does not hand out the removed row ids again.
        mDb.delete(sTableName, "1", null);
    }

    /**
     * Also zeroes the end stamp, so the row is read back through the activation-only branch
     * instead of the old two-stamp format.
     */
    public void setTicketStatusAndActivationTime(long dbTicketRowId, TicketStatus status, long activationTime, SQLiteDatabase mDb) {
        String where = TICKET_ROW_ID + "=" + dbTicketRowId;

        ContentValues values = new ContentValues();
        values.put(TICKET_STATUS, status.ordinal());
        values.put(ACTIVATION_TIME_STAMP, activationTime);
        values.put(ACTIVATION_END_TIME_STAMP, 0);

        mDb.update(sTableName, values, where, null);
    }

    public void setTicketStatus(long dbTicketRowId, TicketStatus status, SQLiteDatabase mDb) {
        String where = TICKET_ROW_ID + "=" + dbTicketRowId;

        ContentValues values = new ContentValues();
        values.put(TICKET_STATUS, status.ordinal());

        mDb.update(sTableName, values, where, null);
    }

    /**
     * Updates every row whose ticket id matches, replacing both the image and its validity end
     * time. A null image or end time is stored as NULL.
     */
    public void setTicketAztec(String ticketId, byte[] aztecImage, Long aztecValidityEndTime, SQLiteDatabase mDb) {
        // A null id matches no row
        if (ticketId == null) {
            return;
        }
        String where = TICKET_ID + "=?";

        ContentValues values = new ContentValues();
        values.put(AZTEC_IMAGE, aztecImage);
        values.put(AZTEC_VALIDITY_END_TIME, aztecValidityEndTime);

        mDb.update(sTableName, values, where, new String[] { ticketId });
    }

    /**
     * Defaults to descending row id, so the most recently inserted tickets come first.
     */
    public ArrayList<Ticket> getTicketsByStatus(TicketStatus status, ZoneTable zoneTable, SQLiteDatabase mDb) {
        return getTicketsByStatus(status, zoneTable, SortOrder.DB_ROW_DESCENDING, mDb);
    }

    public ArrayList<Ticket> getTicketsByStatus(TicketStatus status, ZoneTable zoneTable, SortOrder order, SQLiteDatabase mDb) {
        // The status ordinal is written straight into the SQL, and the order clause is appended
        // after a space.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + sTableName + " WHERE " + TICKET_STATUS + "=" + status.ordinal() + " " + order.getOrderString() , null);
        ArrayList<Ticket> ret = new ArrayList<Ticket>();
        Ticket ticket;
        if (cursor != null) {
            // An empty result makes moveToFirst return false, so an empty list is returned, and
            // the cursor is closed in both cases.
            if (cursor.moveToFirst()) {
                do {
                    ticket = getTicketFromCursor(cursor, zoneTable, mDb);
                    ret.add(ticket);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ret;
    }

    public Ticket getTicketByGuid(String guid, ZoneTable zoneTable, SQLiteDatabase mDb) {
        // Sorting by descending row id means that, when several rows share a GUID, the one
        // inserted last is returned. Null is returned when no row matches.
        Cursor cursor = mDb.rawQuery("SELECT * FROM " + sTableName + " WHERE " + TICKET_GUID_ID + "=? ORDER BY " + TICKET_ROW_ID + " DESC", new String[] {guid});
        Ticket ret = null;
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                ret = getTicketFromCursor(cursor, zoneTable, mDb);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Lists every ticket regardless of status, newest row first, with the same cursor loop as
     * getTicketsByStatus.
     */
    public ArrayList<Ticket> getAllTickets(ZoneTable zoneTable, SQLiteDatabase mDb) {
        Cursor cursor = getTicketsCursor(mDb);
        ArrayList<Ticket> ret = new ArrayList<Ticket>();
        Ticket ticket;
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    ticket = getTicketFromCursor(cursor, zoneTable, mDb);
                    ret.add(ticket);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ret;

    }

    /**
     * Expects the cursor to be positioned on a row selected with all columns. Each call issues a
     * separate zone query, so reading n tickets runs n extra queries.
     */
    private Ticket getTicketFromCursor(Cursor cursor, ZoneTable zoneTable, SQLiteDatabase mDb) {
        Ticket.Builder ticketBuilder = new Ticket.Builder();
        ticketBuilder.setDbTicketId(cursor.getInt(cursor.getColumnIndex(TICKET_ROW_ID)))
            .setFrom(cursor.getString(cursor.getColumnIndex(FROM_NAME))).setTo(cursor.getString(cursor.getColumnIndex(TO_NAME)))
            .setTicketId(cursor.getString(cursor.getColumnIndex(TICKET_ID))).setTicketUUID(cursor.getString(cursor.getColumnIndex(TICKET_GUID_ID)))
            .setTicketCreateTime(cursor.getLong(cursor.getColumnIndex(CREATION_TIME_STAMP))).setAztecImage(cursor.getBlob(cursor.getColumnIndex(AZTEC_IMAGE)))
            .setAztecValidityEndTimeUtc(cursor.getLong(cursor.getColumnIndex(AZTEC_VALIDITY_END_TIME))).setIsGift(cursor.getInt(cursor.getColumnIndex(TICKET_IS_GIFT)) > 0)
            .setFromBigZone(cursor.getString(cursor.getColumnIndex(TICKET_FROM_BIG_ZONE))).setToBigZone(cursor.getString(cursor.getColumnIndex(TICKET_TO_BIG_ZONE))).setIsFerry(cursor.getInt(cursor.getColumnIndex(TICKET_IS_FERRY)) > 0);

        long activationTimeStamp = cursor.getLong(cursor.getColumnIndex(ACTIVATION_TIME_STAMP));
        long endTimeStamp = cursor.getLong(cursor.getColumnIndex(ACTIVATION_END_TIME_STAMP));
        // Integer division reverses the write conversion; 5,400,000 ms becomes 90 minutes, and any
        // remainder below a minute is dropped.
        ticketBuilder.setMinimumValidityDuration(cursor.getLong(cursor.getColumnIndex(ACTIVATION_MIN_VALID_TIME)) / MINUTES_TO_MILLIS_FACTOR)
            .setExplicitValidityEndTime(cursor.getInt(cursor.getColumnIndex(EXPLICIT_VALID_TIME_END))).setPrice(cursor.getString(cursor.getColumnIndex(TICKET_PRICE)))
            .setTypeName(cursor.getString(cursor.getColumnIndex(TICKET_TYPE))).setTypeIconId(cursor.getInt(cursor.getColumnIndex(TICKET_TYPE_ICON_ID)));

        int status = cursor.getInt(cursor.getColumnIndex(TICKET_STATUS));
        ticketBuilder.setStatus(status);

        // A row with a positive end stamp and any status other than INACTIVE is treated as the old
        // format and passed both stamps. For example, a row with end stamp 0 or status INACTIVE
        // uses only the activation stamp.
        if (endTimeStamp > 0 && status != TicketStatus.INACTIVE.ordinal()) {
            ticketBuilder.setOldTimeFormatInfo(activationTimeStamp, endTimeStamp);
        } else {
            ticketBuilder.setActivationTimeStampUtc(activationTimeStamp);
        }

        // The row id is reread as an int to key the zone lookup, which matches how ZoneTable
        // stores the owning ticket row id.
        int index = cursor.getInt(cursor.getColumnIndex(TICKET_ROW_ID));
        List<String> zones = zoneTable.getZonesForTicket(index, mDb);
        for (String zone : zones) {
            ticketBuilder.addZone(zone);
        }

        return ticketBuilder.build();
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    private Cursor getTicketsCursor(SQLiteDatabase mDb) {
        return mDb.rawQuery("SELECT * FROM " + sTableName + " ORDER BY " + TICKET_ROW_ID + " DESC", null);
    }

    @Override
    protected String getTableName() {
        return sTableName;
    }

    @Override
    public String getCreationStatement() {
        return DATABASE_CREATE_TICKET_TABLE;
    }

    /**
     * Enum representing methods to support sorting the tickets by.
     *
     */
    public enum SortOrder {
        /**
         * Each constant maps to an ORDER BY clause that getTicketsByStatus appends to its query.
         */
        DB_ROW_ASCENDING, DB_ROW_DESCENDING, ACTIVATION_TIME_DESCENDING, ;

        /**
         * Get the SQL order by clause for this SortOrder.
         *
         * @return SQL order string.
         */
        public String getOrderString() {
            // The returned clause has no leading space, so the caller must insert one before it.
            // Any constant without its own case falls back to ascending row order.
            String orderSql;
            switch (this) {
                case DB_ROW_ASCENDING:
                    orderSql = "ORDER BY " + TICKET_ROW_ID + " ASC";
                    break;
                case DB_ROW_DESCENDING:
                    orderSql = "ORDER BY " + TICKET_ROW_ID + " DESC";
                    break;
                case ACTIVATION_TIME_DESCENDING:
                    orderSql = "ORDER BY " + ACTIVATION_TIME_STAMP + " DESC";
                    break;
                default:
                    orderSql = "ORDER BY " + TICKET_ROW_ID + " ASC";
            }
            return orderSql;
        }
    }
}
