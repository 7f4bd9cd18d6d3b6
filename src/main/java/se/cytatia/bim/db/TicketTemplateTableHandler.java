/*
 * Defines a ticket table as a SQL CREATE string and inserts one Ticket per call by mapping its
 * route names, id, activation time and status onto that table's columns. It works on the platform
 * SQLite database, not the SQLCipher one used by the table classes.
 */
package se.cytatia.bim.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import se.cytatia.bim.domain.model.Ticket;

public class TicketTemplateTableHandler {
  // tables
  public static final String ticketTable = "ticket_table";

  static final String FROM_NAME = "from_name";
  static final String ACTIVATION_TIME_STAMP = "activation_time_stamp";
  static final String TO_NAME = "to_name";
  static final String TICKET_STATUS = "ticket_status";
  static final String TICKET_ID = "ticket_id";
  static final String TICKET_TEMPLATE = "ticket_template";

  public static final String DATABASE_CREATE_TICKET_TABLE = "CREATE TABLE " + ticketTable
      + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
      FROM_NAME + " TEXT, " +
      TO_NAME + " TEXT, " +
      TICKET_ID + " INTEGER, " +
      TICKET_STATUS + " INTEGER, " +
      ACTIVATION_TIME_STAMP + " TEXT" + ");";

  /**
   * A null ticket is skipped without error. The status is stored as its enum ordinal, so
   * reordering that enum's constants would change the meaning of rows already stored. The insert
   * result is not checked.
   */
  public static void addTicket(Ticket ticket, SQLiteDatabase sqLiteDatabase) {
    if (ticket == null) {
      return;
    }

    ContentValues values = new ContentValues();

    values.put(FROM_NAME, ticket.getFrom());
    values.put(TO_NAME, ticket.getTo());
    values.put(TICKET_ID, ticket.getTicketId());
    values.put(ACTIVATION_TIME_STAMP, ticket.getActivationTimeStampUtc());
    values.put(TICKET_STATUS, ticket.getStatus().ordinal());
    sqLiteDatabase.insert(ticketTable, null, values);
  }

}
