/*
 * Queues ticket status reports in a SQLCipher table, one row per report with ticket id, ticket
 * UUID, status type and server local time. Callers add reports one at a time, read the whole queue
 * back as StatusReportType objects, and clear it all at once. No single report can be removed.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.StatusReportType;

public class TicketStatusReportTable extends Table {

  private static final boolean DEBUG = false;

  // the TAG for logging
  private static final String TAG = TicketStatusReportTable.class.getSimpleName();

  // tables
  private static final String sTableName = "status_repport_table";
  private static final String ROW_ID = "_id";
  private static final String TICKET_ID = "ticket_id";
  private static final String TICKET_GUID_ID = "ticket_guid_id";
  private static final String STATUS_REPORT_TYPE = "status_repport_type";
  private static final String STATUS_REPORT_TIME = "status_repport_time";

  /**
   * The status type and time are INTEGER columns. The time is read back as a long, so it can
   * exceed the int range.
   */
  private static final String DATABASE_CREATE_STATUS_REPPORT_TABLE = "CREATE TABLE IF NOT EXISTS " + sTableName + " ("
      + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
      + TICKET_ID + " TEXT,"
      + TICKET_GUID_ID + " TEXT,"
      + STATUS_REPORT_TYPE + " INTEGER,"
      + STATUS_REPORT_TIME + " INTEGER"
      + ");";

  @Override
  public void upgrade(int version, SQLiteDatabase db) {
  }

  @Override
  public String getCreationStatement() {
    return DATABASE_CREATE_STATUS_REPPORT_TABLE;
  }

  @Override
  protected String getTableName() {
    return sTableName;
  }

  /**
   * Returns 0 for a null report without touching the table, otherwise the new row id or -1 if the
   * insert failed.
   */
  public long addReport(StatusReportType report, SQLiteDatabase db) {

    if (report == null) {
      return 0;
    }

    ContentValues values = new ContentValues();
    values.put(TICKET_ID, report.getTicketId());
    values.put(TICKET_GUID_ID, report.getTicketUuid());
    values.put(STATUS_REPORT_TYPE, report.getStatusType());
    values.put(STATUS_REPORT_TIME, report.getServerLocalTime());

    long rowId = db.insert(sTableName, null, values);

    return rowId;
  }

  /**
   * Reports come back newest first by row id. An empty table gives an empty list, never null.
   */
  public ArrayList<StatusReportType> getReports(SQLiteDatabase db) {

    Cursor cursor = db.rawQuery("SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC", null);

    ArrayList<StatusReportType> allReports = new ArrayList<StatusReportType>();
    if (cursor != null)
    {
      if (cursor.moveToFirst()) {
        do {
          StatusReportType report = new StatusReportType();
          report.setTicketId(cursor.getString(cursor.getColumnIndex(TICKET_ID)));
          report.setTicketUuid(cursor.getString(cursor.getColumnIndex(TICKET_GUID_ID)));
          report.setStatusType(cursor.getInt(cursor.getColumnIndex(STATUS_REPORT_TYPE)));
          report.setServerLocalTime(cursor.getLong(cursor.getColumnIndex(STATUS_REPORT_TIME)));

          allReports.add(report);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return allReports;
  }

  /**
   * The where clause "1" matches every row. Any report added after the caller read the queue is
   * deleted too, unread.
   */
  public void removeAllReports(SQLiteDatabase db) {
    db.delete(sTableName, "1", null);
  }
}
