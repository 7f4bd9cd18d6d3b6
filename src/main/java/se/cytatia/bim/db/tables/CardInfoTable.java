/*
 * Keeps saved payment cards in a SQLCipher table, one row per card: hash, masked number, type,
 * expiry, hash creation date, name and a selected flag. Callers add a card, delete one by hash or
 * delete all, list every card, and mark one card as selected. The Table base class runs the
 * creation statement and drop using the name given here. upgrade does nothing, so any schema
 * change needs code added to it.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.domain.model.CreditCardInfo;

public class CardInfoTable extends Table {

  private static final boolean DEBUG = false;
  // the TAG for logging
  private static final String TAG = CardInfoTable.class.getSimpleName();

  // tables
  private static final String sTableName = "card_info_table";
  private static final String ROW_ID = "_id";
  private static final String PAN_HASH = "pan_hash";
  private static final String MASKED_CREDIT_CARD_NR = "masked_credit_card_nr";
  private static final String CREDIT_CARD_TYPE = "credit_card_type";
  private static final String CREDIT_CARD_VALID_DATE = "credit_card_valid_date";
  private static final String PAN_HASH_CREATED_DATE = "pan_hash_created_date";
  private static final String CREDIT_CARD_SELECTED = "credit_card_selected";
  private static final String CREDIT_CARD_NAME = "credit_card_name";

  /**
   * The selected flag is an INTEGER column holding 1 or 0, since SQLite has no boolean type.
   * Nothing in the schema stops more than one row from being selected.
   */
  private static final String DATABASE_CREATE_CARD_INFO_TABLE = "CREATE TABLE IF NOT EXISTS "
      + CardInfoTable.sTableName + " (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
      + PAN_HASH + " TEXT,"
      + MASKED_CREDIT_CARD_NR + " TEXT,"
      + CREDIT_CARD_TYPE + " TEXT,"
      + CREDIT_CARD_VALID_DATE + " TEXT,"
      + PAN_HASH_CREATED_DATE + " TEXT,"
      + CREDIT_CARD_SELECTED + " INTEGER, "
      + CREDIT_CARD_NAME + " TEXT"
      + ");";

  @Override
  public void upgrade(int version, SQLiteDatabase db) {
  }

  @Override
  public String getCreationStatement() {
    return DATABASE_CREATE_CARD_INFO_TABLE;
  }

  @Override
  protected String getTableName() {
    return sTableName;
  }

  /**
   * A null item is ignored. Each call inserts a new row even if a card with the same pan hash
   * already exists, so duplicates are possible.
   */
  public void addCard(CreditCardInfo item, SQLiteDatabase db) {

    if (item == null) {
      return;
    }

    ContentValues values = new ContentValues();
    values.put(PAN_HASH, item.getPanHash());
    values.put(MASKED_CREDIT_CARD_NR, item.getCreditCardMaskedNumber());
    values.put(CREDIT_CARD_TYPE, item.getCreditCardType());
    values.put(CREDIT_CARD_VALID_DATE, item.getCreditCardValidDate());
    values.put(PAN_HASH_CREATED_DATE, item.getPanHashCreateDate());
    values.put(CREDIT_CARD_SELECTED, item.isActive() ? 1 : 0);
    values.put(CREDIT_CARD_NAME, item.getName());

    db.insert(sTableName, null, values);
  }

  /**
   * Deletes every row whose pan hash equals the argument, so duplicate rows for one card all go.
   */
  public void removeCard(String panHash, SQLiteDatabase db) {

    db.delete(sTableName, PAN_HASH + "=?", new String[] {
      panHash
    });
  }

  public void removeAllCards(SQLiteDatabase db) {
    // The where clause "1" is true for every row, so every card is deleted.
    db.delete(sTableName, "1", null);
  }

  /**
   * Cards come back newest first, because the query sorts by the autoincrement id in descending
   * order. An empty table gives an empty list, never null.
   */
  public ArrayList<CreditCardInfo> getAllCards(SQLiteDatabase db) {
    Cursor cursor = db.rawQuery("SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC", null);
    ArrayList<CreditCardInfo> allCards = new ArrayList<CreditCardInfo>();

    if (cursor != null)
    {
      if (cursor.moveToFirst()) {
        do {
          CreditCardInfo cardInfo = new CreditCardInfo();
          cardInfo.setPanHash(cursor.getString(cursor.getColumnIndex(PAN_HASH)));
          cardInfo.setCreditCardMaskedNumber(cursor.getString(cursor
            .getColumnIndex(MASKED_CREDIT_CARD_NR)));
          cardInfo.setCreditCardType(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_TYPE)));
          cardInfo.setCreditCardValidDate(cursor.getString(cursor
            .getColumnIndex(CREDIT_CARD_VALID_DATE)));
          cardInfo.setPanHashCreateDate(cursor.getString(cursor
            .getColumnIndex(PAN_HASH_CREATED_DATE)));
          // Any stored value above 0 counts as selected, matching the 1 or 0 written by addCard
          // and setActiveCard.
          cardInfo.setActive(cursor.getInt(cursor.getColumnIndex(CREDIT_CARD_SELECTED)) > 0 ?
            true : false);
          cardInfo.setName(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_NAME)));

          allCards.add(cardInfo);
        } while (cursor.moveToNext());
      }

      cursor.close();
    }
    return allCards;
  }

  /**
   * Walks every row and overwrites the result each time it meets a selected row. Rows are read in
   * descending id order, so if several are selected the oldest wins: with rows 5 and 2 both
   * selected, row 2 is returned. Returns null when no row is selected or the table is empty.
   */
  public CreditCardInfo getActiveCard(SQLiteDatabase db) {
    Cursor cursor = db.rawQuery("SELECT * FROM " + sTableName + " ORDER BY " + ROW_ID + " DESC", null);
    CreditCardInfo cardInfo = null;

    if (cursor != null)
    {
      if (cursor.moveToFirst()) {

        do {
          boolean isSelected = cursor.getInt(cursor.getColumnIndex(CREDIT_CARD_SELECTED)) > 0 ? true
            : false;
          if (isSelected) {
            cardInfo = new CreditCardInfo();
            cardInfo.setPanHash(cursor.getString(cursor.getColumnIndex(PAN_HASH)));
            cardInfo.setCreditCardMaskedNumber(cursor.getString(cursor
              .getColumnIndex(MASKED_CREDIT_CARD_NR)));
            cardInfo.setCreditCardType(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_TYPE)));
            cardInfo.setCreditCardValidDate(cursor.getString(cursor
              .getColumnIndex(CREDIT_CARD_VALID_DATE)));
            cardInfo.setPanHashCreateDate(cursor.getString(cursor
              .getColumnIndex(PAN_HASH_CREATED_DATE)));

            cardInfo.setActive(isSelected);
            cardInfo.setName(cursor.getString(cursor.getColumnIndex(CREDIT_CARD_NAME)));
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return cardInfo;
  }

  /**
   * First clears the flag on every row, then sets the item's own flag on the rows matching its pan
   * hash. This keeps at most one card selected. If item.isActive() is false or the hash is null,
   * every card ends up unselected. item itself must not be null, because its getters are called.
   */
  public void setActiveCard(CreditCardInfo item, SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put(CREDIT_CARD_SELECTED, 0);
    db.update(sTableName, values, null, null);

    if (item.getPanHash() != null) {
      values = new ContentValues();
      values.put(CREDIT_CARD_SELECTED, item.isActive() ? 1 : 0);
      db.update(sTableName, values, PAN_HASH + "=?", new String[] {
        item.getPanHash()
      });
    }
  }
}
