/*
 * Stores ticket display patterns in a SQLCipher table: two colors, an animation direction, and a
 * validity window with start and end times. Patterns go in one at a time through ContentValues or
 * in bulk through a reused insert helper. They come back in insertion order with their row id set,
 * which removePattern then takes to delete a single pattern.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketPatternTable extends Table {

  private static final boolean DEBUG = false;

  private static final String TAG = TicketPatternTable.class.getSimpleName();

  // tables
  private static final String sTableName = "template_table";

  private static final String PATTERN_ROW_ID = "_id";
  private static final String COLOR1 = "color1";
  private static final String COLOR2 = "color2";
  private static final String ANIMATION_DIRECTION = "animation_direction";
  private static final String START_TIME = "start_time";
  private static final String END_TIME = "end_time";

  /**
   * The schema has only the columns color1 and color2. Both insert methods build column names from
   * a color's list position, so a pattern can carry at most two colors that fit.
   */
  private static final String DATABASE_CREATE_TEMPLATE_TABLE = "CREATE TABLE IF NOT EXISTS " + sTableName + " ("
      + PATTERN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
      + COLOR1 + " INTEGER,"
      + COLOR2 + " INTEGER, "
      + START_TIME + " INTEGER, "
      + END_TIME + " INTEGER,"
      + ANIMATION_DIRECTION + " INTEGER"
      + ");";

  @Override
  public void upgrade(int version, SQLiteDatabase db) {
  }

  @Override
  public String getCreationStatement() {
    return DATABASE_CREATE_TEMPLATE_TABLE;
  }

  @Override
  protected String getTableName() {
    return sTableName;
  }

  /**
   * Returns 0 for a null pattern, otherwise the new row id or -1 on failure. The color list,
   * animation direction and valid time must not be null, since each is read without a check.
   */
  public long addPattern(TicketPattern pattern, SQLiteDatabase db) {

    long row = 0;

    if (pattern == null) {
      return 0;
    }
    ArrayList<Integer> colors = pattern.getColorList();

    // add the color
    ContentValues values = new ContentValues();
    // Position i goes to the column "color" + (i + 1). For a list of [red, blue], red goes to
    // color1 and blue to color2. A third entry would target color3, which the schema does not
    // define.
    for (int i = 0, length = colors.size(); i < length; i++) {
      String colorDbName = "color" + (i + 1);
      values.put(colorDbName, colors.get(i));
    }

    // add the animation direction
    values.put(ANIMATION_DIRECTION, pattern.getAnimationDirection().ordinal());

    // add the time stamps
    ValidTime time = pattern.getValidTime();

    values.put(START_TIME, time.getStart());
    values.put(END_TIME, time.getEnd());

    row = db.insert(sTableName, null, values);
    return row;

  }

  /**
   * The InsertHelper compiles the insert once and reuses it for each pattern. There is no
   * surrounding transaction, and any exception is only reported to analytics. If the third of five
   * patterns fails, the first two stay stored and the rest are skipped.
   */
  public void addPatterns(List<TicketPattern> patterns, SQLiteDatabase db) {

    // nothing to do
    if (patterns == null || patterns.size() == 0) {
      return;
    }

    DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, sTableName);
    try {
      // begin the bulk insertion
      for (TicketPattern ticketPattern : patterns) {

        // Clears the previous row's bindings, so an unbound column such as a missing color2 is
        // stored as NULL instead of carrying over the last value.
        helper.prepareForInsert();

        // add the color
        ArrayList<Integer> colors = ticketPattern.getColorList();
        for (int i = 0, length = colors.size(); i < length; i++) {
          String colorDbName = "color" + (i + 1);
          helper.bind(helper.getColumnIndex(colorDbName), colors.get(i).intValue());
        }

        // add the animation direction
        helper.bind(helper.getColumnIndex(ANIMATION_DIRECTION), ticketPattern
            .getAnimationDirection().ordinal());

        // add the time stamps
        ValidTime time = ticketPattern.getValidTime();

        helper.bind(helper.getColumnIndex(START_TIME), time.getStart());
        helper.bind(helper.getColumnIndex(END_TIME), time.getEnd());

        helper.execute();
      }
    } catch (Exception ex) {
      AnalyticsTracker.getInstance().reportException(ex);
    } finally {
      if (helper != null) {
        helper.close();
      }
    }
  }

  /**
   * Patterns come back oldest first, ascending by row id, which is insertion order. Exactly two
   * colors are read per row, whatever was originally stored.
   */
  public List<TicketPattern> getPatterns(SQLiteDatabase db) {

    // get all the templates
    Cursor cursor = db.rawQuery("SELECT * FROM " + sTableName + " ORDER BY " + PATTERN_ROW_ID
        + " ASC", null);

    List<TicketPattern> allPatterns = new ArrayList<TicketPattern>();
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          TicketPattern pattern = new TicketPattern();
          ArrayList<Integer> colors = new ArrayList<Integer>();

          colors.add(cursor.getInt(cursor.getColumnIndex(COLOR1)));
          colors.add(cursor.getInt(cursor.getColumnIndex(COLOR2)));

          // The row id is carried on the pattern so that removePattern can later delete this exact
          // row.
          pattern.set_Id(cursor.getInt(cursor.getColumnIndex(PATTERN_ROW_ID)));
          pattern.setColorList(colors);

          // add the animation direction
          pattern.setAnimationDirection(cursor.getInt(cursor.getColumnIndex(ANIMATION_DIRECTION)));

          // add the time stamp
          long startTime = cursor.getLong(cursor.getColumnIndex(START_TIME));
          long endTime = cursor.getLong(cursor.getColumnIndex(END_TIME));
          pattern.setValidTime(new ValidTime(startTime, endTime));

          // add the pattern to the list
          allPatterns.add(pattern);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return allPatterns;
  }

  /**
   * Deletes the one row whose autoincrement id matches. An id that is not present deletes nothing.
   */
  public void removePattern(long id, SQLiteDatabase db) {
    db.delete(sTableName, PATTERN_ROW_ID + "=?", new String[] {
      String.valueOf(id)
    });
  }

  /**
   * The where clause "1" matches every row, so every pattern is deleted.
   */
  public void removeAllPatterns(SQLiteDatabase db) {
    db.delete(sTableName, "1", null);
  }
}
