/*
 * Queues transaction ids of fetched tickets that still need reporting, in a single-column
 * SQLCipher table. Callers add ids one at a time, read them all, and remove one or all once
 * reported.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class TicketFetchReportTable extends Table {

  private static final boolean DEBUG = false;

  // the TAG for logging
  private static final String TAG = TicketFetchReportTable.class.getSimpleName();

  // tables
  private static final String sTableName = "fetched_tickets_repport_table";
  private static final String ROW_ID = "_id";
  private static final String TRANSACTION_ID = "TRANSACTION_ID";

  private static final String DATABASE_CREATE_FETCHED_TICKETS_REPPORT_TABLE = "CREATE TABLE IF NOT EXISTS " + sTableName + " ("
      + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
      + TRANSACTION_ID + " TEXT"
      + ");";

  @Override
  public void upgrade(int version, SQLiteDatabase db) {
  }

  @Override
  public String getCreationStatement() {
    return DATABASE_CREATE_FETCHED_TICKETS_REPPORT_TABLE;
  }

  @Override
  protected String getTableName() {
    return sTableName;
  }

  /**
   * Returns 0 for a null id without touching the table. Otherwise it returns the new row id, which
   * starts at 1 with AUTOINCREMENT, or -1 if the insert failed. So 0 always means the id was
   * skipped.
   */
  public long addReport(String transactionId, SQLiteDatabase db) {
    if (transactionId == null) {
      return 0;
    }

    ContentValues values = new ContentValues();
    values.put(TRANSACTION_ID, transactionId);
    long rowId = db.insert(sTableName, null, values);

    return rowId;
  }

  /**
   * Ids come back newest first, and an empty table gives an empty list.
   */
  public ArrayList<String> getReports(SQLiteDatabase db) {
    Cursor cursor = db.rawQuery("SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC", null);
    ArrayList<String> list = new ArrayList<String>();
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          String transacId = cursor.getString(cursor.getColumnIndex(TRANSACTION_ID));
          list.add(transacId);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return list;
  }

  /**
   * String.valueOf turns a null id into the text "null", so a null argument matches only rows that
   * hold that exact text.
   */
  public void removeReport(String transactionId, SQLiteDatabase db) {
    db.delete(sTableName, TRANSACTION_ID + "=?", new String[] {
      String.valueOf(transactionId)
    });
  }

  /**
   * The where clause "1" matches every row, so the queue is emptied.
   */
  public void removeAllReports(SQLiteDatabase db) {
    db.delete(sTableName, "1", null);
  }
}
