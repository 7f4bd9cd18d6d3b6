/*
 * Stand-in for SQLCipher's hook around keying a database (see SQLiteDatabase: no encryption here).
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
