/*
 * Stand-in for SQLCipher's DatabaseUtils (see database.SQLiteDatabase: no encryption here). Only
 * InsertHelper, which collects the bound values of a row and inserts them with execute().
 */
package net.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static class InsertHelper {
        private final SQLiteDatabase mDb;
        private final String mTable;
        private final List<String> mColumns = new ArrayList<String>();
        private ContentValues mValues = new ContentValues();

        public InsertHelper(SQLiteDatabase db, String table) {
            mDb = db;
            mTable = table;
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                int nameIndex = cursor.getColumnIndexOrThrow("name");
                while (cursor.moveToNext()) {
                    mColumns.add(cursor.getString(nameIndex));
                }
            } finally {
                cursor.close();
            }
        }

        /** Column indexes start at 1, as in SQLite's bind calls. */
        public int getColumnIndex(String key) {
            int index = mColumns.indexOf(key);
            if (index < 0) {
                throw new IllegalArgumentException("column '" + key + "' is invalid");
            }
            return index + 1;
        }

        public void prepareForInsert() {
            mValues = new ContentValues();
        }

        public void bind(int index, int value) {
            mValues.put(mColumns.get(index - 1), value);
        }

        public void bind(int index, long value) {
            mValues.put(mColumns.get(index - 1), value);
        }

        public long execute() {
            long rowId = mDb.insert(mTable, null, mValues);
            mValues = new ContentValues();
            return rowId;
        }

        /**
         * Nothing to release here because each execute goes through SQLiteDatabase.insert, whereas
         * the library's InsertHelper closes the insert statements it compiled.
         */
        public void close() {
        }
    }
}
