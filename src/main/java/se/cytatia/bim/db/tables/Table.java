/*
 * Base for each SQLCipher table class. Subclasses supply the CREATE statement and table name,
 * which create and dropIfExists run, and apply their own schema changes in upgrade.
 */
package se.cytatia.bim.db.tables;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class Table {

  protected abstract String getCreationStatement();

  protected abstract String getTableName();

  public abstract void upgrade(int version, SQLiteDatabase db);

  public void create(SQLiteDatabase db) {
    db.execSQL(getCreationStatement());
  }

  public void dropIfExists(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + getTableName());
  }
}
