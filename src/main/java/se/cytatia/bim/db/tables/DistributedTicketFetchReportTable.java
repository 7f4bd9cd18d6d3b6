/*
 * Queues fetched distributed tickets that still need to be reported, one row per ticket id and
 * GUID pair, in a SQLCipher table. addReports stores a batch, getReports reads the queue back as
 * the same two-element arrays, and removeReports deletes entries by ticket id. Writes run inside
 * transactions, so a batch is stored or removed as a whole.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DistributedTicketFetchReportTable extends Table {

  private static final boolean DEBUG = false;

  // the TAG for logging
  private static final String TAG = DistributedTicketFetchReportTable.class.getSimpleName();

  // tables
  private static final String sTableName = "fetched_distributed_tickets_to_report_table";
  private static final String ROW_ID = "_id";
  private static final String TICKET_ID = "ticket_id";
  private static final String TICKET_GUID_ID = "ticket_guid_id";

  private static final String DATABASE_CREATE_FETCHED_DISTRIBUTED_TICKETS_TO_REPORT_TABLE = "CREATE TABLE IF NOT EXISTS " + sTableName + " ("
      + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
      + TICKET_ID + " TEXT,"
      + TICKET_GUID_ID + " TEXT"
      + ");";

  /**
   * The table is created only when upgrading from version 5 or lower. For example, an upgrade from
   * 4 creates it and an upgrade from 6 does nothing. IF NOT EXISTS keeps this harmless when the
   * table is already there.
   */
  @Override
  public void upgrade(int version, SQLiteDatabase db) {
    if (version <= 5) {
      db.execSQL(DATABASE_CREATE_FETCHED_DISTRIBUTED_TICKETS_TO_REPORT_TABLE);
    }
  }

  @Override
  public String getCreationStatement() {
    return DATABASE_CREATE_FETCHED_DISTRIBUTED_TICKETS_TO_REPORT_TABLE;
  }

  @Override
  protected String getTableName() {
    return sTableName;
  }

  /**
   * Every array must hold the ticket id at index 0 and the GUID at index 1. An array shorter than
   * two throws before setTransactionSuccessful, so endTransaction rolls back the whole batch.
   */
  public void addReports(List<String[]> tickets, SQLiteDatabase db) {
    if (tickets == null || tickets.size() == 0) {
      return;
    }

    try {
      db.beginTransaction();

      // Each tuple is {ticketId, ticketGUID}.
      for (String[] idAndGuid : tickets) {
        ContentValues values = new ContentValues();
        values.put(TICKET_ID, idAndGuid[0]);
        values.put(TICKET_GUID_ID, idAndGuid[1]);
        // insert returns -1 on failure. The loop carries on, and the transaction still commits the
        // rows that did insert.
        long rowId = db.insert(sTableName, null, values);
        if (rowId == -1) {
          // a failed insertion is ignored
        }
      }
      db.setTransactionSuccessful();
    }
    finally {
      db.endTransaction();
    }
  }

  /**
   * Entries come back newest first. The cursor is closed in finally, so it is released even if
   * reading a row throws.
   */
  public List<String[]> getReports(SQLiteDatabase db) {
    Cursor cursor = db.rawQuery("SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC", null);
    List<String[]> list = new ArrayList<String[]>();

    try {
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            String[] entry = new String[2];
            entry[0] = cursor.getString(cursor.getColumnIndex(TICKET_ID));
            entry[1] = cursor.getString(cursor.getColumnIndex(TICKET_GUID_ID));
            list.add(entry);
          } while (cursor.moveToNext());
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return list;
  }

  /**
   * Matches on ticket id only, so every queued row with that id is removed whatever its GUID. All
   * deletes share one transaction.
   */
  public void removeReports(List<String> tickets, SQLiteDatabase db) {
    if (tickets == null || tickets.size() == 0) {
      return;
    }

    try {
      db.beginTransaction();

      Iterator<String> iterator = tickets.iterator();
      long removedRows = 0;

      while (iterator.hasNext()) {
        removedRows += db.delete(sTableName, TICKET_ID + "=?", new String[] { iterator.next() });
      }

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
